/*
 * Stand-in for the device runtime's security utilities service, which no registry serves: only the members GetLog
 * uses.
 */
package com.ge.dspmicro.security.admin.api;

/**
 * Security utilities of the device runtime.
 */
public interface ISecurityUtils {

	/**
	 * Bind a configuration to a bundle, so that only that bundle gets it.
	 * 
	 * @param pid
	 *            the configuration's PID
	 * @param location
	 *            the bundle's location
	 */
	void bindConfigurationToBundle(String pid, String location);
}
