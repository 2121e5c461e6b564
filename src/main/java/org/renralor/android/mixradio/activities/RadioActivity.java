/*
 * Runs the radio screen. On creation it hides the stream and like controls and starts two
 * background loads, for settings and for flyers. Both loads count down a shared counter, and
 * whichever finishes last calls init(). init() applies the settings, may show ban, update or
 * notice dialogs, starts the flyer slideshow and loads the stream list. Choosing a stream stops
 * any playback, hands the stream to PlayerService, starts that service in the foreground and polls
 * the song title every five seconds. Each new title triggers a like-count fetch, which decides
 * whether the like buttons appear.
 */
package org.renralor.android.mixradio.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.renralor.android.mixradio.App;
import org.renralor.android.mixradio.PlayerService;
import org.renralor.android.mixradio.R;
import org.renralor.android.mixradio.RemoteServices;
import org.renralor.android.mixradio.entities.Beallitas;
import org.renralor.android.mixradio.entities.Streams;
import org.renralor.android.mixradio.entities.Zenelike;
import org.renralor.android.mixradio.tools.Activities;
import org.renralor.android.mixradio.tools.Tools;

public class RadioActivity extends TabbedActivityBase {

	/**
	 * Static, so every instance shares it. Both like tasks replace it with a fresh Zenelike before
	 * their remote call and then with the call's result. The song-title long click reads whatever
	 * was stored last.
	 */
	private static Zenelike zl = null;
	/**
	 * Set just before a flyer download starts. It is cleared when the fade-in ends or when the
	 * download throws, so showSlider never starts a second download while one is still in flight.
	 */
	private boolean isSliderLoading;

