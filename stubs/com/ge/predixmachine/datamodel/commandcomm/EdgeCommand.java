/*
 * Stand-in for the device runtime's EdgeCommand data model, which no registry serves: only the members the
 * commands use, and a constructor for the example and the tests.
 */
package com.ge.predixmachine.datamodel.commandcomm;

import java.util.HashMap;
import java.util.Map;

/**
 * A command received from the cloud.
 */
public class EdgeCommand {

	private final String id;
	private final String url;
	private final Map<String, String> params;

	/**
	 * @param id
	 *            the command id
	 * @param url
	 *            the upload URL
	 * @param params
	 *            the command parameters
	 */
	public EdgeCommand(String id, String url, Map<String, String> params) {
		this.id = id;
		this.url = url;
		this.params = new HashMap<>(params);
	}

	/**
	 * @return the command id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the upload URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the number of parameters
	 */
	public int getParamsCount() {
		return params.size();
	}

	/**
	 * @param key
	 *            the parameter name
	 * @param defaultValue
	 *            the value when the parameter is absent
	 * @return the parameter's value, or the default
	 */
	public String getParamsOrDefault(String key, String defaultValue) {
		return params.containsKey(key) ? params.get(key) : defaultValue;
	}
}
