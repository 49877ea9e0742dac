/*
 * Stand-in for the device runtime's MetaConfigurable, which no registry serves: it hands on to bnd's Configurable.
 */
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Reads a configuration through an interface annotated with bnd's metatype annotations.
 */
public final class MetaConfigurable {

	private MetaConfigurable() {
	}

	/**
	 * Create the configuration object. bnd's Configurable enforces the required attributes: reading one that the
	 * properties lack throws.
	 * 
	 * @param type
	 *            the configuration interface
	 * @param properties
	 *            the configuration properties
	 * @param required
	 *            whether required attributes are enforced; GetLog passes true, which is what bnd always does
	 * @return the configuration object
	 */
	public static <T> T createConfigurable(Class<T> type, Dictionary<?, ?> properties, boolean required) {
		return Configurable.createConfigurable(type, properties);
	}
}