	private RemoteServices remoteServices;
	private Streams currentStream; //This is the stream which is currently buffering or playing.
	/**
	 * Written only when a phone call stops playback. onPlayClick copies it back into currentStream
	 * to restart the same stream once the call ends.
	 */
	private Streams lastPlayedStream;
	private SimpleExoPlayer exoPlayer;
	private Button btn_stream_1, btn_stream_2, btn_stream_3, btn_stop;
	private TextView btn_zenekeres;
	private ImageView btn_like, btn_dislike;
	private TextView tv_songtitle;
	private ImageView im_slider;
	/**
	 * Image addresses that showSlider cycles through. It is replaced whenever getFlyersFromURLTask
	 * finishes, even with null after a failed load.
	 */
	private List<String> flyers = null;
	/**
	 * Set only by contentLoaderTaskWithStreams. initStreamButtons maps lists of one to three
	 * entries onto the three stream buttons.
	 */
	private List<Streams> streams = null;
	private ProgressBar progressBar;
	/**
	 * Index of the next flyer to show. showSlider wraps it to 0 when it reaches the list size,
	 * which also covers a list that shrank after a reload.
	 */
	private int flyerIdShowing = 0;
	/**
	 * Multiplied by 1000 for the delay between slider ticks. init overwrites it with flyer_ido
	 * from the fetched settings.
	 */
	private int flyer_ido = 3; //slider képének megjelenítési ideje (másodperc)
	private Beallitas beallitasok = null;
	/**
	 * Address of the flyer last shown. showSlider ignores a next address equal to it and then
	 * schedules no further tick. With a one-entry list, the image is therefore fetched once and
	 * stays on screen.
	 */
	private String lastSliderImageURL;
	/**
	 * Set to 2 before each settings-plus-flyers round, or to 1 when only the flyers are refetched
	 * after a slider failure. Each finishing task decrements it, and the one that brings it to
	 * zero calls init.
	 */
	private int letoltendoAnyagDarab = 0; //hátralévő letöltések száma, ha 0 lesz, indul az init()
	/**
	 * Drives the song-title poll through mStatusChecker. mSliderHandler is a separate Handler, so
	 * removing the callbacks of one chain leaves the other chain running.
	 */
	private Handler mHandler;
	public static final int NOTIFICATION_ID = 1234321;
	SharedPreferences prefs;
	private PhoneStateListener phoneStateListener;
	/**
	 * Set only when ringing stopped playback. stop() then keeps the call listener registered, so
	 * the following idle state can resume playback through onPlayClick.
	 */
	public boolean stopByPhoneCall = false;
	private boolean isUpdatingSongTitle = false;
	/**
	 * Static, so getSongTitle can expose it. The title task writes it on its background thread,
	 * and the code compares it with lastSongtitle to detect a song change.
	 */
	public static String songtitle;
	/**
	 * Reset to empty on resume, start and stop. This makes the next fetched title count as a
	 * change, which triggers a new like-count load.
	 */
	public static String lastSongtitle = "";
	private Handler mSliderHandler;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_PUSH = 4;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super.onKeyDown, so App.wantToExit replaces the default back handling
		// for this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			App.wantToExit(this);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.radio);
		setCurrent(R.id.rl_radio);
		setHeaderContent(true);
		// Notification channels exist only from Android O. The channel is created here with low
		// importance before any notification could use it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create channel to show notifications.
			String channelId  = getString(R.string.default_notification_channel_id);
			String channelName = getString(R.string.default_notification_channel_name);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
		}
		//Logolás:
		if (null != this.getIntent().getExtras()) {
			for (String key: this.getIntent().getExtras().keySet()) {
				Log.d("mixradio", "Key: " + key + " Value: " + this.getIntent().getExtras().get(key));
			}
		}

		// The real player is owned by PlayerService. This field is only a cached copy, re-read
		// from the service before each use.
		exoPlayer 		= null;
		lastSliderImageURL	= "";
		isSliderLoading	= false;
		btn_zenekeres   = findViewById(R.id.btn_zenekeres);
		btn_stream_1 	= findViewById(R.id.btn_stream_1);
		btn_stream_2 	= findViewById(R.id.btn_stream_2);
		btn_stream_3 	= findViewById(R.id.btn_stream_3);
		btn_stop	 	= findViewById(R.id.btn_stop);
		// The stream, stop and like buttons start hidden. initStreamButtons and the like tasks
		// reveal them once their data has arrived.
		btn_stream_1.setVisibility(View.GONE);
		btn_stream_2.setVisibility(View.GONE);
		btn_stream_3.setVisibility(View.GONE);
		btn_stop.setVisibility(View.GONE);
		tv_songtitle	= findViewById(R.id.tv_songtitle);
		tv_songtitle.setText(getString(R.string.app_name));
		im_slider		= findViewById(R.id.im_slider);
		btn_like	 	= findViewById(R.id.btn_like);
		btn_dislike	 	= findViewById(R.id.btn_dislike);
		btn_like.setVisibility(View.GONE);
		btn_dislike.setVisibility(View.GONE);
		progressBar		= findViewById(R.id.loadingWheel);
		remoteServices	= ((App)getApplication()).getRemoteServices();
		prefs 			= this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

		// On the first open in the process, the loads run from here. onResume reloads only after
		// init has set the done flag, so the two paths never both fire on the first open.
		if ( ! ((App)getApplication()).getTasksDoneAfterOpen()) {
			// Both tasks decrement this counter in onPostExecute. Whichever finishes second sees
			// zero and calls init, whatever order they complete in.
			letoltendoAnyagDarab = 2; //Beallitasok + Flyers
			try { new getBeallitasokFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
			try { new getFlyersFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
		}

		mHandler = new Handler();
		mSliderHandler = new Handler();

		// The call listener is built and registered only below Android S. On newer systems
		// phoneStateListener stays null, and every register or unregister call is skipped by the
		// same version check.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					// The player is re-read from the service on every state change, because
					// playback may have been started or stopped since the listener was registered.
					try {
						PlayerService servObj = PlayerService.getServiceObject();
						exoPlayer = servObj.getExoPlayer();
					} catch (Exception e) { e.printStackTrace(); }
					// Ringing stops playback and sets stopByPhoneCall, so stop() keeps this
					// listener and idle can resume. Off-hook stops playback without setting the
					// flag. After an earlier ringing, though, the flag is already set.
					if (state == TelephonyManager.CALL_STATE_RINGING) {
						if (exoPlayer != null) {
							stopByPhoneCall = true;
							lastPlayedStream = currentStream;
							stop();
						}
					} else {
						if (state == TelephonyManager.CALL_STATE_IDLE) {
							Log.i("mixradio", "Not in call: Play music");
							// Only a stop caused by ringing is resumed. The flag is cleared before
							// onPlayClick, so a repeated idle state cannot start playback twice.
							if (stopByPhoneCall) {
								Log.i("mixradio", "stopByPhoneCall: onPlayClick");
								stopByPhoneCall = false;
								onPlayClick(null);
							}
						} else {
							if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
								if (exoPlayer != null) {
									lastPlayedStream = currentStream;
									stop();
								}
							}
						}
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			};
		}

		// If the service already holds a player, the screen adopts that player and its stream,
		// shows stop and resumes the title poll. Otherwise, or when reading the service throws, it
		// shows the app name with the like buttons hidden.
		PlayerService servObj = PlayerService.getServiceObject();
		try {
			if (servObj.getExoPlayer() != null) {
				progressBar.setVisibility(View.GONE);
				exoPlayer = servObj.getExoPlayer();
				currentStream = PlayerService.getStream();
				startRepeatingTask(); //Ellenörizzük, hogy a stream metadata változott-e
				btn_stop.setVisibility(View.VISIBLE);
			} else {
				updateSongTitle(false);
			}
		} catch (Exception e) {
			updateSongTitle(false);
		}

		// The slider starts blank. The first fade-out to finish swaps in whatever sliderImage
		// holds.
		sliderImage = null;
		im_slider.setImageBitmap(null);

		// Each long-click handler returns true, which consumes the event so a normal click does
		// not also fire.
		tv_songtitle.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onSongtitLongClick(v);
				return true;
			}
		});
		btn_like.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onLikeLongClick(v);
				return true;
			}
		});
		btn_dislike.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onDislikeLongClick(v);
				return true;
			}
		});
	}

	/**
	 * When the permission is missing, the rationale branch and the other branch both show the same
	 * explanatory dialog. When it is already granted, pushAsked is recorded so init does not check
	 * again.
	 */
	private void checkPushPermissions() {
		Log.i("mixradio", "checkPushPermissions()");
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
				Log.i("mixradio", "checkPushPermissions() pushPermPopUp()");
				pushPermPopUp();
			} else {
				Log.i("mixradio", "checkPushPermissions() else");
				pushPermPopUp();
			}
		} else {
			Log.i("mixradio", "checkPushPermissions() GRANTED");
			prefs.edit().putBoolean("pushAsked", true).apply();
			Log.i("mixradio", "pushAsked true");
		}
	}

	/**
	 * The positive button opens the system permission prompt, whose answer arrives in
	 * onRequestPermissionsResult. The skip button records pushAsked at once.
	 */
	private void pushPermPopUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Értesítések");
		builder.setMessage("Szükség van az engedélyedre, hogy PUSH üzenetet küldhessünk neked.");
		builder.setPositiveButton("Rendben", (dialog, which) -> {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_PUSH);
		});
		builder.setNegativeButton(getString(R.string.pop_btn_kihagy), (dialog, which) -> {
			prefs.edit().putBoolean("pushAsked", true).apply();
			Log.i("mixradio", "pushAsked true");
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Granted or refused, pushAsked is set, so init stops offering the prompt. Dismissing the
		// explanatory dialog without pressing a button leaves pushAsked unset, so it can be
		// offered again later.
		if (requestCode == MY_PERMISSIONS_REQUEST_PUSH) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i("mixradio", "onRequestPermissionsResult() push GRANTED");
				prefs.edit().putBoolean("pushAsked", true).apply();
				Log.i("mixradio", "pushAsked true");
			} else {
				Log.i("mixradio", "onRequestPermissionsResult() push NOT GRANTED");
				prefs.edit().putBoolean("pushAsked", true).apply();
				Log.i("mixradio", "pushAsked true");
			}
		}
	}

	/**
	 * Runs when the load counter reaches zero. The fetched settings count as usable only if
	 * beallitasok, popup and tiltas are non-null and android_ver is not negative. Otherwise the
	 * final else branch falls back to a stored ban text or a retry dialog.
	 */
	private void init() {
		if (beallitasok != null && beallitasok.popup != null && beallitasok.android_ver >= 0 && beallitasok.tiltas != null) {
			// A non-empty tiltas is stored with commit and then shown in a dialog that cannot be
			// cancelled. Streams are not loaded on this path. The fallback branch reads the stored
			// text back, so the ban also holds when the server cannot be reached.
			if (beallitasok.tiltas.length() > 0) {
				prefs.edit().putString("tiltas", beallitasok.tiltas).commit();
				showPopUpBanned(null, beallitasok.tiltas);
			} else {
				// Clearing the stored text means a later start that cannot reach the server shows
				// the retry dialog instead of the ban.
				prefs.edit().putString("tiltas", "").apply();
				// -1 marks a version code that could not be read, and in that case the update
				// prompt is skipped.
				int versionCode = -1;
				try {
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (versionCode != -1) {
					// Example: an installed versionCode of 41 against an android_ver of 42 shows
					// the update prompt. A versionCode of 42 or 43 shows nothing.
					if (versionCode < beallitasok.android_ver) {
						MarketPopup(getString(R.string.pop_tit_ujverzio), getString(R.string.pop_msg_ujverzio));
					}
				}
				if (beallitasok.popup.length() > 0) {
					Activities.showPopUp(getString(R.string.app_name), beallitasok.popup, this);
				}
				// The slider delay is taken from the settings before the slider is started just
				// below, so every later tick uses the fetched value.
				flyer_ido = beallitasok.flyer_ido;
				if (beallitasok.zenekeres > 0) {
					btn_zenekeres.setVisibility(View.VISIBLE);
				} else {
					btn_zenekeres.setVisibility(View.INVISIBLE);
				}
				// Every init restarts the slider with the freshly loaded list. startSliderTask
				// first removes any tick still pending from the previous round.
				if (flyers != null) {
					if (flyers.size() > 0) {
						startSliderTask();
					}
				}
				// The push prompt is considered only on the first init in the process, only on
				// Android 13 (TIRAMISU) and later, and only while pushAsked is false.
				if ( ! ((App)getApplication()).getTasksDoneAfterOpen()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							Boolean pushAsked = prefs.getBoolean("pushAsked", false);
							if ( ! pushAsked) {
								checkPushPermissions();
							}
						}
					}
				}
				((App)getApplication()).setTasksDoneAfterOpen(true);
				//load streams
				try { new contentLoaderTaskWithStreams().execute(); } catch (Exception e) { e.printStackTrace(); }
			}
		} else {
			// Settings missing or incomplete. A stored ban text still applies here. Otherwise the
			// retry dialog restarts both loads, and skipping it leaves the screen without streams.
			String tiltas = prefs.getString("tiltas", "");
			if (tiltas.length() > 0) {
				showPopUpBanned(null, tiltas);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.pop_tit_nincskapcsolat));
				builder.setMessage("Nem sikerült kapcsolódni a központi szerverhez!");
				builder.setPositiveButton(getString(R.string.pop_btn_ujra), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The counter must be reset before the tasks start, because each of them
						// decrements it when it finishes.
						letoltendoAnyagDarab = 2; //Beallitasok + Flyers
						try { new getBeallitasokFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
						try { new getFlyersFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
					}
				});
				builder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//another button was pressed
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	/**
	 * Buttons are filled from the right. One stream uses btn_stream_3, two streams use
	 * btn_stream_2 and btn_stream_3, and three use all of them. The button tag carries the Streams
	 * object that onPlayStreamClick reads. A longer list matches no branch, so the buttons keep
	 * their state.
	 */
	private void initStreamButtons() {
		if (streams != null && streams.size() >= 1) {
			if (streams.size() == 1) {
				btn_stream_1.setVisibility(View.GONE);
				btn_stream_2.setVisibility(View.GONE);
				Streams stream1  = streams.get(0);
				btn_stream_3.setText(stream1.stream_nev_hu);
				btn_stream_3.setTag(stream1);
				btn_stream_3.setVisibility(View.VISIBLE);
			} else if (streams.size() == 2) {
				btn_stream_1.setVisibility(View.GONE);
				Streams stream1  = streams.get(0);
				Streams stream2  = streams.get(1);
				btn_stream_2.setText(stream1.stream_nev_hu);
				btn_stream_3.setText(stream2.stream_nev_hu);
				btn_stream_2.setTag(stream1);
				btn_stream_3.setTag(stream2);
				btn_stream_2.setVisibility(View.VISIBLE);
				btn_stream_3.setVisibility(View.VISIBLE);
			} else if (streams.size() == 3) {
				Streams stream1 = streams.get(0);
				Streams stream2 = streams.get(1);
				Streams stream3 = streams.get(2);
				btn_stream_1.setText(stream1.stream_nev_hu);
				btn_stream_2.setText(stream2.stream_nev_hu);
				btn_stream_3.setText(stream3.stream_nev_hu);
				btn_stream_1.setTag(stream1);
				btn_stream_2.setTag(stream2);
				btn_stream_3.setTag(stream3);
				btn_stream_1.setVisibility(View.VISIBLE);
				btn_stream_2.setVisibility(View.VISIBLE);
				btn_stream_3.setVisibility(View.VISIBLE);
			}
		} else {
			btn_stream_1.setVisibility(View.GONE);
			btn_stream_2.setVisibility(View.GONE);
			btn_stream_3.setVisibility(View.GONE);
		}
		// The stop button is shown whenever a stream is current, including after the stream list
		// reloads during playback.
		if (currentStream != null) {
			btn_stop.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Decodes the liked and disliked lists from prefs and picks each button's drawable by whether
	 * songtitle is in that list. Gson returns null for the empty default, which counts as an empty
	 * list. The callers run it only after zl.current has matched songtitle.
	 */
	private void initLikeButtons() {
		Log.i("mixradio", "initLikeButtons()");
		boolean isLiked = false;
		String json = prefs.getString("liked", "");
		Gson gson = new Gson();
		ArrayList<String> likedArr = gson.fromJson(json, ArrayList.class);
		if (likedArr != null) {
			for (String l : likedArr) {
				if (songtitle.equals(l)) {
					isLiked = true;
					break;
				}
			}
		}
		boolean isDisliked = false;
		ArrayList<String> dislikedArr = new ArrayList<String>();
		json = prefs.getString("disliked", "");
		gson = new Gson();
		dislikedArr = gson.fromJson(json, ArrayList.class);
		if (dislikedArr != null) {
			for (String l : dislikedArr) {
				if (songtitle.equals(l)) {
					isDisliked = true;
					break;
				}
			}
		}
		if (isLiked) {
			btn_like.setBackgroundResource(R.drawable.like_on_wht);
		} else {
			btn_like.setBackgroundResource(R.drawable.like_off_wht);
		}
		if (isDisliked) {
			btn_dislike.setBackgroundResource(R.drawable.dislike_on_wht);
		} else {
			btn_dislike.setBackgroundResource(R.drawable.dislike_off_wht);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the last title makes the next poll treat its title as new, so the like counts
		// are fetched again.
		lastSongtitle = "";
		Log.i("mixradio", "onResume");
		// After the first open, every resume reloads the settings and flyers. The last of the two
		// to finish re-runs init, which also reloads the streams.
		if (((App)getApplication()).getTasksDoneAfterOpen()) {
			//elindítjuk a legfrissebb adatletöltést
			letoltendoAnyagDarab = 2; //Beallitasok + Flyers
			try { new getBeallitasokFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
			try { new getFlyersFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("mixradio", "Activity destroyed");
		// Removes both handler chains so nothing is posted to a destroyed screen. Playback in
		// PlayerService is not stopped here.
		stopRepeatingTask();
		stopSliderTask();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			unRegisterPhoneStateListener();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public static String getSongTitle() {
        return songtitle;
    }

	/**
	 * With fetch true, one title task runs at a time: isUpdatingSongTitle blocks new ones until
	 * the task clears it, and nothing happens without a current stream. With fetch false, the
	 * display is reset to the app name and the like buttons are hidden.
	 */
	private void updateSongTitle(boolean fetch) {
		Log.i("mixradio", "updateSongTitle()");
		if (fetch) {
			if (currentStream != null) {
				if ( ! isUpdatingSongTitle) {
					isUpdatingSongTitle = true;
					try { new contentLoaderTaskWithSongTitle().execute(); } catch (Exception e) { e.printStackTrace(); }
				}
			}
		} else {
			lastSongtitle = "";
			tv_songtitle.setText(getString(R.string.app_name));
			btn_like.setVisibility(View.GONE);
			btn_dislike.setVisibility(View.GONE);
		}
	}

	/**
	 * This listener drives the slider loop. After the fade-out it shows sliderImage (null blanks
	 * the view), fades it in over one second and posts the next tick after flyer_ido seconds. With
	 * flyer_ido 3, the next tick fires 3000 ms after the fade-in began, so the new image has been
	 * fully visible for two of those seconds.
	 */
	private Animation.AnimationListener fadeOutAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			im_slider.setImageBitmap(sliderImage);

			Animation fadeIn = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade);
			fadeIn.setAnimationListener(fadeInAnimationListener);
			fadeIn.setDuration(1000);
			im_slider.startAnimation(fadeIn);

			//slider újrahívása
			mSliderHandler.postDelayed(sliderTimer, flyer_ido * 1000);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * The end of the fade-in clears the loading flag, so the next download can start only once the
	 * current image is fully shown.
	 */
	private Animation.AnimationListener fadeInAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			isSliderLoading = false;
		}
	};

	//slider:
	private Bitmap sliderImage;

	/**
	 * Fetches and decodes one flyer image off the UI thread. If the fetch throws, hiba is set, and
	 * onPostExecute stops the slider and refetches only the flyer list. A response that does not
	 * decode gives a null bitmap without hiba, and the slider then fades to blank.
	 */
	private class DownloadSliderTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		boolean hiba = false;

		public DownloadSliderTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				// Cleared on the worker thread so that a failed fetch does not block later
				// downloads.
				isSliderLoading = false;
				Log.e("Error", e.getMessage());
				e.printStackTrace();
				hiba = true;
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {

			//Ha hiba volt akkor megállítjuk a slider-t
			if (hiba) {

				//letöltjük az új flyereket
				RadioActivity.this.stopSliderTask();
				// Only flyers are refetched, so the counter is set to 1. That task's completion
				// then runs init alone, using the settings already held.
				letoltendoAnyagDarab = 1; //Flyers
				try { new getFlyersFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
			} else {
				RadioActivity.this.sliderImage = result;
				Animation fadeOut = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade_out);
				fadeOut.setAnimationListener(fadeOutAnimationListener);
				fadeOut.setDuration(1000);

				bmImage.startAnimation(fadeOut);
			}
		}
	}

	/**
	 * Runs updateSongTitle(true) immediately and reposts itself every 5 seconds. The repost sits
	 * in finally, so the chain survives an exception thrown while starting a fetch. Only
	 * stopRepeatingTask ends the chain.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			try {
				updateSongTitle(true);
			} finally {
				// 5 mp múlva újra lefut
				mHandler.postDelayed(mStatusChecker, 5000L);
			}
		}
	};

	/**
	 * One slider tick, posted only by the fade-out listener and run directly by startSliderTask.
	 */
	Runnable sliderTimer = new Runnable() {
		@Override
		public void run() {
			showSlider();
		}
	};

	/**
	 * Picks the next flyer round robin. Example with three flyers and flyerIdShowing at 3: the
	 * index wraps to 0, flyers[0] is used and the index becomes 1. An address that is empty or
	 * does not start with http fades the slider to blank without any download.
	 */
	private void showSlider() {
		int flyersTotal = flyers != null ? flyers.size() : 0;
		if (flyers != null && flyersTotal >= 1) {
			if (flyerIdShowing >= flyersTotal) {
				flyerIdShowing = 0;
			}
			String lastSliderImageTMP = flyers.get(flyerIdShowing);
			flyerIdShowing++;
			if ( ! lastSliderImageURL.equals(lastSliderImageTMP)) { //csak, ha új a kép
				lastSliderImageURL = lastSliderImageTMP;

				if (lastSliderImageTMP.equals("") || ! lastSliderImageTMP.startsWith("http")) {
					//Ürítjük a képet, ha nem érvényes a cím
					sliderImage = null;
					Animation fadeOut = AnimationUtils.loadAnimation(RadioActivity.this, R.anim.fade_out);
					fadeOut.setAnimationListener(fadeOutAnimationListener);
					fadeOut.setDuration(1000);
					im_slider.startAnimation(fadeOut);
				} else {
					// While a download is in flight, a new valid address starts no second download
					// and schedules no tick. The running download's own fade-out continues the
					// loop.
					if ( ! isSliderLoading) {
						isSliderLoading = true;
						new DownloadSliderTask(im_slider).execute(lastSliderImageTMP);
					}
				}
			}
		}
	}

	/**
	 * Clears the in-flight flag first, so a title task left over from an earlier stream cannot
	 * block the first fetch. It then runs the first tick synchronously. Unlike startSliderTask, it
	 * does not remove a pending tick.
	 */
	void startRepeatingTask() {
		Log.i("mixradio", "startRepeatingTask()");
		isUpdatingSongTitle = false;
		mStatusChecker.run();
	}

	void stopRepeatingTask() {
		Log.i("mixradio", "stopRepeatingTask()");
		mHandler.removeCallbacks(mStatusChecker);
	}

	void startSliderTask() {
		// A tick still queued from the last start would run a second chain beside this one.
		stopSliderTask();
		sliderTimer.run();
	}

	void stopSliderTask() {
		mSliderHandler.removeCallbacks(sliderTimer);
	}

	/**
	 * Toggles songtitle in the liked list, saves the list and sends like or unlike. A title that
	 * was also disliked is removed from that list and sent as undislike, which keeps the two lists
	 * disjoint. Example: a title only in disliked ends up only in liked, and two tasks send like
	 * and undislike. Each task replaces zl when it finishes.
	 */
	public void onLikeClick(View view) { //like gombra kattintottak
		boolean isLiked = false;
		ArrayList<String> likedArr = new ArrayList<String>();
		String json = prefs.getString("liked", "");
		Gson gson = new Gson();
		likedArr = gson.fromJson(json, ArrayList.class);
		if (likedArr != null) {
			for (String l : likedArr) {
				if (songtitle.equals(l)) {
					isLiked = true;
					break;
				}
			}
		} else {
			likedArr = new ArrayList<String>();
		}
		boolean isDisliked = false;
		ArrayList<String> dislikedArr = new ArrayList<String>();
		json = prefs.getString("disliked", "");
		gson = new Gson();
		dislikedArr = gson.fromJson(json, ArrayList.class);
		if (dislikedArr != null) {
			for (String l : dislikedArr) {
				if (songtitle.equals(l)) {
					isDisliked = true;
					break;
				}
			}
		} else {
			dislikedArr = new ArrayList<String>();
		}
		if ( ! isLiked) {
			likedArr.add(songtitle);
			prefs.edit().putString("liked", gson.toJson(likedArr)).commit();
			//Kedvelés küldése a szerverre:
			try { new taskWithSetZeneLike().execute("like"); } catch (Exception e) { e.printStackTrace(); }
		} else {
			likedArr.remove(songtitle);
			prefs.edit().putString("liked", gson.toJson(likedArr)).commit();
			//Kedvelés visszavonása a szerveren:
			try { new taskWithSetZeneLike().execute("unlike"); } catch (Exception e) { e.printStackTrace(); }
		}
		//Ha hozzáadtuk a like-listához, már nem lehet rajta dislike
		if (isDisliked) {
			dislikedArr.remove(songtitle);
			prefs.edit().putString("disliked", gson.toJson(dislikedArr)).commit();
			//Nemkedvelés visszavonása a szerveren:
			try { new taskWithSetZeneLike().execute("undislike"); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Mirror of onLikeClick with the two lists swapped. Example: a liked title ends up only in the
	 * disliked list, and two tasks send dislike and unlike.
	 */
	public void onDislikeClick(View view) { //dislike gombra kattintottak
		boolean isLiked = false;
		ArrayList<String> likedArr = new ArrayList<String>();
		String json = prefs.getString("liked", "");
		Gson gson = new Gson();
		likedArr = gson.fromJson(json, ArrayList.class);
		if (likedArr != null) {
			for (String l : likedArr) {
				if (songtitle.equals(l)) {
					isLiked = true;
					break;
				}
			}
		} else {
			likedArr = new ArrayList<String>();
		}
		boolean isDisliked = false;
		ArrayList<String> dislikedArr = new ArrayList<String>();
		json = prefs.getString("disliked", "");
		gson = new Gson();
		dislikedArr = gson.fromJson(json, ArrayList.class);
		if (dislikedArr != null) {
			for (String l : dislikedArr) {
				if (songtitle.equals(l)) {
					isDisliked = true;
					break;
				}
			}
		} else {
			dislikedArr = new ArrayList<String>();
		}
		if ( ! isDisliked) {
			dislikedArr.add(songtitle);
			prefs.edit().putString("disliked", gson.toJson(dislikedArr)).commit();
			//Nemkedvelés küldése a szerverre:
			try { new taskWithSetZeneLike().execute("dislike"); } catch (Exception e) { e.printStackTrace(); }
		} else {
			dislikedArr.remove(songtitle);
			prefs.edit().putString("disliked", gson.toJson(dislikedArr)).commit();
			//Nemkedvelés visszavonása a szerveren:
			try { new taskWithSetZeneLike().execute("undislike"); } catch (Exception e) { e.printStackTrace(); }
		}
		//Ha hozzáadtuk a dislike-listához, már nem lehet rajta like
		if (isLiked) {
			likedArr.remove(songtitle);
			prefs.edit().putString("liked", gson.toJson(likedArr)).commit();
			//Kedvelés visszavonása a szerveren:
			try { new taskWithSetZeneLike().execute("unlike"); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Copies the liked titles to the clipboard, one per line under a header stamped with the
	 * current minute. An empty or missing list shows a hint dialog instead.
	 */
	public void onLikeLongClick(View view) {
		ArrayList<String> likedArr = new ArrayList<String>();
		String json = prefs.getString("liked", "");
		Gson gson = new Gson();
		likedArr = gson.fromJson(json, ArrayList.class);
		String msg = null;
		if (likedArr != null && likedArr.size() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd. HH:mm", Locale.ENGLISH);
			String dateStr = sdf.format(new Date(System.currentTimeMillis()));
			msg = "MixRadio kedvelt zenék - " + dateStr + "\n" + Tools.implode("\n", likedArr);
		}
		if (msg != null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", msg);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(this, "Kedvelt zenék listája másolva a vágólapra.", Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage("Kedvelt zenék listája másolható vágólapra a \"Like\" gombot hosszan nyomva.\nJelenleg a lista üres.");
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Se újra/ok/stb...
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Same as onLikeLongClick, but for the disliked list.
	 */
	public void onDislikeLongClick(View view) {
		ArrayList<String> dislikedArr = new ArrayList<String>();
		String json = prefs.getString("disliked", "");
		Gson gson = new Gson();
		dislikedArr = gson.fromJson(json, ArrayList.class);
		String msg = null;
		if (dislikedArr != null && dislikedArr.size() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd. HH:mm", Locale.ENGLISH);
			String dateStr = sdf.format(new Date(System.currentTimeMillis()));
			msg = "MixRadio nem kedvelt zenék - " + dateStr + "\n" + Tools.implode("\n", dislikedArr);
		}
		if (msg != null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", msg);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(this, "Nem kedvelt zenék listája másolva a vágólapra.", Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage("Nem kedvelt zenék listája másolható vágólapra a \"Dislike\" gombot hosszan nyomva.\nJelenleg a lista üres.");
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Se újra/ok/stb...
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Shows the counts held in zl in a dialog titled with the current song, leaving out any count
	 * of zero or less. Example: likes 5 and dislikes 0 give a single line. When both counts are
	 * zero or less, no dialog appears.
	 */
	public void onSongtitLongClick(View view) {
		if (zl != null) {
			Log.i("mixradio", "zl.likes: '" + zl.likes + "'");
			Log.i("mixradio", "zl.dislikes: '" + zl.dislikes + "'");
		}
		if (zl != null) {
			if (lastSongtitle != "") {
				if (zl.likes > 0 || zl.dislikes > 0) {
					ArrayList<String> arr = new ArrayList<String>();
					if (zl.likes > 0) arr.add("Kedvelések: " + zl.likes);
					if (zl.dislikes > 0) arr.add("Nemkedvelések: " + zl.dislikes);
					String msg = Tools.implode("\n", arr);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(songtitle);
					builder.setMessage(msg);
					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Se újra/ok/stb...
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
	}

	/**
	 * Resume path after a ringing stop, called with a null view by the call listener. It restarts
	 * lastPlayedStream only when the service has no player. Without a saved stream, nothing
	 * happens.
	 */
	public void onPlayClick(View view) { //play gombra kattintottak
		Log.i("mixradio", "onPlayClick()");
		try {
			PlayerService servObj = PlayerService.getServiceObject();
			exoPlayer = servObj.getExoPlayer();
		} catch (Exception e) { e.printStackTrace(); }
		if (exoPlayer == null) {
			if (lastPlayedStream != null) {
				currentStream = lastPlayedStream;
				start(); //it will play the saved stream after a phone call (stopByPhoneCall)
			}
		}
	}

	/**
	 * Always stops first, which clears currentStream, the title poll and the player reference. The
	 * stream then comes from the tag set by initStreamButtons and is stored in PlayerService
	 * before start() launches the service.
	 */
	public void onPlayStreamClick(View view) { //streamXclick
		Log.i("mixradio", "onPlayStreamClick()");
		stop(); //először leállítjuk a buffereket és a PlayerService-t
		if (exoPlayer == null) {
			currentStream = ((Streams) view.getTag());
			Log.i("mixradio", "onPlayStreamClick() currentStream.url: " + currentStream.url);
			try {
				PlayerService.getServiceObject();
				PlayerService.setStream(currentStream);
			} catch (Exception e) { e.printStackTrace(); }
			start(); //ezzel indítjuk el a kiválasztott stream-et mint currentStream
		}
	}

	public void onStopClick(View view) {
		Log.i("mixradio", "onStopClick()");
		stop();
	}

	/**
	 * Starts PlayerService in the foreground, shows the stop button, registers the call listener
	 * below Android S and starts the title poll. When currentStream is null, only a short toast
	 * appears.
	 */
	public void start() {
		if (currentStream != null) {
			Log.i("mixradio", "radioplayer indítás");
			Log.i("mixradio", "start() currentStream.url: " + currentStream.url);
			Intent intent = new Intent(this, PlayerService.class);
			ContextCompat.startForegroundService(this, intent);
			PlayerService servObj = PlayerService.getServiceObject();
			try {
				exoPlayer = servObj.getExoPlayer();
			} catch (Exception e) {}
			btn_stop.setVisibility(View.VISIBLE);
			lastSongtitle = "";
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				registerPhoneStateListener();
			}
			startRepeatingTask();
		} else {
			Toast.makeText(this, "A stream nem elérhető...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unregisters the call listener unless ringing caused this stop, because the listener must
	 * survive to catch the idle state. Stops the player and service when a player exists. In every
	 * case it then clears the stream, the poll and the title display.
	 */
	public void stop() {
		Log.i("mixradio", "stop()");
		if (!stopByPhoneCall) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				unRegisterPhoneStateListener();
			}
		}
		try {
			PlayerService servObj = PlayerService.getServiceObject();
			exoPlayer = servObj.getExoPlayer();
		} catch (Exception e) {}
		if (exoPlayer != null) {
			//stop the soundplayer
			exoPlayer.stop();
			Log.i("mixradio", "radioplayer stop() exoPlayer != null");
			try {
				Intent intent = new Intent(this, PlayerService.class);
				stopService(intent);
			} catch (Exception e) {}
		}
		exoPlayer = null;
		currentStream = null;
		stopRepeatingTask();
		updateSongTitle(false);
		lastSongtitle = "";
		btn_stop.setVisibility(View.GONE);
	}

	/**
	 * A tap on the tab already shown is ignored, and a null view always navigates.
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the target screen, clearing the
	 * screens above it.
	 */
	public void onHirekClick(View view) {
		if (view == null || currentViewId != view.getId()) {
			Intent intent = new Intent(this, HirekActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			setResult(RESULT_CLOSE);
		}
	}

	public void onZenekeresClick(View view) {
		if (view == null || currentViewId != view.getId()) {
			Intent intent = new Intent(this, ZenekeresActivity.class);
			// Reads zenekeres from the last settings loaded by init(); 0 when none loaded.
			intent.putExtra("zenekeres", beallitasok != null ? beallitasok.zenekeres : 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			setResult(RESULT_CLOSE);
		}
	}

	public void onKedveltClick(View view) {
		if (view == null || currentViewId != view.getId()) {
			Intent intent = new Intent(this, KedveltActivity.class);
			intent.putExtra("zenekeres", beallitasok != null ? beallitasok.zenekeres : 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			setResult(RESULT_CLOSE);
		}
	}

	/**
	 * Subscribes the listener built in onCreate to call-state changes. It is called from start()
	 * only below Android S.
	 */
	public void registerPhoneStateListener() {
		Log.i("mixradio", "registerPhoneStateListener()");
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			Log.i("mixradio", "mgr.listen(LISTEN_CALL_STATE)");
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * LISTEN_NONE detaches the same listener object without replacing it, so a later
	 * registerPhoneStateListener can reuse it.
	 */
	public void unRegisterPhoneStateListener() {
		Log.i("mixradio", "unRegisterPhoneStateListener");
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			Log.i("mixradio", "mgr.listen(LISTEN_NONE)");
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * The OK button opens this package's market page and then terminates the app. The skip button
	 * just closes the dialog.
	 */
	private void MarketPopup(String tit, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(tit);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Uri marketUri = Uri.parse("market://details?id=org.renralor.android.mixradio");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				startActivity(marketIntent);
				App.terminate();
			}
		});
		builder.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//another button was pressed
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The dialog cannot be cancelled, and its only button terminates the app, so the ban text
	 * cannot be dismissed any other way.
	 */
	private void showPopUpBanned(String tit, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(tit);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.pop_btn_banned_pos), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				App.terminate();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	///////////////
	// ASYNCTASK //
	///////////////

	private class contentLoaderTaskWithStreams extends AsyncTask<Object, Object, Object> {
		/**
		 * The worker stores the fetched list here, and onPostExecute copies it into streams. On
		 * failure it stays null, which hides every stream button.
		 */
		private List<Streams> results = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object...objects) {
			try {
				results = remoteServices.syncStreams();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			streams = results;
			progressBar.setVisibility(View.GONE);
			if (results == null || results.isEmpty()) {
				btn_stream_1.setVisibility(View.GONE);
				btn_stream_2.setVisibility(View.GONE);
				btn_stream_3.setVisibility(View.GONE);
			} else {
				initStreamButtons();
			}
		}
	}

	/**
	 * The worker reads currentStream.songtitle and fetches the title text. Any exception,
	 * including a currentStream cleared by stop() meanwhile, leaves an empty title, which is shown
	 * as a connection error.
	 */
	private class contentLoaderTaskWithSongTitle extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object...objects) {
			try {
				songtitle = remoteServices.getSongTitle(currentStream.songtitle);
			} catch (Exception exception) {
				songtitle = "";
				exception.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			isUpdatingSongTitle = false;
			// An empty title hides the like buttons. A changed title also hides them until the
			// like-count task decides whether they return.
			if (songtitle == null || songtitle.length() < 1) {
				tv_songtitle.setText("Kapcsolódási hiba");
				btn_like.setVisibility(View.GONE);
				btn_dislike.setVisibility(View.GONE);
			} else {
				tv_songtitle.setText(songtitle);
				if ( ! lastSongtitle.equals(songtitle)) { //ha változott a dal neve
					Log.i("mixradio", "!lastSongtitle.equals(songtitle)");
					lastSongtitle = songtitle;
					//update the zenelike info
					btn_like.setVisibility(View.GONE);
					btn_dislike.setVisibility(View.GONE);
					try { new contentLoaderTaskWithGetZenelike().execute(); } catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
	}

	/**
	 * Sends one of like, unlike, dislike or undislike for the current stream's id, chosen by the
	 * string passed to execute. The buttons reappear only when the server's current title equals
	 * songtitle and both counts are zero or more.
	 */
	private class taskWithSetZeneLike extends AsyncTask<String, Object, Object> {
		private String tipus = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// zl is replaced before the call, so onPostExecute always has an object to read even
			// when the remote call throws.
			zl = new Zenelike();
		}

		@Override
		protected Object doInBackground(String ...params) {
			try {
				int stream_id = currentStream.id;
				tipus = params[0];
				if (tipus.equals("like")) {
					zl = remoteServices.setZeneLike(stream_id);
				}
				if (tipus.equals("unlike")) {
					zl = remoteServices.setZeneUnLike(stream_id);
				}
				if (tipus.equals("dislike")) {
					zl = remoteServices.setZeneDislike(stream_id);
				}
				if (tipus.equals("undislike")) {
					zl = remoteServices.setZeneUnDislike(stream_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return zl;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (songtitle.equals(zl.current)) {
				if (zl.likes > -1 && zl.dislikes > -1) {
					if (tipus.equals("like")) {
						Log.i("mixradio", "Kedvelve: " + zl.likes);
					}
					if (tipus.equals("unlike")) {
						Log.i("mixradio", "Mégsem kedvelve: " + zl.likes);
					}
					if (tipus.equals("dislike")) {
						Log.i("mixradio", "Nem kedvelve: " + zl.dislikes);
					}
					if (tipus.equals("undislike")) {
						Log.i("mixradio", "Mégsem nemkedvelve: " + zl.dislikes);
					}
					initLikeButtons();
					btn_like.setVisibility(View.VISIBLE);
					btn_dislike.setVisibility(View.VISIBLE);
				} else {
					btn_like.setVisibility(View.GONE);
					btn_dislike.setVisibility(View.GONE);
				}
			} else {
				btn_like.setVisibility(View.GONE);
				btn_dislike.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches the like counts after a title change and applies the same visibility rule as
	 * taskWithSetZeneLike, without sending any vote.
	 */
	private class contentLoaderTaskWithGetZenelike extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			zl = new Zenelike();
		}

		@Override
		protected Object doInBackground(Object...objects) {
			Log.i("mixradio", "contentLoaderTaskWithGetZenelike()");
			try {
				int stream_id = currentStream.id;
				zl = remoteServices.getZenelike(stream_id);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return zl;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (songtitle.equals(zl.current)) {
				if (zl.likes > -1 && zl.dislikes > -1) {
					initLikeButtons();
					btn_like.setVisibility(View.VISIBLE);
					btn_dislike.setVisibility(View.VISIBLE);
				} else {
					btn_like.setVisibility(View.GONE);
					btn_dislike.setVisibility(View.GONE);
				}
			} else {
				btn_like.setVisibility(View.GONE);
				btn_dislike.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A loader task that loads data in background
	 */
	private class getBeallitasokFromURLTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Requests exactly the setting keys that init reads. onPostExecute stores the result even
		 * when it is null, which sends init down its fallback branch.
		 */
		private Beallitas results = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected Beallitas doInBackground(Object... objects) {
			try {
				results = remoteServices.syncBeallitasok("popup,android_ver,tiltas,flyer_ido,zenekeres");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Stored before the counter check, so init sees these settings whether this task or
			// the flyer task finishes last.
			beallitasok = results;
			letoltendoAnyagDarab--;
			if (letoltendoAnyagDarab == 0) {
				init();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A loader task that loads data in background
	 */
	private class getFlyersFromURLTask extends AsyncTask<Object, Object, Object> {
	  /**
	   * The worker stores the fetched flyer list here. onPostExecute then copies it into flyers,
	   * replacing the previous list even with null.
	   */
	  private List<String> results = null;
	  @Override
		  protected void onPreExecute() {
		super.onPreExecute();
		progressBar.setVisibility(View.VISIBLE);
	}
	  @Override
	  protected Object doInBackground(Object... objects) {
		  try {
			  results = remoteServices.syncFlyers();
		  } catch (Exception exception) {
			  exception.printStackTrace();
		  }
		  return null;
	  }
	  @Override
	  protected void onPostExecute(Object result) {
		  super.onPostExecute(result);
		  // Stored before the counter check, so init and the slider use this list whichever of the
		  // two loads finishes last.
		  flyers = results;
		  letoltendoAnyagDarab--;
		  if (letoltendoAnyagDarab == 0) {
			  init();
			  progressBar.setVisibility(View.GONE);
		  }
	  }
	}

}
