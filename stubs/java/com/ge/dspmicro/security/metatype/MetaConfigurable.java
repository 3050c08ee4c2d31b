package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * Stand-in for the device runtime's metatype helper: hands on to bnd's Configurable.
 */
public class MetaConfigurable {

	/**
	 * Creates the configuration proxy; when validate is true, reads each value once so that one that
	 * does not convert fails here.
	 */
	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean validate)
			throws ConfigurationException {
		T config = Configurable.createConfigurable(c, properties);
		if (validate) {
			InvocationHandler handler = Proxy.getInvocationHandler(config);
			for (Method method : c.getMethods()) {
				try {
					handler.invoke(config, method, null);
				} catch (Throwable e) {
					throw new ConfigurationException(method.getName(), String.valueOf(e.getMessage()), e);
				}
			}
		}
		return config;
	}
}
