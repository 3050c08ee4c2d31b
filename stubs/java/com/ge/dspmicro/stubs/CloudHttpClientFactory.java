package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Stand-in for the device runtime's authenticated cloud HTTP client factory. Cloud sign-in is not
 * rebuilt: its clients are plain Apache HttpClient clients.
 */
@Component
public class CloudHttpClientFactory implements IPredixCloudHttpClientFactory {

	@Override
	public IHttpClient createPredixCloudHttpClient() {
		return new Client(HttpClients.createDefault());
	}

	@Override
	public void deleteHttpClient(IHttpClient client) {
		try {
			((Closeable) client).close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class Client implements IHttpClient, Closeable {
		private final CloseableHttpClient httpClient;

		Client(CloseableHttpClient httpClient) {
			this.httpClient = httpClient;
		}

		@Override
		public HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException {
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				return new HttpResponseWrapper(response.getStatusLine().getStatusCode());
			}
		}

		@Override
		public void close() throws IOException {
			httpClient.close();
		}
	}
}
