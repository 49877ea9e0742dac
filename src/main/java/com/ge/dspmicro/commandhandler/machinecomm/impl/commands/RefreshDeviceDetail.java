/*
 * Handles the REFRESH_DEVICE_DETAIL command by asking the cloud gateway to refresh the device
 * detail. Start and finish messages are appended to the caller's detail buffer, and a SUCCESS
 * status is submitted once refreshDeviceDetail returns. No exception from the gateway is caught
 * here.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under SERVICE_PID and offered only as an IMachineComm service.
 */
@Component(immediate=true, 
name=RefreshDeviceDetail.SERVICE_PID, 
provide=IMachineComm.class)
public class RefreshDeviceDetail implements IMachineComm {
	protected static final String SERVICE_PID = "com.ge.dspmicro.commandhandler.machinecomm.RefreshDeviceDetail";
	private static Logger _logger = LoggerFactory.getLogger(RefreshDeviceDetail.class);
	private final static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.REFRESH_DEVICE_DETAIL;
	}

	@Override
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway,
			StringBuffer detailMsg) {
		long startTime = System.currentTimeMillis();
		
		String msg = _resources.getString("RefreshDeviceDetail.command.start");
		if (_logger.isDebugEnabled()) {
			_logger.debug(msg);
		}
		detailMsg.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), msg));
		
		// Returns nothing to check, so reaching the next line is the only sign of success.
		cloudGateway.refreshDeviceDetail();
		
		msg = _resources.getString("RefreshDeviceDetail.command.finish");
		if (_logger.isDebugEnabled()) {
			_logger.debug(msg);
		}
		detailMsg.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), msg));
		
		// The finish message doubles as the status message, and the duration is measured from
		// startTime.
		cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, msg, detailMsg,
				startTime, System.currentTimeMillis()));
	}

}
