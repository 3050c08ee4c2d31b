package com.ge.dspmicro.devicedetail.sysinfo;

import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads boot time and CPU usage through wmic and typeperf. No load average is produced on this
 * platform.
 */
public class SystemInfoWindows extends SystemInfo {

   /**
    * typeperf output is expected as four lines, with the sample on the second. The greedy ".*,"
    * reaches the last quoted CSV field, which holds the counter value.
    */
   private static final Pattern PATTERN_GET_CPU_USAGE = Pattern.compile(
      ".*?\\n" +
      ".*,\\\"([0-9\\.]+).*\\n" +
      ".*?\\n" +
      ".*");

   /**
    * Tolerance for comparing doubles against the -1.0 failure marker and against 0.0.
    */
   private static final double EPSILON = 1e-8;

   private static volatile SystemInfoWindows _instance;


   private SystemInfoWindows() {

   }

   public static SystemInfoWindows getInstance() {

      if (_instance == null) {

         synchronized (SystemInfoWindows.class) {

            if (_instance == null) {
               _instance = new SystemInfoWindows();
            }
         }
      }

      return _instance;
   }


   @Override
   public Timestamp getSystemBootTime() {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(WindowsCommand.GET_BOOT_TIME);

         // Get CIM boot time string that returns on success as a date-time stamp in the format yyyyMMddHHmmss.mmmmmmsUUU
         // where:
         //    yyyy is year
         //    MM is month
         //    dd is day
         //    HH is hour
         //    mm is minutes
         //    ss is seconds
         //    mmmmmm is microseconds
         //    s is sign
         //    UUU is the offset from Greenwich Mean Time in minutes
         //
         // Example: 20000726082221.135797-420
         final String[] lines = commandOutput.split("\\r?\\n");
         // The CIM value is read from the third line. Shorter output throws here and ends in a
         // null return.
         final String cimTimeString = lines[2];

         if (_logger.isDebugEnabled()) {
            _logger.debug("CIM boot time string: " + cimTimeString);
         }

         // Convert offset from minutes to HHMM format
         final String offsetInMinutesAsString = cimTimeString.substring(22);
         // The sign sits at index 21 and is kept apart. Example: "420" gives 7 h 0 min, so "0700";
         // 330 gives "0530".
         final long offsetInMinutes = Long.parseLong(offsetInMinutesAsString);
         final long hours = offsetInMinutes / 60;
         final long minutes = offsetInMinutes % 60;
         final String offsetAsString = String.format("%02d%02d", hours, minutes);

         // Convert microseconds to milliseconds
         final String microseconds = cimTimeString.substring(15, 21);
         // Truncates to whole milliseconds, so 135797 gives 135.
         final long milliseconds = Long.parseLong(microseconds) / 1000;

         // Create a Boot Time String that has milliseconds instead of microseconds
         // and has the offset from Greenwich Mean Time in the format +/-HHMM.
         //
         // For the example above the Boot Time String is: 20000726082221.135-0700
         final String bootTimeString =
            cimTimeString.substring(0, 15) +
            milliseconds +
            cimTimeString.substring(21, 22) +
            offsetAsString;

         if (_logger.isDebugEnabled()) {
            _logger.debug("Formatted boot time string: " + bootTimeString);
         }

         // Now parse the Boot Time String to millisecond UTC time (Java time).
         final DateFormat bootTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSSSSSZZZZZ");
         // SimpleDateFormat applies the +/-HHMM offset, so the result is milliseconds since the
         // epoch in UTC.
         final long bootTimeInMillis = bootTimeFormat.parse(bootTimeString).getTime();

         final Timestamp bootTime = Timestamps.fromMillis(bootTimeInMillis);

         if (_logger.isDebugEnabled()) {

            _logger.debug("Boot time in milliseconds: " + bootTimeInMillis);
            _logger.debug("Boot time: " + _dateFormat.format(new Date(Timestamps.toMillis(bootTime))));
         }

         return bootTime;
      }
      catch (final Exception e) {

         _logger.error("Output for " + WindowsCommand.GET_BOOT_TIME.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_boot_time"), e);
      }

      return null;
   }

