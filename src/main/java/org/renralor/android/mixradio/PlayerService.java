/*
 * Plays one live audio stream in a foreground service with ExoPlayer and shows it in a media
 * notification and a media session. The stream is handed over through the static setStream before
 * the service is started; onStartCommand then loads its url and starts playback. onCreate builds
 * the player and wires the notification manager and session connector to it; the notification
 * listener makes the service foreground when the notification is posted and stops it when the
 * notification is cancelled. The static self reference is set in onStartCommand, so
 * getServiceObject returns null until a start command with a stream has run, and call-based
 * pausing works only after registerPhoneStateListener.
 */
package org.renralor.android.mixradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import org.renralor.android.mixradio.activities.RadioActivity;
import org.renralor.android.mixradio.entities.Streams;

public class PlayerService extends Service {
	/**
	 * Created in onCreate and set to null in onDestroy after release.
	 */
	private SimpleExoPlayer exoPlayer;
	/**
	 * Set at the end of each onStartCommand that finds a stream.
	 */
	private static PlayerService self = null;
	/**
	 * Static so it can be set before the service exists. It is null in a process that the system
	 * started again for the sticky service; onStartCommand then stops the service.
	 */
	private static Streams currentExoStream;
	private PlayerNotificationManager playerNotificationManager;
	/**
	 * Pauses the player while a call rings or is taken, and plays on when it ends.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (exoPlayer != null) {
				// Any state other than idle, such as ringing or off-hook, pauses; returning to
				// idle sets play-when-ready again.
				exoPlayer.setPlayWhenReady(state == TelephonyManager.CALL_STATE_IDLE);
			}
		}
	};
	/**
	 * Made active in onCreate and released first in onDestroy.
	 */
	private MediaSessionCompat mediaSession;
	private MediaSessionConnector mediaSessionConnector;
	
	/**
	 * Null until onStartCommand has run with a stream set.
	 */
	public static PlayerService getServiceObject() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("mixradio", "radioplayer PlayerService onCreate");
        // Each service instance builds its own player.
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayer.addListener(new PlayerEventListener());

        // The notification id and the channel id are repeated in startMyOwnForeground. Both
        // startForeground calls then refer to the same notification and channel.
        PlayerNotificationManager.Builder pnmBuilder = new PlayerNotificationManager.Builder(this, RadioActivity.NOTIFICATION_ID, "mixradio_channel_id");

