package org.renralor.android.mixradio.tools;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;

import org.renralor.android.mixradio.CustomHttpClient;

/**
 * Sends and receives objects as JSON over HTTP through CustomHttpClient. A failed call throws an
 * Exception carrying the message set for that failure: no network, no answer (network error), or
 * an error that the server answered as {"error": key}, with the message mapped to that key.
 */
public class HttpObjectServices {

	/**
	 * Server error keys mapped to string resource ids.
	 */
	public static class ErrorMessages extends HashMap<String, Integer> {
	}

	private final String baseUrl;
	private final Gson gson;
	private final Application app;

	private String defaultErrMessage = "";
	private String netErrMessage = "";
	private String noNetErrMessage = "";
	private ErrorMessages errMessages = new ErrorMessages();
	private boolean compressionEnabled = false;

	/**
	 * The user and password are for an API that asks for them; this one asks for none and
	 * CustomHttpClient sends none. A null gson uses a default one.
	 */
	public HttpObjectServices(String baseUrl, String user, String password, Gson gson, Application app) {
		this.baseUrl = baseUrl;
		this.gson = gson != null ? gson : new Gson();
		this.app = app;
	}

	public void setDefaultErrMessage(String message) {
		defaultErrMessage = message;
	}

	public void setNetErrMessage(String message) {
		netErrMessage = message;
	}

	public void setNoNetErrMessage(String message) {
		noNetErrMessage = message;
	}

	public void setErrMessages(ErrorMessages errMessages) {
		this.errMessages = errMessages;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	/**
	 * The answer parsed into cls; String.class gives the answer's text as it is, even empty.
	 */
	public Object getObject(String url, Class<?> cls) throws Exception {
		return call(url, "", cls);
	}

	/**
	 * Sends object as JSON; the answer is parsed into cls, or dropped when cls is null.
	 */
	public Object postObject(String url, Object object, Class<?> cls) throws Exception {
		return call(url, gson.toJson(object), cls);
	}

	private Object call(String url, String body, Class<?> cls) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new Exception(noNetErrMessage);
		}

		String answer;
		try {
			answer = CustomHttpClient.executeHttpPost(baseUrl + url, body, compressionEnabled).toString();
		} catch (IOException e) {
			throw new Exception(netErrMessage, e);
		}
		if (cls == String.class) {
			return answer;
		}
		if (answer.length() == 0) {
			throw new Exception(netErrMessage);
		}

		JsonElement json;
		try {
			json = JsonParser.parseString(answer);
		} catch (Exception e) {
			throw new Exception(defaultErrMessage, e);
		}
		if (json.isJsonObject() && ((JsonObject) json).has("error")) {
			Integer message = errMessages.get(((JsonObject) json).get("error").getAsString());
			throw new Exception(message != null ? app.getString(message) : defaultErrMessage);
		}
		try {
			return cls == null ? null : gson.fromJson(json, cls);
		} catch (Exception e) {
			throw new Exception(defaultErrMessage, e);
		}
	}
}
