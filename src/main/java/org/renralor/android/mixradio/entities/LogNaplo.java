package org.renralor.android.mixradio.entities;

/**
 * The device log that the splash screen posts to log.php.
 */
public class LogNaplo {
	public String ostype;
	public String os;
	public String device;
	public String model;
	public String product;
	public String language;
	public String vername;
	public String gmstoken;
}
