/*
 * Holds compile-time settings: the API base address, the query prefix added to it, and debug
 * flags.
 */
package org.renralor.android.mixradio;

public class Config {
	
	public final static Boolean IS_DEVELOPER_VERSION = false;
	
	public final static String api_url = "https://api.radio-service.example/mixradio/";
	public final static String apiUri = "interface.php?os=android&";
	/**
	 * Both branches give false.
	 */
	public final static boolean debugMode = IS_DEVELOPER_VERSION ? false : false;

}
