/*
 * Stand-in for the device runtime's MachineCommandType, which no registry serves: the types of this bundle's commands.
 */
package com.ge.dspmicro.commandhandler.machine.api;

/**
 * The types of machine commands.
 */
public enum MachineCommandType {
	GETLOG, RUN_TOP, RUN_IFCONFIG, RUN_DPKG, RUN_JOURNALCTL, REFRESH_DEVICE_DETAIL, RENEW_CERTIFICATE, PROSYST_KEY
}
