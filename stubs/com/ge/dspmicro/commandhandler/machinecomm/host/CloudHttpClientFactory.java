/*
 * Stand-in for the device runtime's cloud HTTP client factory service, which no registry serves: its clients send
 * each request for real with Apache HttpClient.
 */
package com.ge.dspmicro.commandhandler.machinecomm.host;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates HTTP clients that send requests with Apache HttpClient.
 */
public class CloudHttpClientFactory implements IPredixCloudHttpClientFactory {

	private static Logger _logger = LoggerFactory.getLogger(CloudHttpClientFactory.class);

	@Override
	public IHttpClient createPredixCloudHttpClient() {
		return new CloudHttpClient(HttpClients.createDefault());
	}

	@Override
	public void deleteHttpClient(IHttpClient client) {
		try {
			((CloudHttpClient) client).client.close();
		} catch (IOException e) {
			_logger.error("The HTTP client could not be closed.", e);
		}
	}

	/**
	 * Sends requests with an Apache HttpClient.
	 */
	private static final class CloudHttpClient implements IHttpClient {

		private final CloseableHttpClient client;

		private CloudHttpClient(CloseableHttpClient client) {
			this.client = client;
		}

		/**
		 * Send the request and return the response's status line, or null when no response came.
		 */
		@Override
		public HttpResponseWrapper sendRequest(HttpUriRequest request) {
			try (CloseableHttpResponse response = client.execute(request)) {
				EntityUtils.consume(response.getEntity());
				return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
						response.getStatusLine().getReasonPhrase());
			} catch (IOException e) {
				_logger.error("The request to " + request.getURI() + " failed.", e);
				return null;
			}
		}
	}
}
