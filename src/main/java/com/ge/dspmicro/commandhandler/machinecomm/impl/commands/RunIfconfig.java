/*
 * Supplies the fixed command line ifconfig to the RunSystemCommand base class, ignoring any
 * parameters in the edge command.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

@Component(immediate=true,
		name=RunIfconfig.SERVICE_PID, 
		provide=IMachineComm.class)
public class RunIfconfig extends RunSystemCommand implements IMachineComm {
	
	protected static final String SERVICE_PID = "com.ge.dspmicro.commandhandler.machinecomm.RunIfconfig";
	/**
	 * One shared array, returned for every command.
	 */
	private static final String[] COMMAND_TOKENS = new String[] {"ifconfig"};
	
	@Override
	protected String getServicePid() {
		return SERVICE_PID;
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.RUN_IFCONFIG;
	}

	@Override
	protected String[] getCommandTokens(EdgeCommand command) {
		return COMMAND_TOKENS;
	}

	@Override
	@Reference(type = '?')
	public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
		super.setHttpClientFactory(service);
	}

}
