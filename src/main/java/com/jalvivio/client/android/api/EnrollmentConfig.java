package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Provides access to the enrollment config.
 * 
 */
public class EnrollmentConfig implements Serializable {

	/**
	 * Bumping this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	// The config fields.
	private EnrollmentConfigField[] config;

	
	/**
	 * Get the config fields.
	 * @return The config fields.
	 */
	public EnrollmentConfigField[] getConfig() {
		// Returns the array itself, so writes to its elements change this config.
		return config;
	}

	/**
	 * Set the config fields.
	 * @param config the config fields.
	 */
	public void setConfig(EnrollmentConfigField[] config) {
		this.config = config;
	}

}
