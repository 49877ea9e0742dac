/*
 * Stand-in for the device runtime's client identity service, which no registry serves: the certificate service is
 * not rebuilt, a renewal is only printed.
 */
package com.ge.dspmicro.commandhandler.machinecomm.host;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

/**
 * Prints that a certificate renewal was asked for.
 */
public class PrintingClientIdentity implements IClientIdentity {

	@Override
	public void renewCertificateBased() {
		System.out.println("A certificate renewal was asked for; the certificate service is not rebuilt here.");
	}
}
