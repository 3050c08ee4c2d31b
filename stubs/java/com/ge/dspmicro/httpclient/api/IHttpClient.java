package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Stand-in for the device runtime's authenticated HTTP client API.
 */
public interface IHttpClient {
	HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException, InterruptedException;
}
