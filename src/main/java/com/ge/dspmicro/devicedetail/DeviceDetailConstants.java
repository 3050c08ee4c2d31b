package com.ge.dspmicro.devicedetail;

import java.io.File;

/**
 * Constants for the device-detail component.
 * 
 */
public class DeviceDetailConstants {
	/**
	 * Predix Machine data root directory (user.dir if predix.data.dir is not defined)
	 */
	public static final String PREDIX_MACHINE_DATA_ROOT = System.getProperty("predix.data.dir") == null ? System
			.getProperty("user.dir") : System.getProperty("predix.data.dir");

	/**
	 * Device detail folder.
	 */
	public static final File DEVICE_DETAIL_FOLDER = new File(PREDIX_MACHINE_DATA_ROOT + File.separatorChar + "appdata"
			+ File.separatorChar + "devicedetail");

	/**
	 * Property key for getting the device info file path.
	 */
	public static final String PROPKEY_DEVICE_INFO_PATH = "com.ge.dspmicro.devicedetail.deviceInfoPath";
	
	/**
	 * Property key for getting the device status file path.
	 */
	public static final String PROPKEY_DEVICE_STATUS_PATH = "com.ge.dspmicro.devicedetail.deviceStatusPath";
	
	/**
	 * Property key for getting the device properties file path.
	 */
	public static final String PROPKEY_DEVICE_PROPERTIES_PATH = "com.ge.dspmicro.devicedetail.devicePropertiesPath";

	/**
	 * Property key for getting the software info file path.
	 */
	public static final String PROPKEY_SOFTWARE_INFO_PATH = "com.ge.dspmicro.devicedetail.softwareInfoPath";

	/**
	 * Property key for getting the Edge alerts file path.
	 */
	public static final String PROPKEY_EDGE_ALERTS_PATH = "com.ge.dspmicro.devicedetail.edgeAlertsPath";

}
