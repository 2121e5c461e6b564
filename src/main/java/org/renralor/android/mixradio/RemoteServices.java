/*
 * Calls the radio's web API and turns the answers into entity objects through HttpObjectServices.
 * The constructor stores the Application in a static field and sets up error texts, and the static
 * createApiUrl reads that field, so an instance must exist before any API call. The sync calls
 * build their URL with createApiUrl, which adds the app's version code and a type; the log, like
 * and content calls build their own paths from the base address, and getSongTitle and openUrl take
 * a URL from the caller.
 */
package org.renralor.android.mixradio;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.renralor.android.mixradio.entities.Beallitas;
import org.renralor.android.mixradio.entities.LogNaplo;
import org.renralor.android.mixradio.entities.Musor;
import org.renralor.android.mixradio.entities.Streams;
import org.renralor.android.mixradio.entities.Zenelike;
import org.renralor.android.mixradio.tools.HttpObjectServices;

public class RemoteServices {

	private HttpObjectServices http = null;

	/**
	 * Static, so createApiUrl uses the Application from the last instance built.
	 */
	private static Application app = null;

	public RemoteServices(Application app) {
		RemoteServices.app = app;

		http = new HttpObjectServices("", "", "", null, app);

		http.setDefaultErrMessage(app.getString(R.string.msg_muvelet_hiba));
		http.setNetErrMessage(app.getString(R.string.msg_net_hiba));
		http.setNoNetErrMessage(app.getString(R.string.msg_no_net));

		// Each server error key is paired with a string resource id.
		HttpObjectServices.ErrorMessages messages=new HttpObjectServices.ErrorMessages();
		messages.put("login_hiba", R.string.msg_login_hiba);
		messages.put("missing_field", R.string.msg_missing_field);
		messages.put("cannot_delete_default", R.string.msg_cannot_delete_default);
		messages.put("email_error", R.string.msg_email_error);
		messages.put("email_reserved", R.string.msg_email_reserved);
		messages.put("username_reserved", R.string.msg_username_reserved);
		http.setErrMessages(messages);
		// Compression is turned on for every request made through http.
		http.setCompressionEnabled(true);
	}

	private static String createApiUrl(String params, String type) throws UnsupportedEncodingException {
		Context context = app.getApplicationContext();
		// If the package lookup fails, versionCode stays -1 and is still sent.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			versionCode = packageInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String result = "vercode=" + versionCode;
		if (type != null) {
			result = result + "&type=" + type;
		}

		// E.g. params "sync=stream" and type "musor" give the base address +
		// "interface.php?os=android&vercode=N&type=musor&sync=stream".
		result = Config.api_url + Config.apiUri + result;

		if (params != null) {
			result += "&"+params;
		}

		Log.i("mixradio", "createApiUrl: " + result);

		return result;
	}

	private static String createUrl(String params) throws Exception {
		// Only the base address plus the given path, with no version code or os parameter.
		String result = Config.api_url + params;
		return result;
	}

	public void sendLog(LogNaplo msg) throws Exception {
		String log_url = createUrl("log.php");

		// The log entry is posted to log.php.
		http.postObject(log_url, msg, null);
	}

	public Beallitas syncBeallitasok(String field) throws Exception {
		String params = "sync=beallitasok";
		if (field != null) {
			// field is added without URL encoding, so it must hold only characters that are valid
			// in a query.
			params += "&mezo=" + field;
		}
		String url = createApiUrl(params, "beallitasok");
		Object result = http.getObject(url, Beallitas.class);

		return (Beallitas) result;
	}

	public List<String> syncFlyers() throws Exception {
		String url = createApiUrl("sync=flyer", "beallitasok");
		String[] result = (String[]) http.getObject(url, String[].class);

		// Arrays.asList gives a fixed-size list backed by the array and throws if the array is
		// null.
		return Arrays.asList(result);
	}

