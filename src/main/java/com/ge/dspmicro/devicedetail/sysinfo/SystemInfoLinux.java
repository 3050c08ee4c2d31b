/*
 * Reads Linux boot time, the aggregate CPU usage split and load averages by running fixed commands
 * against /proc through the inherited executeShellCommand, then parsing the text output. Each
 * override runs one LinuxCommand, splits the output on runs of spaces and picks fields by
 * position. On any exception it logs the raw output and returns null. The class is a lazily
 * created singleton, and its command enum keeps one ProcessBuilder per command for every call to
 * reuse.
 */
package com.ge.dspmicro.devicedetail.sysinfo;

import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import java.util.Date;

public class SystemInfoLinux extends SystemInfo {

   /**
    * volatile so that a thread which sees a non-null reference in the unlocked first check also
    * sees a fully constructed object.
    */
   private static volatile SystemInfoLinux _instance;


   private SystemInfoLinux() {

   }

   /**
    * Double-checked locking: the outer check skips the lock once the instance exists, and the
    * inner check stops two threads that both saw null from each creating an instance.
    */
   public static SystemInfoLinux getInstance() {

      if (_instance == null) {

         synchronized (SystemInfoLinux.class) {

            if (_instance == null) {
               _instance = new SystemInfoLinux();
            }
         }
      }

      return _instance;
   }


   @Override
   public Timestamp getSystemBootTime() {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(LinuxCommand.GET_UP_TIME);

         // The first field of /proc/uptime is seconds since boot. The cast truncates before
         // scaling, so "3600.75" gives 3600000 ms.
         final long upTimeInMillis =
               (long)Double.parseDouble(commandOutput.split(" +")[0]) * 1000;

         // Boot time is now minus uptime; with the clock at 10,000,000 ms and an uptime of 3600 s,
         // the result is 6,400,000 ms.
         final Timestamp bootTime =
               Timestamps.fromMillis(System.currentTimeMillis() - upTimeInMillis);

         if (_logger.isDebugEnabled()) {

            _logger.debug("Extracted boot time value: " + upTimeInMillis);
            _logger.debug("Boot time: " + _dateFormat.format(new Date(Timestamps.toMillis(bootTime))));
         }

         return bootTime;
      }
      catch (final Exception e) {

         // commandOutput is still null here if the command itself threw, so the log then shows
         // "null"; callers receive null rather than an exception.
         _logger.error("Output for " + LinuxCommand.GET_UP_TIME.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_boot_time"), e);
      }

      return null;
   }

   @Override
   protected double[] getCpuUsage() {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(LinuxCommand.GET_CPU_USAGE);

         // Token 0 is the "cpu" label, so each tick counter sits one past its LinuxTickType index.
         final String[] token = commandOutput.split(" +");

         final long user = Long.parseLong(token[LinuxTickType.USER.index + 1]);

         final long nice = Long.parseLong(token[LinuxTickType.NICE.index + 1]);

         // Interrupt and soft-interrupt ticks count as system time and I/O wait counts as idle;
         // steal and guest ticks are not read and so stay out of the total.
         final long system = Long.parseLong(token[LinuxTickType.SYSTEM.index + 1]) +
               Long.parseLong(token[LinuxTickType.IRQ.index + 1]) +
               Long.parseLong(token[LinuxTickType.SOFT_IRQ.index + 1]);

         final long idle = Long.parseLong(token[LinuxTickType.IDLE.index + 1]) +
               Long.parseLong(token[LinuxTickType.IO_WAIT.index + 1]);

         // A double total makes the divisions below floating point; user 200, nice 50, system 150
         // and idle 600 give 1000, so the result is 20% user, 15% system and 60% idle, with nice
         // counted only in the total.
         final double total = user + nice + system + idle;
         final double[] cpuUsage = new double[4];

         cpuUsage[CpuUsageIndex.USER.index] = round((user / total) * 100.0);
         cpuUsage[CpuUsageIndex.SYSTEM.index] = round((system / total) * 100.0);
         cpuUsage[CpuUsageIndex.IDLE.index] = round((idle / total) * 100.0);

         if (_logger.isDebugEnabled()) {

            _logger.debug("CPU Usage: " +
                  cpuUsage[CpuUsageIndex.USER.index] + "% user, " +
                  cpuUsage[CpuUsageIndex.SYSTEM.index] + "% system, " +
                  cpuUsage[CpuUsageIndex.IDLE.index] + "% idle");
         }

         return cpuUsage;
      }
      catch (final Exception e) {

         _logger.error("Output for " + LinuxCommand.GET_CPU_USAGE.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_cpu_usage"), e);
      }

      return null;
   }

   @Override
   protected double[] getCpuLoadAverage() {

      String commandOutput = null;

      try {

         commandOutput = executeShellCommand(LinuxCommand.GET_LOAD_AVG);

         final String[] token = commandOutput.split(" +");
         // The first three fields of /proc/loadavg are the 1, 5 and 15 minute averages, kept in
         // that order.
         final double[] cpuLoadAverage = new double[3];

         for (int i = 0; i < cpuLoadAverage.length; i++) {

            cpuLoadAverage[i] = round(Double.parseDouble(token[i]));

            if (_logger.isDebugEnabled()) {
               _logger.debug("Load average: " + cpuLoadAverage[i]);
            }
         }

         return cpuLoadAverage;
      }
      catch (final Exception e) {

         _logger.error("Output for " + LinuxCommand.GET_LOAD_AVG.getCommandString() + ":\n" + commandOutput);
         _logger.error(_resources.getString("SystemInfo.error_getting_cpu_average"), e);
      }

      return null;
   }


   /**
    * Linux ticks for CPU.
    */
   public enum LinuxTickType {

      /**
       * Positions of the tick counters after the label on the aggregate cpu line of /proc/stat.
       */
      USER(0),
      NICE(1),
      SYSTEM(2),
      IDLE(3),
      IO_WAIT(4),
      IRQ(5),
      SOFT_IRQ(6),
      STEAL(7),
      GUEST(8),
      GUEST_NICE(9);

      public final int index;

      private LinuxTickType(final int index) {

         this.index = index;
      }
   }


   /**
    * Commands to be executed for Linux operating system.
    */
   private enum LinuxCommand implements SystemCommand {

      GET_UP_TIME(new String[] { "cat", "/proc/uptime" }),
      /**
       * Runs through a shell because ProcessBuilder does no quote handling; the quoted 'cpu ' with
       * its trailing space selects only the aggregate line and not cpu0, cpu1 and so on.
       */
      GET_CPU_USAGE(new String[] { "/bin/sh", "-c", "grep 'cpu ' /proc/stat" }),
      GET_LOAD_AVG(new String[] { "cat", "/proc/loadavg" });

      /**
       * Built once per constant and reused by every run of that command.
       */
      private final ProcessBuilder processBuilder;
      private final String commandString;

      private LinuxCommand(final String[] commandTokens) {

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
