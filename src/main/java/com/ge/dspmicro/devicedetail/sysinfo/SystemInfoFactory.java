package com.ge.dspmicro.devicedetail.sysinfo;

/**
 * Chooses the system information reader of the running operating system.
 * 
 */
public class SystemInfoFactory {

	/**
	 * @return The reader for the running os.name; null for a system with no reader.
	 */
	public static SystemInfo getSystemInfo() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.startsWith("linux")) {
			return SystemInfoLinux.getInstance();
		}
		if (osName.startsWith("mac")) {
			return SystemInfoMac.getInstance();
		}
		if (osName.startsWith("windows")) {
			return SystemInfoWindows.getInstance();
		}
		return null;
	}
}