	public List<Streams> syncStreams() throws Exception {
		String url = createApiUrl("sync=stream", "musor");
		Streams[] result = (Streams[]) http.getObject(url, Streams[].class);

		return Arrays.asList(result);
	}

	public LinkedList<Musor> getMusorok(int streamId) throws Exception {
		String params = "sync=musor";
		// A streamId of 0 or less leaves out the stream filter.
		if (streamId > 0) {
			params += "&stream=" + String.valueOf(streamId);
		}
		String url = createApiUrl(params, "musor");
		Musor[] result = (Musor[]) http.getObject(url, Musor[].class);

		// Copied into a LinkedList, so unlike the other lists this one can grow or shrink.
		return new LinkedList<Musor>(Arrays.asList(result));
	}

	public String getSongTitle(String url)
		throws Exception
	{
		// Adds the os parameter with '&', so the given url must already contain a query.
		url = url + "&os=android";
		String result = (String) http.getObject(url, String.class);
		return result;
	}

	public Zenelike getZenelike(int id)
		throws Exception
	{
		// The like calls skip createApiUrl, so no version code is sent; without an action the call
		// only reads the current state.
		String url = Config.api_url + "zenelike.php?os=android&stream_id=" + String.valueOf(id);
		Zenelike result = (Zenelike) http.getObject(url, Zenelike.class);
		return result;
	}

	public Zenelike setZeneLike(int id)
		throws Exception
	{
		String url = Config.api_url + "zenelike.php?os=android&stream_id=" + String.valueOf(id);
		// The action parameter picks the change, here like.
		url = url + "&action=like";
		Zenelike result = (Zenelike) http.getObject(url, Zenelike.class);
		return result;
	}

	public Zenelike setZeneUnLike(int id)
		throws Exception
	{
		String url = Config.api_url + "zenelike.php?os=android&stream_id=" + String.valueOf(id);
		url = url + "&action=unlike";
		Zenelike result = (Zenelike) http.getObject(url, Zenelike.class);
		return result;
	}

	public Zenelike setZeneDislike(int id)
		throws Exception
	{
		String url = Config.api_url + "zenelike.php?os=android&stream_id=" + String.valueOf(id);
		url = url + "&action=dislike";
		Zenelike result = (Zenelike) http.getObject(url, Zenelike.class);
		return result;
	}

	public Zenelike setZeneUnDislike(int id)
		throws Exception
	{
		String url = Config.api_url + "zenelike.php?os=android&stream_id=" + String.valueOf(id);
		url = url + "&action=undislike";
		Zenelike result = (Zenelike) http.getObject(url, Zenelike.class);
		return result;
	}

	public InputStream getContentFile(String filename) {
		InputStream in = null;

		try {
			// filename is added without URL encoding.
			String url = Config.api_url + "/get_content.php?filename=" + filename;

			URL obj = new URL(url);
			URLConnection connection = obj.openConnection();

			// Both timeouts are 5 seconds here.
			connection.setConnectTimeout( 5000 );
			connection.setReadTimeout(5 * 1000);
			in = connection.getInputStream();
		} catch (Exception e) {
			// Any error is printed and null is returned, so callers must check for null and close
			// a stream they get.
			e.printStackTrace();
		}

		return in;
	}

	/**
	 * Static, so it works without an instance; returns null on any error, and the caller closes
	 * the stream it gets.
	 */
	public static InputStream openUrl(String url, boolean gzip) {
		InputStream in = null;
		try {
			URL obj = new URL(url);
			URLConnection connection = obj.openConnection();

			// Only asks for gzip; the unpacking below depends on what the server replies.
			if (gzip) connection.addRequestProperty("Accept-Encoding", "gzip");

			connection.setConnectTimeout( 10000 );
			connection.setReadTimeout( 10000 );

			in = connection.getInputStream();
			// A gzip answer is unpacked here, so the caller reads the content itself.
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) in = new GZIPInputStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return in;
	}

}
