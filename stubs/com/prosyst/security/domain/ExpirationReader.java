/*
 * Stand-in for the device runtime's licence reader, which can't be had: it reads no key and always throws.
 */
package com.prosyst.security.domain;

import java.io.File;
import java.io.IOException;

/**
 * Reads the expiry of a domain key file.
 */
public class ExpirationReader {

	/**
	 * @param keyFile
	 *            the key file
	 */
	public ExpirationReader(File keyFile) {
	}

	/**
	 * Read the key's expiry.
	 * 
	 * @param flag
	 *            passed as the runtime's reader takes it
	 * @return never
	 * @throws IOException
	 *             always: the runtime's licence reader is not here
	 */
	public int checkDate(boolean flag) throws IOException {
		throw new IOException("The device runtime's licence reader is not available.");
	}
}
