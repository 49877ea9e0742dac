/*
 * Stand-in for the device runtime's CommandException, which no registry serves: only the members the commands use.
 */
package com.ge.dspmicro.commandhandler.machine.api;

/**
 * A command could not be carried out.
 */
public class CommandException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param reason
	 *            why the command failed
	 */
	public CommandException(String reason) {
		super(reason);
	}

	/**
	 * @param reason
	 *            why the command failed
	 * @param cause
	 *            the underlying error
	 */
	public CommandException(String reason, Throwable cause) {
		super(reason, cause);
	}

	/**
	 * @return why the command failed
	 */
	public String getReason() {
		return getMessage();
	}
}