   @Override
   protected double[] getCpuUsage() {

      // The two counters come from separate typeperf runs, so they are sampled at different
      // moments.
      final double percentProcessor = getCpuUsagePercentage(WindowsCommand.CMD_CPU_STAT_PROCESSOR);
      final double percentUser = getCpuUsagePercentage(WindowsCommand.CMD_CPU_STAT_USER);

      // Without a valid % Processor Time nothing can be derived, so null is returned.
      if (Math.abs(percentProcessor - CPU_USAGE_NOT_AVAILABLE) < EPSILON) {
         return null;
      }

      final double[] cpuUsage = new double[3];

      // If the % Processor Time is 0, then % User and % Privileged Time
      // will also return 0, so manually set the values
      if (Math.abs(percentProcessor - 0.0) < EPSILON) {

         cpuUsage[CpuUsageIndex.SYSTEM.index] = 0.0;
         cpuUsage[CpuUsageIndex.USER.index] = 0.0;
         cpuUsage[CpuUsageIndex.IDLE.index] = 100.0;

         return cpuUsage;
      }

      // Idle is derived from % Processor Time; System is the part of it not spent
      // in user time, or -1 if the % User command did not work
      final double percentIdle = 100.0 - percentProcessor;
      // Because the samples are taken separately, user can exceed processor time; system is then
      // held at 0. Example: processor 30, user 20 gives system 10, idle 70.
      double percentSystem;

      if (Math.abs(percentUser - CPU_USAGE_NOT_AVAILABLE) < EPSILON) {
         percentSystem = CPU_USAGE_NOT_AVAILABLE;
      }
      else if (percentProcessor > percentUser) {

         percentSystem = percentProcessor - percentUser;
      }
      else {
         percentSystem = 0.0;
      }

      // A failed % User read leaves -1.0 in the user slot.
      cpuUsage[CpuUsageIndex.USER.index] = percentUser;
      cpuUsage[CpuUsageIndex.IDLE.index] = percentIdle;
      cpuUsage[CpuUsageIndex.SYSTEM.index] = percentSystem;

      if (_logger.isDebugEnabled()) {

         _logger.debug("CPU Usage: " +
            cpuUsage[CpuUsageIndex.USER.index] + "% user, " +
            cpuUsage[CpuUsageIndex.SYSTEM.index] + "% system, " +
            cpuUsage[CpuUsageIndex.IDLE.index] + "% idle");
      }

      return cpuUsage;
   }

   /**
    * Returns the counter value rounded by round(), or -1.0 when the output does not match or any
    * step throws.
    */
   private double getCpuUsagePercentage(final WindowsCommand command) {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(command);

         final Matcher matcher = PATTERN_GET_CPU_USAGE.matcher(commandOutput);

         if (matcher.matches()) {

            if (_logger.isDebugEnabled()) {

               _logger.debug("CPU Usage Percentage: " + matcher.group(1));
            }

            return round(Double.parseDouble(matcher.group(1)));
         }
         else {

            _logger.error("Output for " + command.getCommandString() + ":\n" + commandOutput);
            _logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"));
         }
      }
      catch (final Exception e) {

         _logger.error("Output for " + command.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"), e);
      }

      return CPU_USAGE_NOT_AVAILABLE;
   }

   @Override
   protected double[] getCpuLoadAverage() {

      // No load average is read on this platform, so callers always get null.
      return null;
   }


   /**
    * Commands to be executed for Windows family of operating systems.
    */
   private enum WindowsCommand implements SystemCommand {

      /**
       * Prints a header line followed by the boot time in CIM datetime format.
       */
      GET_BOOT_TIME(new String[] { "wmic", "os", "get", "lastbootuptime" }),
      CMD_CPU_STAT_USER(new String[] { "typeperf", "\\processor(_total)\\% user time", "-sc", "1" }),
      CMD_CPU_STAT_PROCESSOR(new String[] { "typeperf", "\\processor(_total)\\% processor time", "-sc", "1" });

      private final ProcessBuilder processBuilder;
      private final String commandString;

      private WindowsCommand(final String[] commandTokens) {

         this.processBuilder = new ProcessBuilder(commandTokens);
         this.commandString = getFullCommandString(commandTokens);
      }

      @Override
      public ProcessBuilder getProcessBuilder() {

         return this.processBuilder;
      }

      @Override
      public String getCommandString() {

         return this.commandString;
      }
   }
}
