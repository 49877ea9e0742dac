/*
 * Stand-in for the device runtime's cloud HTTP client, which no registry serves: only the members the commands use.
 */
package com.ge.dspmicro.httpclient.api;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP client that talks to the cloud.
 */
public interface IHttpClient {

	/**
	 * Send a request.
	 * 
	 * @param request
	 *            the request
	 * @return the response, or null when there is none
	 * @throws InterruptedException
	 *             when the sending thread is interrupted
	 */
	HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException;
}
