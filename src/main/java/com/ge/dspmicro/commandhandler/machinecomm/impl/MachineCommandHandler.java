package com.ge.dspmicro.commandhandler.machinecomm.impl;

import com.ge.predixmachine.datamodel.gateway.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import java.io.File;

/**
 * Values and helpers that the machine commands share.
 */
public final class MachineCommandHandler {

	/** System property naming the device's data folder. */
	private static final String DATA_ROOT_FOLDER_PROPERTY = "machinecomm.data.folder";

	/**
	 * The device's data folder: the folder the system property machinecomm.data.folder names, else the folder
	 * data under the working directory.
	 */
	public static final String DATA_ROOT_FOLDER = System.getProperty(DATA_ROOT_FOLDER_PROPERTY,
			new File("data").getAbsolutePath());

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private MachineCommandHandler() {
	}

	/**
	 * Format one line of a command's status details.
	 * 
	 * @param source
	 *            what reports the message
	 * @param msg
	 *            the message
	 * @return the line, ending in a newline
	 */
	public static String statusDetailsMsg(String source, String msg) {
		// Nothing is escaped, and a null source or msg shows as "null": statusDetailsMsg("GetLog",
		// "done") gives "GetLog: done\n".
		return source + ": " + msg + "\n";
	}

	/**
	 * Create the status of a command for the cloud gateway.
	 * 
	 * @param commandId
	 *            the id of the command
	 * @param status
	 *            SUCCESS or FAILURE
	 * @param msg
	 *            the status message
	 * @param details
	 *            the status details gathered while the command ran
	 * @param startTime
	 *            when the command started, in milliseconds
	 * @param endTime
	 *            when the command ended, in milliseconds
	 * @return the command status
	 */
	public static CommandStatus createCommandStatus(String commandId, TaskStatus status, String msg,
			StringBuffer details, long startTime, long endTime) {
		// The buffer is read once here, so anything appended later does not reach the status. A
		// null details throws NullPointerException.
		return new CommandStatus(commandId, status, msg, details.toString(), startTime, endTime);
	}
}
