package com.ge.dspmicro.httpclient.api;

/**
 * Stand-in for the device runtime's HTTP response wrapper: the status code of a response.
 */
public class HttpResponseWrapper {
	private final int statusCode;

	public HttpResponseWrapper(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
