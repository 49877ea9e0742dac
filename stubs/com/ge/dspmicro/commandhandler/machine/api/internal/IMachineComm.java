/*
 * Stand-in for the device runtime's IMachineComm, which no registry serves: only the members the commands use.
 */
package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * A machine command that the device runtime hands the commands of its type.
 */
public interface IMachineComm {

	/**
	 * @return the type of command this component runs
	 */
	MachineCommandType getMachineCommandType();

	/**
	 * Run a command and submit its status to the cloud gateway.
	 * 
	 * @param edgeCommand
	 *            the command from the cloud
	 * @param cloudGateway
	 *            the gateway that takes the status
	 * @param statusDetailedMessage
	 *            the status details, appended to while the command runs
	 */
	void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage);
}
