/*
 * Calls RemoteServices, taken from App, against ApiStub: reading a file, opening a flyer URL, and
 * syncing streams, then the message each failure gives. The failures are caused in order of
 * growing damage, from a bad request and a server error answer to a stopped server and no network,
 * so each step keeps the ones before it working.
 */
package org.renralor.android.mixradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

	private final App app = (App) RuntimeEnvironment.getApplication();

	/**
	 * fail() throws an AssertionError, which the catch of Exception does not take, so a call that
	 * succeeds still fails the test.
	 */
	private static void fails(String message, Callable<?> call) {
		try {
			call.call();
			fail("no error");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void readsFilesAndGivesTheErrorMessages() throws Exception {
		ApiStub stub = Device.startServer("stubs/data.json");
		RemoteServices api = app.getRemoteServices();
		try (InputStream in = api.getContentFile("hello.txt")) {
			assertEquals("Szia, MixRadio!\n", new String(in.readAllBytes(), "UTF-8"));
		}
		String flyer = stub.data.getAsJsonArray("flyers").get(0).getAsString();
		try (InputStream in = RemoteServices.openUrl(flyer, false)) {
			// The flyer URL must give the bytes of the base64 entry "buli.png" in the server data.
			assertArrayEquals(Base64.getDecoder().decode(stub.data.getAsJsonObject("files").get("buli.png").getAsString()), in.readAllBytes());
		}

		assertEquals(2, api.syncStreams().size());
		// The stream sync request sends os, vercode 11, type musor and sync stream.
		assertTrue(stub.hits.containsKey("/mixradio/interface.php?os=android&vercode=11&type=musor&sync=stream"));
		fails(app.getString(R.string.msg_missing_field), () -> api.getZenelike(99));
		JsonObject maintenance = new JsonObject();
		maintenance.addProperty("error", "karbantartas");
		// Flyers answered as {"error": "karbantartas"} must give the msg_muvelet_hiba text.
		stub.data.add("flyers", maintenance);
		fails(app.getString(R.string.msg_muvelet_hiba), api::syncFlyers);
		stub.stop();
		// A stopped server gives no answer, which brings the network-error message.
		fails(app.getString(R.string.msg_net_hiba), api::syncStreams);
		// With no active network the no-network message comes before any request is made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fails(app.getString(R.string.msg_no_net), api::syncStreams);
	}
}
