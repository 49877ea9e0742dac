/*
 * Stand-in for the device runtime's command status data model, which no registry serves: it holds what it is given.
 */
package com.ge.predixmachine.datamodel.gateway;

/**
 * The status of a command, as submitted to the cloud gateway.
 */
public class CommandStatus {

	private final String commandId;
	private final TaskStatus status;
	private final String message;
	private final String details;
	private final long startTime;
	private final long endTime;

	/**
	 * @param commandId
	 *            the id of the command
	 * @param status
	 *            SUCCESS or FAILURE
	 * @param message
	 *            the status message
	 * @param details
	 *            the status details
	 * @param startTime
	 *            when the command started, in milliseconds
	 * @param endTime
	 *            when the command ended, in milliseconds
	 */
	public CommandStatus(String commandId, TaskStatus status, String message, String details, long startTime,
			long endTime) {
		this.commandId = commandId;
		this.status = status;
		this.message = message;
		this.details = details;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * @return the id of the command
	 */
	public String getCommandId() {
		return commandId;
	}

	/**
	 * @return SUCCESS or FAILURE
	 */
	public TaskStatus getStatus() {
		return status;
	}

	/**
	 * @return the status message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the status details
	 */
	public String getDetails() {
		return details;
	}

}
