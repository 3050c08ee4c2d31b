/*
 * Reads macOS boot time, the CPU usage split and load averages by running sysctl and iostat
 * through the inherited executeShellCommand and parsing their text. Each override runs one
 * MacCommand; when parsing throws, it logs the raw output and returns null, and getCpuUsage also
 * returns null when its pattern does not match. The class is a lazily created singleton whose
 * command enum keeps one ProcessBuilder per command for reuse.
 */
package com.ge.dspmicro.devicedetail.sysinfo;

import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemInfoMac extends SystemInfo {

   /**
    * Skips three lines and captures the first three numbers of the fourth line, which with iostat
    * -n 0 are the user, system and idle columns. Since . does not cross line breaks and matches()
    * needs the whole input, the output must be exactly these lines.
    */
   private static final Pattern PATTERN_GET_CPU_USAGE = Pattern.compile(
         ".*?\\n" +
               ".*?\\n" +
               ".*?\\n" +
               " *([0-9\\.]+) *([0-9\\.]+) *([0-9\\.]+) .*");
   private static volatile SystemInfoMac _instance;


   private SystemInfoMac() {

   }

   /**
    * Double-checked locking on the volatile field: only the first caller while the field is null
    * takes the lock and creates the instance.
    */
   public static SystemInfoMac getInstance() {

      if (_instance == null) {

         synchronized (SystemInfoMac.class) {

            if (_instance == null) {
               _instance = new SystemInfoMac();
            }
         }
      }

      return _instance;
   }


   @Override
   public Timestamp getSystemBootTime() {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(MacCommand.GET_BOOT_TIME);

         // The text before the first comma holds the seconds field of kern.boottime; stripping
         // every non-digit turns "{ sec = 1234" into "1234", which times 1000 gives 1,234,000 ms,
         // and the microseconds field is dropped.
         final String bootTimeString =
               commandOutput.split(",")[0].replaceAll("\\D", "");

         final Timestamp bootTime = Timestamps.fromMillis(Long.parseLong(bootTimeString) * 1000);

         if (_logger.isDebugEnabled()) {

            _logger.debug("Extracted boot time value: " + bootTimeString);
            _logger.debug("Boot time: " + _dateFormat.format(new Date(Timestamps.toMillis(bootTime))));
         }

         return bootTime;
      }
      catch (final Exception e) {

         // commandOutput is null here if the command itself threw, so the log shows "null".
         _logger.error("Output for " + MacCommand.GET_BOOT_TIME.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_boot_time"), e);
      }

      return null;
   }

   @Override
   protected double[] getCpuUsage() {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(MacCommand.GET_CPU_USAGE);

         final Matcher matcher = PATTERN_GET_CPU_USAGE.matcher(commandOutput);

         // A non-matching output logs an error without the output text and falls through to return
         // null.
         if (matcher.matches()) {

            if (_logger.isDebugEnabled()) {

               _logger.debug("CPU Usage: " +
                     matcher.group(1) + "% user, " +
                     matcher.group(2) + "% system, " +
                     matcher.group(3) + "% idle");
            }

            final double[] cpuUsage = new double[3];

            cpuUsage[CpuUsageIndex.USER.index] = Integer.parseInt(matcher.group(1));
            cpuUsage[CpuUsageIndex.SYSTEM.index] = Integer.parseInt(matcher.group(2));
            cpuUsage[CpuUsageIndex.IDLE.index] = Integer.parseInt(matcher.group(3));

            return cpuUsage;
         }
         else {

            _logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"));
            _logger.error("CPU usage not found in command output");
         }
      }
      catch (final Exception e) {

         _logger.error("Output for " + MacCommand.GET_CPU_USAGE.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"), e);
      }

      return null;
   }

   @Override
   protected double[] getCpuLoadAverage() {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(MacCommand.GET_LOAD_AVG);

         final String[] token = commandOutput.split(" +");
         final double[] cpuLoadAverage = new double[3];

         for (int i = 0; i < cpuLoadAverage.length; i++) {

            // vm.loadavg prints the three averages inside braces, so token 0 is "{" and the values
            // start at token 1.
            cpuLoadAverage[i] = round(Double.parseDouble(token[i + 1]));

            if (_logger.isDebugEnabled()) {
               _logger.debug("Load average: " + cpuLoadAverage[i]);
            }
         }

         return cpuLoadAverage;
      }
      catch (final Exception e) {

         _logger.error("Output for " + MacCommand.GET_LOAD_AVG.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_cpu_average"), e);
      }

      return null;
   }


   /**
    * Commands to be executed for Mac operating system.
    */
   private enum MacCommand implements SystemCommand {

      GET_BOOT_TIME(new String[] { "sysctl", "-n", "kern.boottime" }),
      /**
       * -n 0 drops the disk columns, -w 1 waits one second between reports and -c 2 asks for two
       * reports, so the fourth line is the second report.
       */
      GET_CPU_USAGE(new String[] { "iostat", "-n", "0", "-w", "1", "-c", "2" }),
      GET_LOAD_AVG(new String[] { "sysctl", "-n", "vm.loadavg" });

      /**
       * Built once per constant and shared by every run of that command.
       */
      private final ProcessBuilder processBuilder;
      private final String commandString;

      private MacCommand(final String[] commandTokens) {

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
