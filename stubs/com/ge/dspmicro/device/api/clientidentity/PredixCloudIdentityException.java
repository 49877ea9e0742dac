/*
 * Stand-in for the device runtime's PredixCloudIdentityException, which no registry serves.
 */
package com.ge.dspmicro.device.api.clientidentity;

/**
 * The device's identity could not be handled.
 */
public class PredixCloudIdentityException extends Exception {

	private static final long serialVersionUID = 1L;

}
