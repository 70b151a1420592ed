/*
 * Runs the radio stream as a foreground service, playing each station's `PlayData` URL through
 * `MultiPlayer`. Commands arrive as play, stop and stop-service broadcasts, and as a play-toggle
 * intent from the notification button. Static flags that other screens also read (`playerStarted`,
 * `stoppedByUser`, `title`, `currentChannelNum`) hold the playback state. A 250 ms handler loop
 * restarts the stream whenever it stopped without a user stop, and hooks up a phone-call listener
 * that pauses playback during calls. Player callbacks clear or update these flags, broadcast
 * status to the UI and refresh the notification.
 */
package ua.calteto.radiopark;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class PlayerService extends Service implements PlayerCallback {
	private static String TAG = PlayerService.class.getName();
	public static final String EXCEPTION_ACTION = "exception";
	public static final String EXTRA_PLAY_DATA = "play_data";
	public static final String EXTRA_RECONNECT = "reconnect";
	public static final String METADATA_ACTION = "metadata";
	/**
	 * Last `StreamTitle` value from the stream; it becomes the notification subtitle and is
	 * cleared to empty on a user stop.
	 */
	public static String title = "";
	public static final String PLAY_ACTION = "play";
	public static final String PLAY_STARTED_ACTION = "play_started";
	public static final String PLAY_TOGGLE_ACTION = "play_toggle";
	public static final String STOPPED_ACTION = "stopped";
	public static final String STOP_ACTION = "stop";
	private static final int FOREGROUND_ID = 142;
	public static final String STOP_SERVICE = "stop_serice";
	/**
	 * Index into the `AppCore` channel list, written by the tile menu and read by the settings
	 * screen.
	 */
	public static int currentChannelNum = 0;

	/**
	 * Set when a ringing or off-hook call paused playback, so that the later idle state knows it
	 * may resume.
	 */
	private boolean stoppedByCall = false;
	/**
	 * Set as soon as `start()` calls `playAsync`, not when audio begins; cleared only by the
	 * player's stop and exception callbacks.
	 */
	public static boolean playerStarted = false;
	public static long startTime = 0;

	/**
	 * Marks a stop that must not be undone: while true, the update loop never restarts playback.
	 */
	public static boolean stoppedByUser = false;

	private MultiPlayer multiPlayer = new MultiPlayer(this, 1200, 700);
	private TelephonyManager telephonyManager;
	private PhoneStateListener listener;
	/**
	 * When a call ends, playback resumes only if this flag is true.
	 */
	public static boolean checkCall = false;
	private BroadcastReceiver actionReceiver;
	/**
	 * Lets `stop()` skip reposting the notification once `onDestroy` has cancelled it.
	 */
	private boolean isDestroyed = false;

	private Handler handler = new Handler();

	/**
	 * True when playback dropped without a user stop, e.g. `playerStarted` false and
	 * `stoppedByUser` false; the update loop restarts in exactly this state.
	 */
	public static boolean needAttemptReconnect() {
		return !playerStarted && !stoppedByUser;
	}

	private PlayData playData;

	private static final int CONNECTION_TRY_COUNT = 5;

	private int connectAttemptsLeft = 0;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("PlayerService::onCreate");
		super.onCreate();
		registerBroadcast();
	}



	/**
	 * Handles only the notification's play/pause button, flipping between stop and start.
	 * `START_NOT_STICKY` means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && PLAY_TOGGLE_ACTION.equals(intent.getAction())) {
			if (playerStarted) {
				stoppedByUser = true;
				stop();
			} else {
				stoppedByUser = false;
				start();
			}
		}
		return START_NOT_STICKY;
	}

	private void registerBroadcast() {
		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A new play request resets the retry budget and replaces `playData` before
				// starting; if playback is already on, `start()` only stops it, and the loop then
				// restarts it with the new data.
				if (PLAY_ACTION.equals(intent.getAction())) {
					connectAttemptsLeft = CONNECTION_TRY_COUNT;
					stoppedByUser = false;
					playData = intent.getParcelableExtra(EXTRA_PLAY_DATA);
					start();
				} else if (STOP_ACTION.equals(intent.getAction())) {
					stoppedByUser = true;
					stop();
				} else if (STOP_SERVICE.equals(intent.getAction())) {
					stoppedByUser = true;
					stop();
					// `stopSelf` leads to `onDestroy`, which unregisters this receiver.
					stopSelf();
				}
			}
		};
		IntentFilter intentFiler = new IntentFilter(PLAY_ACTION);
		intentFiler.addAction(STOP_ACTION);
		intentFiler.addAction(STOP_SERVICE);

		registerReceiver(actionReceiver, intentFiler);
	}

	private void unregisterBroadcast() {
		// Any failure here, such as a receiver that was never registered, is only printed, so
		// teardown goes on.
		try {
			unregisterReceiver(actionReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopService(Activity activity) {
		activity.sendBroadcast(new Intent(PlayerService.STOP_SERVICE));
	}

	@Override
	public void onDestroy() {
		// Set first so that a `stop()` reached from a late player callback does not post the
		// notification cancelled on the next line.
		isDestroyed = true;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(FOREGROUND_ID);

		unregisterBroadcast();
		handler.removeCallbacks(updateCall);
		if (listener != null) {
			// Detaches the call listener so that calls no longer reach a destroyed service.
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		multiPlayer.stop();

		super.onDestroy();
	}

	public Notification makeNormalNotification(Context cntx) {
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);


		// While the channel grid is the current screen, the notification hides the play button and
		// shows the all-channels text.
		if (((AppCore) getApplicationContext()).getCurrentActivity() == TileMenuActivity.class) {
			remoteViews.setViewVisibility(R.id.ivPlay, View.INVISIBLE);
			remoteViews.setTextViewText(R.id.tvSubtitle,
					getString(R.string.all_channels));
		} else {
			remoteViews.setViewVisibility(R.id.ivPlay, View.VISIBLE);
			Intent playButtonIntent = new Intent(this, PlayerService.class);
			playButtonIntent.setAction(PlayerService.PLAY_TOGGLE_ACTION);
			PendingIntent pendingIntent = PendingIntent.getService(this, 444, playButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setTextViewText(R.id.tvTitle, getString(R.string.radio) + " " + getText(R.string.app_name));
			String subtitle;
			// While a reconnect is pending, the subtitle shows the reconnecting message instead of
			// a stale stream title.
			if (needAttemptReconnect()) {
				subtitle = getString(R.string.reconnecting_message);
			} else {
				subtitle = title;
			}
			remoteViews.setTextViewText(R.id.tvSubtitle, subtitle);
			remoteViews.setOnClickPendingIntent(R.id.ivPlay, pendingIntent);
			if (playerStarted && !stoppedByUser) {
				remoteViews.setImageViewResource(R.id.ivPlay, R.drawable.ic_pause_circle);
			} else {
				remoteViews.setImageViewResource(R.id.ivPlay, R.drawable.ic_play_circle);
			}
		}

		NotificationManager notificationManager = (NotificationManager) cntx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		String NOTIFICATION_CHANNEL_ID = "channel-01";
		String channelName = "Channel Name";

		int importance = NotificationManager.IMPORTANCE_LOW;
		// From Android O on, a notification must name an existing channel, so the channel is
		// created (or re-created) each time a notification is built.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, channelName, importance);

			notificationManager.createNotificationChannel(mChannel);

		}

		Intent notificationIntent = new Intent(this, ChangeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				cntx, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification_player)
				.setContent(remoteViews)
				.setContentIntent(
						PendingIntent.getActivity(cntx, 0, notificationIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

		return builder.build();

	}

	/**
	 * Three cases: when already started, it stops instead, and the loop brings playback back once
	 * the player reports the stop; with no `PlayData` yet, the service ends itself; otherwise it
	 * goes foreground and streams `playData.url`.
	 */
	private void start() {
		Log.i(TAG, "start()");
		if (playerStarted) {
			stoppedByUser = false;
			stop();
		} else if (playData == null) {
			stopSelf();
		} else {
			playerStarted = true;
			startForeground(FOREGROUND_ID, makeNormalNotification(this));
			// Removing before posting keeps exactly one update loop pending, even when `start()`
			// runs again.
			handler.removeCallbacks(updateCall);
			handler.postDelayed(updateCall, 250);
			startTime = SystemClock.uptimeMillis();
			multiPlayer.setMetadataCharEnc(playData.metadataCharEnc);
			Log.i(TAG, "playAsync " + playData.url + " sample rate:" + playData.sampleRate);
			multiPlayer.playAsync(playData.url);
		}
	}

	/**
	 * When the player is already down and the user asked to stop, it calls `playerStopped(0)`
	 * directly so listeners still get a stopped broadcast with reconnect set to false.
	 */
	private void stop() {
		if (!playerStarted && stoppedByUser) {
			playerStopped(0);
		} else {
			Log.i(TAG, "stop()");
			// A user stop leaves the foreground state but keeps the notification, redrawn with a
			// play icon, and halts the loop. A non-user stop leaves the loop running so the stream
			// reconnects.
			if (stoppedByUser) {
				stopForeground(false);
				if (!isDestroyed) {
					title = "";
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(
							NOTIFICATION_SERVICE);
					mNotificationManager.notify(FOREGROUND_ID,
							makeNormalNotification(PlayerService.this));
				}
				handler.removeCallbacks(updateCall);
			}
			if (multiPlayer != null) {
				multiPlayer.stop();
			}
		}
	}


	public void listenForCalls() {
		// Registers at most one listener per service, and only once playback has begun; the update
		// loop retries this every tick until it succeeds.
		if (playerStarted && listener == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						listener = new PhoneStateListener() {
							@Override
							public void onCallStateChanged(int state, String incomingNumber) {
								switch (state) {
									case TelephonyManager.CALL_STATE_IDLE:
										// Resumes only a pause caused by a call, and only while
										// `checkCall` allows it.
										if (stoppedByCall && checkCall) {
											stoppedByCall = false;
											if (!playerStarted) {
												stoppedByUser = false;
												start();
											}
										}
										break;
									case TelephonyManager.CALL_STATE_RINGING:
										// Setting `stoppedByUser` keeps the update loop from
										// restarting audio during the call.
										stoppedByCall = true;
										stoppedByUser = true;
										stop();
										break;
									case TelephonyManager.CALL_STATE_OFFHOOK:
										stoppedByCall = true;
										stoppedByUser = true;
										stop();
										break;
								}
							}
						};
						telephonyManager.listen(listener,
								PhoneStateListener.LISTEN_CALL_STATE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Runs every 250 ms until a user stop or `onDestroy` removes it. Each tick restarts a dropped
	 * stream and attaches the call listener.
	 */
	private Runnable updateCall = new Runnable() {
		public void run() {
			if (!playerStarted && !stoppedByUser) {
				Log.i(TAG, "Start reconnecting");
				start();
			}
			listenForCalls();
			handler.postDelayed(this, 250);
		}
	};

	@Override
	public void playerStarted() {
		connectAttemptsLeft = CONNECTION_TRY_COUNT;
		startTime = SystemClock.uptimeMillis();
		sendBroadcast(new Intent(PLAY_STARTED_ACTION));
		Log.d(TAG, "playerStarted() called with: ");
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
									int audioBufferCapacityMs) {

	}

	@Override
	public void playerStopped(int perf) {
		Log.i(TAG, "playerStopped() called with: perf = [" + perf + "]");

		// Clearing the flag here is what lets the loop see a dropped stream. The broadcast tells
		// listeners whether a reconnect will follow.
		playerStarted = false;

		Intent intent = new Intent(STOPPED_ACTION);
		intent.putExtra(EXTRA_RECONNECT, !stoppedByUser);
		sendBroadcast(intent);

	}

	@Override
	public void playerException(Throwable t) {
		// The flag is cleared before `stop()`. During a user stop this makes `stop()` call
		// `playerStopped(0)`, so a stopped broadcast also follows the exception broadcast.
		playerStarted = false;


		Intent intent = new Intent(EXCEPTION_ACTION);
		intent.putExtra(EXTRA_RECONNECT, !stoppedByUser);
		sendBroadcast(intent);
		stop();
		Log.i(TAG, "playerException() called with: t = [" + t + "]");
	}

	@Override
	public void playerMetadata(String key, String value) {
		// Metadata keys other than `StreamTitle` are ignored.
		if ("StreamTitle".equals(key)) {
			title = value;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(
					NOTIFICATION_SERVICE);
			mNotificationManager.notify(FOREGROUND_ID,
					makeNormalNotification(PlayerService.this));
			sendBroadcast(new Intent(METADATA_ACTION));
		}


	}

	@Override
	public void playerAudioTrackCreated(AudioTrack audioTrack) {
		Log.i(TAG, "playerAudioTrackCreated() called with: audioTrack = [" + audioTrack + "]");
	}
}
