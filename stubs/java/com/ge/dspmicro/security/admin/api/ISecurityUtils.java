package com.ge.dspmicro.security.admin.api;

/**
 * Stand-in for the device runtime's security utilities API.
 */
public interface ISecurityUtils {
	/**
	 * Binds the configuration of the given PID, where one exists, to the given bundle location.
	 */
	void bindConfigurationToBundle(String pid, String location);
}
