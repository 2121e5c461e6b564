package org.renralor.android.mixradio.entities;

/**
 * One stream of the radio (sync=stream): where it plays and where its current title is asked.
 */
public class Streams {
	public int id;
	public String url;
	public String stream_nev_hu;
	public String songtitle;

	public String getName() {
		return stream_nev_hu;
	}
}
