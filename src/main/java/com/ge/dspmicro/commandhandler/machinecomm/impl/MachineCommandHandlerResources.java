package com.ge.dspmicro.commandhandler.machinecomm.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the machine commands.
 */
public final class MachineCommandHandlerResources {

	private static final MachineCommandHandlerResources INSTANCE = new MachineCommandHandlerResources();

	/**
	 * The bundle is loaded when the class is first used. If it is missing, getBundle throws
	 * MissingResourceException and the class cannot be initialised.
	 */
	private final ResourceBundle messages = ResourceBundle
			.getBundle("com.ge.dspmicro.commandhandler.machinecomm.impl.messages");

	private MachineCommandHandlerResources() {
	}

	/**
	 * Get the shared instance.
	 * 
	 * @return the resources
	 */
	public static MachineCommandHandlerResources getInstance() {
		return INSTANCE;
	}

	/**
	 * Get a message with its placeholders filled in.
	 * 
	 * @param key
	 *            the key of the message
	 * @param args
	 *            the values for its placeholders {0}, {1}, ...
	 * @return the message
	 */
	public String getString(String key, Object... args) {
		// A missing key throws MissingResourceException. MessageFormat treats a single quote as
		// quoting, so an apostrophe in a message must be doubled.
		return MessageFormat.format(messages.getString(key), args);
	}
}
