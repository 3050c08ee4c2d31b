package com.ge.dspmicro.devicedetail.sysinfo;

import com.ge.dspmicro.devicedetail.DeviceDetailConstants;
import com.ge.dspmicro.devicedetail.DeviceDetailResources;
import com.ge.predixmachine.datamodel.gateway.CpuStatus;
import com.ge.predixmachine.datamodel.gateway.DiskStatus;
import com.ge.predixmachine.datamodel.gateway.MemoryStatus;
import com.ge.predixmachine.datamodel.gateway.NetworkInfo;
import com.google.protobuf.Timestamp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class with a common framework for gathering system information.
 * 
 */
public abstract class SystemInfo {

	protected static Logger _logger = LoggerFactory.getLogger(SystemInfo.class);
	
	protected static DeviceDetailResources _resources = DeviceDetailResources.getInstance();

	/**
	 * Pairs the process to run with a display string that is used in logs and error messages.
	 */
	protected interface SystemCommand {
		ProcessBuilder getProcessBuilder();

		String getCommandString();
	}

	protected static final DateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd' T 'HH:mm:ss.SSS Z");

	/** This value represents "N/A" (-1) when CPU usage is not available. */
	protected static final double CPU_USAGE_NOT_AVAILABLE = -1;

	/**
	 * Enumeration of indices in the CPU usage array.
	 */
	public enum CpuUsageIndex {
		/**
		 * These indices must match the positions that getCpuUsage() implementations fill in.
		 */
		USER(0),
		SYSTEM(1),
		IDLE(2);

		public final int index;

		private CpuUsageIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * Gets the % usage of each type of CPU Consumption.
	 * 
	 * @return The CPU usage values, indexed by {@link CpuUsageIndex}.
	 */
	protected abstract double[] getCpuUsage();

	/**
	 * Gets the CPU load averages.
	 * 
	 * @return The CPU load averages.
	 */
	protected abstract double[] getCpuLoadAverage();

	/**
	 * @return The System Boot Time.
	 */
	public abstract Timestamp getSystemBootTime();

	/**
	 * Gets the current CPU status.
	 * 
	 * @return The CPU status.
	 */
	public CpuStatus getCpuStatus() {
		final CpuStatus.Builder builder = CpuStatus.newBuilder();

		// User, system, and idle CPU usage
		double[] cpuUsage = getCpuUsage();
		// A non-empty array must hold at least three values, or the IDLE read goes out of bounds.
		// A null or empty array sets all three fields to -1.
		if (cpuUsage != null && cpuUsage.length > 0) {
			builder.setCpuPercentUser(cpuUsage[CpuUsageIndex.USER.index]);
			builder.setCpuPercentSystem(cpuUsage[CpuUsageIndex.SYSTEM.index]);
			builder.setCpuPercentIdle(cpuUsage[CpuUsageIndex.IDLE.index]);
		} else {
			// Data not available
			builder.setCpuPercentUser(CPU_USAGE_NOT_AVAILABLE);
			builder.setCpuPercentSystem(CPU_USAGE_NOT_AVAILABLE);
			builder.setCpuPercentIdle(CPU_USAGE_NOT_AVAILABLE);
		}

		// CPU load average
		final double[] loadAverage = getCpuLoadAverage();
		// Values are appended in array order; a null array leaves the list empty.
		if (loadAverage != null) {
			for (int i = 0; i < loadAverage.length; i++) {
				builder.addCpuLoadAverage(loadAverage[i]);
			}
		}

		return builder.build();
	}

