package com.ge.dspmicro.devicedetail;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the device-detail bundle, read from messages.properties beside this class.
 * 
 */
public class DeviceDetailResources {

	private static final DeviceDetailResources _instance = new DeviceDetailResources();

	private final ResourceBundle _bundle = ResourceBundle.getBundle("com.ge.dspmicro.devicedetail.messages");

	/**
	 * @return the single instance.
	 */
	public static DeviceDetailResources getInstance() {
		return _instance;
	}

	/**
	 * Gets the message of the given key with {0}, {1}, ... replaced by the given arguments.
	 * 
	 * @param key
	 *            the message key
	 * @param args
	 *            the arguments of the message
	 * @return The formatted message.
	 */
	public String getString(String key, Object... args) {
		return MessageFormat.format(_bundle.getString(key), args);
	}
}
