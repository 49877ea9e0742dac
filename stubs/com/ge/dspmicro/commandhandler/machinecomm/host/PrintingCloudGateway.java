/*
 * Stand-in for the device runtime's cloud gateway, which no registry serves: it prints what the commands submit.
 */
package com.ge.dspmicro.commandhandler.machinecomm.host;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.predixmachine.datamodel.gateway.CommandStatus;

/**
 * Prints each submitted status to standard output.
 */
public class PrintingCloudGateway implements ICloudGateway {

	@Override
	public void submitStatus(CommandStatus status) {
		System.out.println("Status of command " + status.getCommandId() + ": " + status.getStatus() + ": "
				+ status.getMessage() + "\n" + status.getDetails());
	}

	@Override
	public void refreshDeviceDetail() {
		System.out.println("The device detail was refreshed.");
	}
}
