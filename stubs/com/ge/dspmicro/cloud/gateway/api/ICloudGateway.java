/*
 * Stand-in for the device runtime's ICloudGateway, which no registry serves: only the members the commands use.
 */
package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.gateway.CommandStatus;

/**
 * The gateway to the cloud.
 */
public interface ICloudGateway {

	/**
	 * Send the status of a command to the cloud.
	 * 
	 * @param status
	 *            the command status
	 */
	void submitStatus(CommandStatus status);

	/**
	 * Send the device's details to the cloud again.
	 */
	void refreshDeviceDetail();
}
