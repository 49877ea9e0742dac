/*
 * Stand-in for the device runtime's security utilities service, which no registry serves: it only logs.
 */
package com.ge.dspmicro.commandhandler.machinecomm.host;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each configuration binding.
 */
public class LoggingSecurityUtils implements ISecurityUtils {

	private static Logger _logger = LoggerFactory.getLogger(LoggingSecurityUtils.class);

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		_logger.info("Configuration " + pid + " bound to the bundle at " + location);
	}
}
