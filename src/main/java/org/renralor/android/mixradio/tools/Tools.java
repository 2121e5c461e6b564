package org.renralor.android.mixradio.tools;

import java.util.List;

public class Tools {

	/**
	 * The list's items joined by glue, e.g. ("\n", [a, b]) gives "a\nb".
	 */
	public static String implode(String glue, List<String> list) {
		return String.join(glue, list);
	}
}