	/**
	 * Gets the memory status.
	 * 
	 * @return The memory status.
	 */
	public MemoryStatus getMemoryStatus() {
		try {
			final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
			// Total and free physical memory are only available through the com.sun.management
			// extension; other JVMs get null.
			if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
				final com.sun.management.OperatingSystemMXBean sunOsBean =
						(com.sun.management.OperatingSystemMXBean) osBean;
				final MemoryStatus.Builder builder = MemoryStatus.newBuilder();
				builder.setTotalBytes(sunOsBean.getTotalPhysicalMemorySize());
				builder.setFreeBytes(sunOsBean.getFreePhysicalMemorySize());
				if (_logger.isDebugEnabled()) {
					_logger.debug("Memory Usage: "
							+ getHumanReadableByteCount(sunOsBean.getFreePhysicalMemorySize()) + " free, "
							+ getHumanReadableByteCount(sunOsBean.getTotalPhysicalMemorySize()) + " total");
				}
				return builder.build();
			}
		} catch (Exception e) {
			_logger.error(_resources.getString("SystemInfo.error_getting_memory_info"), e);
			return null;
		}
		if (_logger.isDebugEnabled()) {
			_logger.info("Memory information not available.");
		}
		return null;
	}

	/**
	 * Gets the disk status.
	 * 
	 * @return The disk status.
	 */
	public List<DiskStatus> getDiskStatus() {
		FileSystem fs = FileSystems.getDefault();
		final List<DiskStatus> statusList = new ArrayList<>();
		try {
			// The store holding the data root marks the machine disk. Matching is by store name,
			// so several stores that share that name are all flagged.
			FileStore machineStore = Files.getFileStore(Paths.get(DeviceDetailConstants.PREDIX_MACHINE_DATA_ROOT));
			for (FileStore store : fs.getFileStores()) {
				final DiskStatus.Builder builder = DiskStatus.newBuilder();
				builder.setName(store.name());
				builder.setType(store.type());
				builder.setMachineDisk(store.name().equals(machineStore.name()));
				builder.setTotalBytes(store.getTotalSpace());
				// This is unallocated space, which can exceed the space this JVM can actually use.
				builder.setFreeBytes(store.getUnallocatedSpace());
				DiskStatus status = builder.build();
				if (_logger.isDebugEnabled()) {
					_logger.debug("Disk status:\n" + status.toString());
				}
				statusList.add(status);
			}
		} catch (Exception e) {
			_logger.error(_resources.getString("SystemInfo.error_getting_disk_info"), e);
			// A failure on any single store discards the whole list.
			return null;
		} finally {
			try {
				fs.close();
			} catch (Exception t) {
			}
		}
		return statusList;
	}

	/**
	 * Gets the network status.
	 * 
	 * @return The network status.
	 */
	public List<NetworkInfo> getNetworkInfo() {
		List<NetworkInfo> networkInfoList = new ArrayList<>();

		try {
			Enumeration<NetworkInterface> ifcs = NetworkInterface.getNetworkInterfaces();
			while (ifcs.hasMoreElements()) {
				NetworkInterface ifc = ifcs.nextElement();
				NetworkInfo.Builder builder = NetworkInfo.newBuilder();
				builder.setName(ifc.getName());
				builder.setDisplayName(ifc.getDisplayName());
				List<InterfaceAddress> addrs = ifc.getInterfaceAddresses();
				for (InterfaceAddress ifcAddr : addrs) {
					InetAddress addr = ifcAddr.getAddress();
					String subnet = "/" + ifcAddr.getNetworkPrefixLength();
					if (addr instanceof Inet4Address) {
						builder.addIpv4Addresses(addr.getHostAddress() + subnet);
					} else if (addr instanceof Inet6Address) {
						// Strip the scope suffix that Inet6Address.getHostAddress() may include
						String hostAddress = addr.getHostAddress().split("%")[0];
						// For example, fe80::1%eth0 with prefix 64 becomes "fe80::1/64".
						builder.addIpv6Addresses(hostAddress + subnet);
					}
				}
				NetworkInfo networkInfo = builder.build();
				if (_logger.isDebugEnabled()) {
					_logger.debug("Network info:\n" + networkInfo.toString());
				}
				networkInfoList.add(networkInfo);
			}

		} catch (Exception e) {
			_logger.error(_resources.getString("SystemInfo.error_getting_network_info"), e);
			// Null means the lookup failed; an empty list means no interfaces were found.
			return null;
		}
		return networkInfoList;
	}

