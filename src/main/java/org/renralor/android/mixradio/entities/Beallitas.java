package org.renralor.android.mixradio.entities;

/**
 * The server's settings (sync=beallitasok), as RadioActivity.init() reads them.
 */
public class Beallitas {
	public String popup;
	public int android_ver;
	public String tiltas;
	public int flyer_ido;
	public int zenekeres;
}
