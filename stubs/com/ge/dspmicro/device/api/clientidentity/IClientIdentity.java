/*
 * Stand-in for the device runtime's client identity service, which no registry serves: only the members the
 * commands use.
 */
package com.ge.dspmicro.device.api.clientidentity;

/**
 * The device's identity in the cloud.
 */
public interface IClientIdentity {

	/**
	 * Renew the device's certificate.
	 * 
	 * @throws PredixCloudIdentityException
	 *             when the renewal fails
	 */
	void renewCertificateBased() throws PredixCloudIdentityException;
}
