/*
 * Stand-in for the device runtime's HttpResponseWrapper, which no registry serves: only the members the commands use.
 */
package com.ge.dspmicro.httpclient.api;

/**
 * The status line of an HTTP response.
 */
public class HttpResponseWrapper {

	private final int statusCode;
	private final String reasonPhrase;

	/**
	 * @param statusCode
	 *            the status code
	 * @param reasonPhrase
	 *            the reason phrase
	 */
	public HttpResponseWrapper(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	/**
	 * @return the status code
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the reason phrase
	 */
	public String getReasonPhrase() {
		return reasonPhrase;
	}
}
