package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Stand-in for the device runtime's factory of authenticated cloud HTTP clients.
 */
public interface IPredixCloudHttpClientFactory {
	IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

	void deleteHttpClient(IHttpClient client);
}