        // Kept so the anonymous adapter can build its intent with the service as context.
        PlayerService context = this;
        PlayerNotificationManager.MediaDescriptionAdapter descriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public String getCurrentContentTitle(Player player) {
                // Read from RadioActivity's static song title whenever the notification manager
                // asks for it.
                return RadioActivity.getSongTitle();
            }

            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                Intent intent = new Intent(context, RadioActivity.class);
                // Tapping the notification opens RadioActivity; request code 0 is used.
                return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            }

            @Override
            public String getCurrentContentText(Player player) {
                // Reads the static stream, so setStream must have been called before the
                // notification is built.
                return currentExoStream.stream_nev_hu;
            }

            @Override
            public String getCurrentSubText(Player player) {
                return null;
            }

            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                // No large icon is supplied, so the callback is never used.
                return null;
            }
        };
        pnmBuilder.setMediaDescriptionAdapter(descriptionAdapter);

        pnmBuilder.setSmallIconResourceId(R.mipmap.ic_stat_ic_notification);
        pnmBuilder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {

            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                Log.i("mixradio", "radioplayer PlayerService startForeground");
                try {
                    // On Android O and later a channel is created and a minimal notification
                    // posted first, then the player's notification takes its place under the same
                    // id; older versions use the player's notification directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startMyOwnForeground();
                        startForeground(notificationId, notification);
                    } else {
                        startForeground(notificationId, notification);
                    }
                } catch (Exception e) {
                    // Failures from startForeground are printed and otherwise ignored.
                    e.printStackTrace();
                }

                Log.i("mixradio", "PlayerNotificationManager - onNotificationPosted");
                Log.i("mixradio", "PlayerNotificationManager - onNotificationPosted - notificationId: " + notificationId);
                Log.i("mixradio", "PlayerNotificationManager - onNotificationPosted - notification: " + notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Cancelling the notification, by the user or the manager, stops the service; with
                // no binding this leads to onDestroy releasing everything.
                PlayerService.this.stopSelf();
                Log.i("mixradio", "PlayerNotificationManager - onNotificationCancelled");

                if (dismissedByUser == true) {
                    Log.i("mixradio", "PlayerNotificationManager - onNotificationCancelled - dismissedByUser");
                }
            }
        });

        playerNotificationManager = pnmBuilder.build();
        // The notification follows this player's state and controls.
        playerNotificationManager.setPlayer(exoPlayer);

       mediaSession = new MediaSessionCompat(this, "mixradio_media_session_tag");
       mediaSession.setActive(true);

       // Links the notification to the session so system media controls and the notification
       // match.
       playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        // The connector maps session commands to the player and publishes the player's state to
        // the session.
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(exoPlayer);

       // Only the stop and play flags are enabled on the connector.
       long enabledPlaybackActions = PlaybackStateCompat.ACTION_STOP |
               PlaybackStateCompat.ACTION_PLAY;

       mediaSessionConnector.setEnabledPlaybackActions(enabledPlaybackActions);
    }

    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "mixradio_channel_id";
        String channelName = "MixRadio futtatás a háttérben";
        // Uses Android O classes, so this must only run on Android O or later, as the check in
        // onNotificationPosted ensures.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not reset its settings.
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                .setContentTitle("MixRadio")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Enters the foreground with this minimal notification; the caller replaces it right
        // after.
        startForeground(RadioActivity.NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service through getServiceObject.
        return null;
    }

    @Override
    public void onDestroy() {
        // The session is released, then the connector and the notification manager drop the
        // player, and only then is the player stopped and released.
        mediaSession.release();
        mediaSessionConnector.setPlayer(null);
        playerNotificationManager.setPlayer(null);
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is not read; each start command replays the stream in currentExoStream from
        // the beginning. With START_STICKY the system may restart the service and deliver this
        // call again, in a new process where no stream was set.
        Log.i("mixradioservice", "onStartCommand(): " + exoPlayer);
        if (currentExoStream == null) {
            stopSelf();
            // START_NOT_STICKY so the system does not restart the service again with nothing to
            // play.
            return START_NOT_STICKY;
        }
        Log.i("mixradioservice", "onStartCommand() currentStream.url: " + currentExoStream.url);

        // Any earlier media item is replaced, so a second start command switches to the stream set
        // at that time.
        MediaItem mediaItem = MediaItem.fromUri(currentExoStream.url);

        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        // prepare starts loading and play-when-ready starts sound as soon as enough is buffered.
        exoPlayer.setPlayWhenReady(true);

        // Ez amikor a zárolt képernyőn is be van nyitva a player lista
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                // Every entry gets the same fixed title, the current song and the stream name;
                // windowIndex is not used.
                return new MediaDescriptionCompat.Builder()
                        .setTitle("MixRadio")
                        .setDescription(RadioActivity.getSongTitle())
                        .setSubtitle(currentExoStream.stream_nev_hu)
                        .build();
            }
        });

        self = this;

        // START_STICKY asks the system to restart the service after the process is killed.
        return START_STICKY;
    }

    /**
     * Builds a description with the notification icon as art and needs a stream set, since it
     * reads currentExoStream; the cast fails if the mipmap resolves to a drawable that is not a
     * BitmapDrawable.
     */
    public static MediaDescriptionCompat mediaDescription(Context context)
    {
        String songTitle = RadioActivity.getSongTitle();

        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(
                context.getResources(),
                R.mipmap.ic_stat_ic_notification,
                null
        );
        Bitmap bitmapArt = drawable.getBitmap();

        Bundle extra = new Bundle();
        // The same bitmap is stored under both the album-art and the display-icon keys and as the
        // icon bitmap.
        extra.putParcelable(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmapArt);
        extra.putParcelable(MediaMetadata.METADATA_KEY_DISPLAY_ICON, bitmapArt);

        return new MediaDescriptionCompat.Builder()
                .setMediaId(null)
                .setIconBitmap(bitmapArt)
                .setTitle(songTitle)
                .setDescription(currentExoStream.stream_nev_hu)
                .setExtras(extra)
                .build();
    }

    public static Streams getStream()
    {
        return currentExoStream;
    }

    /**
     * Takes effect on the next onStartCommand; a stream already playing is not changed here.
     */
    public static void setStream(Streams stream)
    {
        currentExoStream = stream;
    }

	public SimpleExoPlayer getExoPlayer() {
		Log.i("mixradioservice", "getExoPlayer(): " + exoPlayer);
		return exoPlayer;
	}

    public void registerPhoneStateListener() {
        Log.i("mixradioservice", "registerPhoneStateListener()");
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr != null) {
          Log.i("mixradio", "mgr.listen(LISTEN_CALL_STATE)");
          // The same listener object is used here and in unRegisterPhoneStateListener, so
          // LISTEN_NONE there removes this registration.
          mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void unRegisterPhoneStateListener() {
        Log.i("mixradioservice", "unRegisterPhoneStateListener");
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr != null) {
          Log.i("mixradioservice", "mgr.listen(LISTEN_NONE)");
          mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

	// Define the listener:
	private class PlayerEventListener implements Player.Listener {
        @Override
        public void onPlayerError(PlaybackException error) {
            // Only the behind-live-window error is recovered: seeking to the default position puts
            // playback back at the live edge, and prepare restarts it. Other errors are left as
            // they are.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                Log.i("mixradioservice", "onPlayerError() " + error.errorCode);
                exoPlayer.seekToDefaultPosition();
                exoPlayer.prepare();
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Each playback state is only logged.
            if (state == Player.STATE_IDLE)
            {
                Log.i("mixradioservice", "onPlaybackStateChanged() STATE_IDLE");
            }

            if (state == Player.STATE_BUFFERING)
            {
                Log.i("mixradioservice", "onPlaybackStateChanged() STATE_BUFFERING");
            }

            if (state == Player.STATE_READY)
            {
                Log.i("mixradioservice", "onPlaybackStateChanged() STATE_READY");
            }

            if (state == Player.STATE_ENDED)
            {
                Log.i("mixradioservice", "onPlaybackStateChanged() STATE_ENDED");
            }
        }
	};
}
