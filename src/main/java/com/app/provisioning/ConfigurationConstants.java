/*
 * Lists the request kinds that Transport_Type passes to the provisioning transports.
 */
package com.app.provisioning;

public class ConfigurationConstants {

	public enum RequestType {
		PROV, BALANCE, PROVIDER_BI, PROVIDER_UNI
	}
}
