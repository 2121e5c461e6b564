package org.renralor.android.mixradio.entities;

/**
 * One programme of a stream (sync=musor).
 */
public class Musor {
	public String nev_hu;
	public String ido_str;
	public String leiras_hu;
}
