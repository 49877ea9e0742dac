/*
 * Stand-in for the device runtime's ILogsHandler service, which no registry serves: only the members GetLog uses.
 */
package com.ge.dspmicro.device.api.getlogs;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Serves the logs of one log URI scheme, the handler's name.
 */
public interface ILogsHandler {

	/**
	 * @return the name of the handler, the scheme it serves
	 */
	String getHandlerName();

	/**
	 * @param logFileName
	 *            the path of the log
	 * @return the content of the log
	 * @throws FileNotFoundException
	 *             when there is no such log
	 */
	InputStream getLogContent(String logFileName) throws FileNotFoundException;
}
