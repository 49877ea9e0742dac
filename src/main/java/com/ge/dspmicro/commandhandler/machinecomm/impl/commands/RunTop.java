package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.util.Arrays;

import org.osgi.service.component.ComponentContext;

/**
 * This component runs the top command and, with its base class, uploads the output
 * with an HTTP PUT.
 */
@Component(name = "com.ge.dspmicro.commandhandler.machinecomm.RunTop", immediate = true, provide = { IMachineComm.class })
public class RunTop extends RunSystemCommand implements IMachineComm {

	/**
	 * Run Top service PID.
	 */
	final static protected String SERVICE_PID = "com.ge.dspmicro.commandhandler.machinecomm.RunTop";

	/**
	 * Command tokens to run the top command and limit the result to one iteration.
	 */
	final static private String[] COMMAND_TOKENS_LINUX = { "top", "-b", "-n", "1" };
	
	/**
	 * Command tokens to run the top command on a Mac and limit the result to one iteration.
	 */
	final static private String[] COMMAND_TOKENS_MAC = { "top", "-l", "1" };

	/**
	 * The command tokens for this platform.
	 */
	private String[] commandTokens = COMMAND_TOKENS_LINUX;
	
	/**
	 * Start this service and pick the command tokens for the current OS.
	 */
	@Override
	@Activate
	public void activate(ComponentContext ctx) {
		// The base class logs the start first; the tokens are chosen afterwards, once per
		// activation, and keep the Linux default until then.
		super.activate(ctx);
		
		String osName = System.getProperty("os.name");
		if (_logger.isDebugEnabled()) {
			_logger.debug("Current OS: " + osName);
		}
		
		// Only names starting with "Mac" or "Darwin" switch to the Mac tokens; every other OS,
		// Windows included, keeps the Linux tokens. A missing os.name property would throw here.
		if (osName.startsWith("Mac") || osName.startsWith("Darwin")) {
			this.commandTokens = COMMAND_TOKENS_MAC;
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command tokens: " + Arrays.toString(commandTokens));
		}
	}
	/**
	 * Get the service PID.
	 */
	@Override
	protected String getServicePid() {
		return SERVICE_PID;
	}

	/**
	 * Get the machine command type.
	 */
	@Override
	public MachineCommandType getMachineCommandType() {
		return (MachineCommandType.RUN_TOP);
	}

	/**
	 * Get the command tokens for the top command on this platform.
	 */
	@Override
	protected String[] getCommandTokens(EdgeCommand command) {
		// The same shared array is returned for every command and the command content is ignored,
		// so callers must not modify it.
		return (commandTokens);
	}

	/**
	 * Set a reference to the http client factory.
	 * @Reference registers the optional http client factory and calls the setHttpClientFactory implemented in the base class.
	 */
	@Override
	@Reference(type = '?')
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		super.setHttpClientFactory(service);
	}
}
