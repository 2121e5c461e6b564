package org.renralor.android.mixradio.entities;

/**
 * Like and dislike counts of the title that a stream plays now (zenelike.php).
 */
public class Zenelike {
	public int likes;
	public int dislikes;
	public String current;
}