	/**
	 * Performs the given system/shell command.
	 * 
	 * @param command
	 *            the command to execute
	 * @return The standard output from the command.
	 * @throws Exception
	 *             upon any error
	 */
	protected static String executeShellCommand(final SystemCommand command) throws Exception {
		// Checked exceptions from run() reach callers wrapped in PrivilegedActionException.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			@Override
			public String run() throws Exception {
				Process process = command.getProcessBuilder().start();
				try {
					// Stdout is read to its end before the wait, so that an output longer than the
					// pipe can hold does not stall the command. A non-zero exit throws with the
					// stderr text in the message.
					String commandOutput = readStream(process.getInputStream());
					process.waitFor();
					if (process.exitValue() != 0) {
						String errorMessage = _resources.getString("SystemInfo.error_executing_command_message",
								command.getCommandString(), readStream(process.getErrorStream()));
						_logger.error(errorMessage);
						throw new Exception(errorMessage);
					}
					if (_logger.isDebugEnabled()) {
						_logger.debug("Output for " + command.getCommandString() + ":\n" + commandOutput);
					}
					return commandOutput;
				} finally {
					process.getOutputStream().close();
					process.getInputStream().close();
					process.getErrorStream().close();
					process.destroy();
				}
			}
		});
	}

	/**
	 * Converts the given input stream to a string.
	 * 
	 * @param stream
	 *            the stream to read
	 * @return The string version of the given input stream.
	 * @throws IOException
	 *             upon error reading the stream
	 */
	protected static String readStream(InputStream stream) throws IOException {
		// Uses the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuffer data = new StringBuffer();
		String line = "";
		while ((line = reader.readLine()) != null) {
			data.append(line + "\n");
		}
		// Trimming removes the trailing newline added after the last line, and also any leading
		// whitespace of the output.
		return data.toString().trim();
	}

	/**
	 * Gets the command string from the given array of command arguments.
	 * 
	 * @param commandArgs
	 *            the command arguments
	 * @return The command string from the given array of command arguments.
	 */
	protected static String getFullCommandString(String[] commandArgs) {
		StringBuffer fullCommand = new StringBuffer();
		for (String arg : commandArgs) {
			// Arguments are joined with single spaces and no quoting, e.g. {"df", "-k"} gives "df
			// -k".
			fullCommand.append(arg + " ");
		}
		return fullCommand.toString().trim();
	}

	/**
	 * Converts a raw byte count into a human-readable format.
	 * 
	 * @param numBytes
	 *            the number of bytes
	 * @return The given number of bytes in human-readable terms.
	 */
	protected static String getHumanReadableByteCount(double numBytes) {
		int kilo = 1024;
		DecimalFormat df = new DecimalFormat("#.00");
		if (numBytes < kilo) {
			return df.format(numBytes) + " B";
		}
		final String[] units = { "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
		// exp is at least 1 here because values below 1024 returned above. The cap keeps units[exp
		// - 1] in range. For example, 1536 gives exp 1 and "1.50 KB", and 5,000,000 gives exp 2
		// and "4.77 MB".
		int exp = Math.min((int) (Math.log(numBytes) / Math.log(kilo)), units.length);
		String suffix = units[exp - 1];
		return df.format(numBytes / Math.pow(kilo, exp)) + " " + suffix;
	}

	/**
	 * Rounds the given value to two decimal places.
	 * 
	 * @param number
	 *            the value to round
	 * @return The rounded value.
	 */
	protected static double round(double number) {
		// Two-decimal rounding, e.g. 12.3456 gives 12.35.
		return Math.round(number * 100.0) / 100.0;
	}

}
