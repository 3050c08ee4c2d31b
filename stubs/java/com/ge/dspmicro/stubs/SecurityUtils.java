package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Stand-in for the device runtime's security utilities: binds a Config Admin configuration to a
 * bundle location.
 */
@Component
public class SecurityUtils implements ISecurityUtils {

	private ConfigurationAdmin configurationAdmin;

	@Reference
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public void unsetConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = null;
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			Configuration[] configurations = configurationAdmin
					.listConfigurations("(" + Constants.SERVICE_PID + "=" + pid + ")");
			if (configurations != null) {
				for (Configuration configuration : configurations) {
					configuration.setBundleLocation(location);
				}
			}
		} catch (IOException | InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
