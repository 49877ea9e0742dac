/*
 * Stand-in for the device runtime's cloud HTTP client factory service, which no registry serves: only the members
 * the commands use.
 */
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and releases HTTP clients that talk to the cloud.
 */
public interface IPredixCloudHttpClientFactory {

	/**
	 * @return a new HTTP client for the cloud
	 * @throws ConfigurationException
	 *             when the client cannot be configured
	 */
	IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

	/**
	 * Release a client that this factory created.
	 * 
	 * @param client
	 *            the client
	 */
	void deleteHttpClient(IHttpClient client);
}
