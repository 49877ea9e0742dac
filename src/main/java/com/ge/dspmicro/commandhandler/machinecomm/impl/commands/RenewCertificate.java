/*
 * Handles the RENEW_CERTIFICATE command by calling renewCertificateBased on the injected client
 * identity service. It reports SUCCESS when that call returns and FAILURE when it throws
 * PredixCloudIdentityException. Progress messages are appended to the caller's detail buffer
 * before each status is submitted, so the status carries the full trail. Other exceptions are not
 * caught and propagate to the caller.
 */
package com.ge.dspmicro.commandhandler.machinecomm.impl.commands;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandler;
import com.ge.dspmicro.commandhandler.machinecomm.impl.MachineCommandHandlerResources;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigurationPolicy.ignore lets the component activate with no configuration and makes it
 * disregard any that exists.
 */
@Component(immediate=true,
           configurationPolicy=ConfigurationPolicy.ignore)
public class RenewCertificate implements IMachineComm {

	private static Logger _logger = LoggerFactory.getLogger(RenewCertificate.class);
    private final static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

    private IClientIdentity clientIdentity;
	
	@Activate
	public void activate() {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Renew Certificate command is available");
		}
	}

	@Override
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage) {
		long startTime = System.currentTimeMillis();

		try {
			String statusMsg = _resources.getString("RenewCertificate.renew_initiated");
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), statusMsg));
			
			if (_logger.isDebugEnabled()) {
				_logger.debug(statusMsg);
			}
			
			// Only PredixCloudIdentityException is caught below; on success both the initiated and
			// the success messages end up in the detail buffer.
			clientIdentity.renewCertificateBased();
			// will send FAILED/SUCCESS to cloud
			statusMsg = _resources.getString("RenewCertificate.renew_success");
			if (_logger.isDebugEnabled()) {
				_logger.debug(statusMsg);
			}
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), statusMsg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS, statusMsg,
					statusDetailedMessage, startTime, System.currentTimeMillis()));
		} catch (PredixCloudIdentityException e) {
			// The exception itself goes only to the log; the cloud status carries just the generic
			// failure text.
			String statusMsg = _resources.getString("RenewCertificate.renew_failed");
			_logger.error(statusMsg, e);
			statusDetailedMessage.append(MachineCommandHandler.statusDetailsMsg(getClass().toString(), statusMsg));
			cloudGateway.submitStatus(MachineCommandHandler.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE, statusMsg,
					statusDetailedMessage, startTime, System.currentTimeMillis()));
		}
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.RENEW_CERTIFICATE;
	}

	@Reference
	public void setClientIdentity(IClientIdentity service) {
		clientIdentity = service;
	}
}
