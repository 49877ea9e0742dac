/*
 * Supplies the command line for listing installed packages to the RunSystemCommand base class:
 * dpkg -l by default, or pkgutil --packages when the JVM reports macOS. The choice is made once in
 * activate and reused for every command, whose parameters are ignored.
 */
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

@Component(immediate=true,
		name=RunDpkg.SERVICE_PID, 
		provide=IMachineComm.class)
public class RunDpkg extends RunSystemCommand implements IMachineComm {
	
	protected static final String SERVICE_PID = "com.ge.dspmicro.commandhandler.machinecomm.RunDpkg";
	private static final String[] COMMAND_TOKENS_LINUX = new String[] {"dpkg", "-l"};
	private static final String[] COMMAND_TOKENS_MAC = new String[] {"pkgutil", "--packages"};
	/**
	 * Defaults to the Linux tokens, so any OS not detected as macOS runs dpkg.
	 */
	private String[] commandTokens = COMMAND_TOKENS_LINUX;
	
	@Override
	@Activate
	public void activate(ComponentContext ctx) {
		// Base activation runs first, then the OS check.
		super.activate(ctx);
		String osName = System.getProperty("os.name");
		if (_logger.isDebugEnabled()) {
			_logger.debug("Current OS: " + osName);
		}
		// Matches os.name values such as Mac OS X or ones starting with Darwin.
		if (osName.startsWith("Mac") || osName.startsWith("Darwin")) {
			commandTokens = COMMAND_TOKENS_MAC;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command tokens: " + Arrays.toString(commandTokens));
		}
	}
	
	@Override
	protected String getServicePid() {
		return SERVICE_PID;
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.RUN_DPKG;
	}

	@Override
	protected String[] getCommandTokens(EdgeCommand command) {
		return commandTokens;
	}

	@Override
	@Reference(type = '?')
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		super.setHttpClientFactory(service);
	}

}
