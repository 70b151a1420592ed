/*
 * Drives a radio player screen. It takes the current channel's stream list from the application
 * object, turns a chosen stream entry into a PlayData broadcast, and mirrors the player broadcasts
 * "stopped", "metadata", "exception" and "play_started" into the buttons, title, elapsed time and
 * link views. Static fields on PlayerService (currentChannelNum, playerStarted, startTime, title,
 * checkCall, stoppedByUser) are read and written here as shared state. A five-second timer polls a
 * listener-count page, and a Handler loop refreshes the elapsed time every 300 ms while playing.
 * On each new track LinkDownloader fetches cover art and a track id, which the like and dislike
 * views use to vote and show counts.
 */
package ua.calteto.radiopark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;

/**
 * Listens to its own buttons and receives LinkDownloader results: cover link and track id through
 * onLinksDownloaded, vote counts through the rating callbacks.
 */
public class PlayerActivity extends NavigationMenuActivity implements View.OnClickListener, LinkDownloader.onLinkDownloadedListener, LinkDownloader.onRatingResultListener {
    private static final String TAG = "PlayerActivity";

    long currentDuration = 0;

    /**
     * Id of the current track for voting; -1 means none is known, and the like and dislike
     * handlers then do nothing. Only onLinksDownloaded sets a real id, and only when that id is
     * above 0.
     */
    private long mCurrentId = -1;

    /**
     * Index into mStreamList of the selected stream. readSettings() resets it to 0, and each
     * successful stream getter overwrites it with its argument.
     */
    int streamIndex;

    private ImageButton btnSettings;
    private ImageButton btnStop;
    private ImageButton btnInfo;
    private ImageButton btnPlay;
    private ImageButton btnChange;

    private TextView txtMetaTitle;
    private TextView info;
    private TextView time;
    private TextView mLinkTextView;

    private ImageView imgLogo;
    private ImageView mLikeImageView;
    private ImageView mDislikeImageView;

    private TextView mLikeTextView;
    private TextView mDislikeTextView;

    private BroadcastReceiver serviceEventsBroadcastReceiver;

    /**
     * Set to false when the settings screen is opened and back to true in onResume.
     */
    boolean status = true;

    long timeInMilliseconds = 0L;
    /**
     * True between onStop and the next onResume.
     */
    boolean firstLauncher = false;


    private boolean auto_start;
    /**
     * Marks that the user picked a new stream or channel. updateUI, while reconnecting, shows the
     * loading text once instead of the reconnecting message and then clears the flag. A "stopped"
     * broadcast also clears it.
     */
    private boolean channelChanged = false;

    private String Stream;
    private String Title = "";

    private SharedPreferences prefs;

    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    /**
     * Runs the autostart delay and the updateTimerThread loop. It is created while the activity is
     * being constructed, so its runnables run on that thread and may touch views.
     */
    private Handler customHandler = new Handler();

    /**
     * Created in onCreate. Work from the timer thread and from LinkDownloader callbacks posts view
     * changes through it.
     */
    private Handler uiHandler;
    /**
     * Each entry describes one stream of the channel. Keys read here are "name", "stream",
     * "encoding", "bitrate", "samplerate", "listener" and "type".
     */
    private ArrayList<HashMap<String, String>> mStreamList = new ArrayList<>();

    static Context cntx;

    PowerManager.WakeLock wl;

    private Timer myTimer;

    @Override
    @SuppressLint("InvalidWakeLockTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on through the window flag, and the wake lock is held from here until
        // onDestroy releases it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wl.acquire();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        mLikeImageView = (ImageView)findViewById(R.id.mLikeImageView);
        mLikeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClicked();
            }
        });

        mDislikeImageView = (ImageView)findViewById(R.id.mDislikeImageView);
        mDislikeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDislikeClicked();
            }
        });


        mLikeTextView = (TextView)findViewById(R.id.text_view_like);
        mDislikeTextView = (TextView)findViewById(R.id.text_view_dislike);

        mLinkTextView = (TextView)findViewById(R.id.text_view_link);

        mChannelManager = (AppCore) getApplicationContext();
        mChannelManager.setCurrentActivity(this.getClass());
        // PlayerService.currentChannelNum must be a valid index into the channel list, or this
        // throws before the screen is built.
        mStreamList = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();

        // Drawer Menu
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Lifts every StrictMode check for the main thread, so blocking calls made on it, such as
        // network access, are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The factory can be set only once per process. A second call throws an Error, which is
        // why Throwable is caught. For any protocol other than "icy", returning null leaves URL to
        // use its built-in handler.
        try {
            // set the icy handler
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d("PlayerActivity", "Asking for stream handler for protocol: '" + protocol + "'");
                    if ("icy".equals(protocol))
                        return new IcyURLStreamHandler();
                    return null;
                }
            });
        }
        catch (Throwable t) {
            Log.w("PlayerActivity", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

        btnPlay = (ImageButton) findViewById(R.id.play);
        btnStop = (ImageButton) findViewById(R.id.stop);
        btnInfo = (ImageButton) findViewById(R.id.info);
        btnSettings = (ImageButton) findViewById(R.id.settings);
        imgLogo = (ImageView) findViewById(R.id.imageView1);
        imgLogo.setImageBitmap(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo());
        btnChange = (ImageButton) findViewById(R.id.change);
        txtMetaTitle = (TextView) findViewById(R.id.title);
        info = (TextView) findViewById(R.id.listener);
        time = (TextView) findViewById(R.id.time);

        // Wires the volume seek bar before the other listeners; a failure there is only logged.
        initControls();
        btnInfo.setOnClickListener(this);
        btnChange.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        uiHandler = new Handler();
        cntx = getBaseContext();
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CaviarDreams.ttf");
        txtMetaTitle.setTypeface(tf);

        // Must run before the autostart check, because it sets auto_start and resets streamIndex to 0.
        readSettings();
        // Autostart runs only in portrait and only when the service is not already playing. The
        // start call is queued 200 ms after the service is started, on customHandler.
        startService(new Intent(this, PlayerService.class));
        if (auto_start) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    && !PlayerService.playerStarted) {
                customHandler.postDelayed(new Runnable() {
                    public void run() {
                        Log.i("PlayerActivity", "Autostart");
                        PlayerService.checkCall = true;
                        start(streamIndex);
                        prefs.edit().putBoolean("autostart", false);
                    }
                }, 200);
            }
        }

        txtMetaTitle.setSelected(true);

        // Poll the listener count every five seconds
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try
                {
                    final String s = PlayerService.playerStarted ? fetchListeners(mStreamList.get(streamIndex).get("listener")):"";

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stuff that updates the UI
                            info.setText(s);
                        }
                    });
                }
                catch (Exception e){
                    e.getMessage();
                }
            }

        }, 0 , 5000);
    }
    void showStreamDialog() {
        // Names are filled in list order, so the index the dialog reports is the same as the
        // mStreamList index.
        final CharSequence[] str = new CharSequence[mStreamList.size()];
        for (int i = 0; i < mStreamList.size(); i++){
            str[i] = mStreamList.get(i).get("name");
        }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_stream_dialog_title)
                    .setItems(str, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int item) {
                            // Posted so that start runs after the dialog's click handling.
                            // channelChanged makes the next reconnecting update show the loading
                            // text.
                            uiHandler.post(new Runnable()  {
                                @Override
                                public void run() {
                                    channelChanged = true;
                                    PlayerService.checkCall = true;
                                    streamIndex = item;
                                    start(streamIndex);
                                }
                            });
                        }
                    }).show();

    }


    /**
     * Fetches the status page (8 s timeout), flattens it to plain text, and then trims it by the
     * current stream's "type". For "icecast" it keeps the text between 11 characters past
     * "Listeners:" and "Peak": "Listeners: 12 Peak" gives "12 ", returned as "-12 ". For
     * "shoutcast1" it keeps the first comma-separated field. Any other type returns the whole
     * text. If the fetch fails the result is "". If the trimming throws, the full plain text is
     * returned.
     */
    public String fetchListeners(String statusUrl) {
        String text = "";

        try {
            Document doc = Jsoup.connect(statusUrl).timeout(8000).userAgent("Mozilla").get();

            HtmlToPlainText formatter = new HtmlToPlainText();
            text = formatter.getPlainText(doc);

            if (mStreamList.get(streamIndex).get("type").equals("icecast")) {
                text = "-" + text.substring(
                        text.indexOf("Listeners:") + 11,
                        text.indexOf("Peak"));

            } else if (mStreamList.get(streamIndex).get("type").equals("shoutcast1")) {
                String[] fields=text.split(",");
                text = "-" + fields[0];
            }
        } catch (Exception e) {
            e.printStackTrace();// Report any errors you come across
        }

        return text;
    }

	/**
	 * Intent extras take priority over the stored preference. If extras exist but lack
	 * "autostart", getBoolean gives false. streamIndex is reset to 0 on every call, so stream choice
	 * falls back to the first stream.
	 */
	private void readSettings() {

        // prefs is assigned only here. onCreate's autostart runnable and onDestroy depend on this
        // having run first.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try{
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				auto_start = extras.getBoolean("autostart");
			}else {
				auto_start = prefs.getBoolean("autostart", false);
			}
            streamIndex = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    private void initControls() {
        try {
            // The bar spans 0 to the music stream's maximum volume and starts at the current
            // level.
            volumeSeekbar = (SeekBar)findViewById(R.id.volume_bar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                // This also fires for the setProgress calls in onKeyDown. That only writes back
                // the volume just read, and flag 0 means no system volume panel is shown.
                @Override
                public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playerStartedEvent()
    {
        // Removing before posting keeps a single elapsed-time loop running, even when several
        // start events arrive.
        customHandler.removeCallbacks(updateTimerThread);
        customHandler.post(updateTimerThread);
        uiHandler.post(new Runnable() {
            public void run() {
                currentDuration = 0;
            };
        });

    }

    public void playerStoppedEvent(boolean reconnecting)
    {
        // Clearing the id makes any later like or dislike tap do nothing until a new track id
        // arrives.
        mCurrentId = -1;

        customHandler.removeCallbacks(updateTimerThread);
        uiHandler.post(new Runnable()  {
            @Override
            public void run() {
                hideVoteButtons();
                hideRating();
                time.setText("");
                mLinkTextView.setText("");
                // Puts the channel logo back in place of any cover art Glide loaded.
                imgLogo.setImageBitmap(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo());
            }
        });

    }

    // Like
    private void onLikeClicked() {
        if (mCurrentId == -1) return;

        // The request URL has the form base + "/music/" + id + "/like/". For id 42 that is
        // ".../music/42/like/". The result comes back through onRatingResult or onRatingError.
        LinkDownloader.sendLike(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmLikeApiUrl() + "/music/" + mCurrentId + "/like/", this);
    }

    // Dislike
    private void onDislikeClicked() {
        if (mCurrentId == -1) return;

        LinkDownloader.sendLike(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmLikeApiUrl() + "/music/" + mCurrentId + "/dislike/", this);
    }

    private void showVoteButtons() {
        // Every show and hide helper posts through uiHandler, so any thread may call it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeImageView.setVisibility(View.VISIBLE);
                mDislikeImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideVoteButtons() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeImageView.setVisibility(View.GONE);
                mDislikeImageView.setVisibility(View.GONE);
            }
        });
    }

    private void showRating(final int like, final int dislike) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeTextView.setVisibility(View.VISIBLE);
                mLikeTextView.setText("За : " + like);
                mDislikeTextView.setVisibility(View.VISIBLE);
                mDislikeTextView.setText("Против : " + dislike);
            }
        });
    }

    private void hideRating() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLikeTextView.setVisibility(View.GONE);
                mDislikeTextView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Elapsed time is SystemClock.uptimeMillis() minus PlayerService.startTime, so startTime must
     * be on the same uptime clock. The runnable posts itself again every 300 ms until
     * removeCallbacks stops it, as done on stop, exception and destroy.
     */
    private Runnable updateTimerThread = new Runnable()
    {
        public void run()
        {
            Log.i(TAG, "run: updateTimerThread");
            timeInMilliseconds = SystemClock.uptimeMillis() - PlayerService.startTime;
            time.setText(milliSecondsToTimer(timeInMilliseconds));
            customHandler.postDelayed(this, 300);
        }
    };

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     */
    public String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)(milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }


    public void playerExceptionEvent(final boolean reconnecting)
    {
        // All view work is posted to the UI thread because this is called from the broadcast
        // receiver.
        uiHandler.post(new Runnable() {
            public void run()
            {
                // Show the error dialog only when not reconnecting and not stopped by the user
                if (!reconnecting && !PlayerService.stoppedByUser) {
                    new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.error).setMessage(R.string.no_connection)
                            .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    // The settings intent is started in a new task, so the
                                    // wireless settings screen opens outside this activity's
                                    // stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();
                }


                // The stop cleanup runs only if the service still reports itself as started.
                if (PlayerService.playerStarted) {
                    playerStoppedEvent(reconnecting);
                }
                // While reconnecting, the buttons and title are left as updateUI sets them. The
                // elapsed-time loop, time and link text are cleared in every case.
                if (!reconnecting) {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.INVISIBLE);
                }
                if (!reconnecting) {
                    txtMetaTitle.setText("");
                }
                customHandler.removeCallbacks(updateTimerThread);
                time.setText("");
                mLinkTextView.setText("");
            }
        });
    }

    /**
     * Unlike playerMetadataEvent, this starts no history lookup and always underlines the link. An
     * empty site URL stays "", which is non-null, so the view gets empty text but still gets a
     * click listener.
     */
    private void updateSiteName() {
        try {
            String siteUrl = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmSiteUrl();
            if (siteUrl != null && siteUrl.length() > 0) {
                siteUrl = Utils.getClearedUrl(siteUrl);
            }
            final String finalSiteUrl = siteUrl;
            uiHandler.post(new Runnable() {
                public void run() {
                    Log.i(TAG, "playerMetadataEvent()");
                    if (finalSiteUrl != null) {
                        mLinkTextView.setText(finalSiteUrl);
                        mLinkTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + finalSiteUrl));
                                startActivity(browserIntent);
                            }
                        });
                        mLinkTextView.setPaintFlags(mLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    } else {
                        mLinkTextView.setText("");
                        mLinkTextView.setPaintFlags(mLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playerMetadataEvent() {
        // Vote buttons and counts belong to the previous track, so they are hidden until the new
        // lookup answers.
        hideVoteButtons();
        hideRating();

        String historyApiUrl = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmHistoryApiUrl();

        String siteUrl = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmSiteUrl();
        if (siteUrl != null && siteUrl.length() > 0) {
            siteUrl = Utils.getClearedUrl(siteUrl);
        }
        final String finalSiteUrl = siteUrl;
        if (historyApiUrl != null && historyApiUrl.length() > 0) {
            // Cleared before the lookup so votes stay disabled until onLinksDownloaded supplies
            // the new track's id. Without a history API URL the id stays as it was.
            mCurrentId = -1;

            // The lookup runs through LinkDownloader and answers in onLinksDownloaded with a cover
            // link and a track id.
            LinkDownloader.downloadPictureLink(historyApiUrl, this);
        }

        uiHandler.post(new Runnable() {
            public void run() {
                Log.i(TAG, "playerMetadataEvent()");
                if (finalSiteUrl != null) {
                    mLinkTextView.setText(finalSiteUrl);
                    mLinkTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + finalSiteUrl));
                            startActivity(browserIntent);
                        }
                    });

                } else {
                    mLinkTextView.setText("");
                }

                // The title is replaced only when it differs from PlayerService.title.
                // setSelected(true) is needed for the marquee to scroll, and a repeat limit of -1
                // scrolls forever.
                if (txtMetaTitle.getText() != null && !txtMetaTitle.getText().toString().equals(PlayerService.title)) {
                    txtMetaTitle.setText(PlayerService.title);
                    txtMetaTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    txtMetaTitle.setMarqueeRepeatLimit(-1);
                    txtMetaTitle.setSelected(true);
                } else if (txtMetaTitle.getText() == null) {
                    txtMetaTitle.setText(PlayerService.title+PlayerService.title);
                    txtMetaTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    txtMetaTitle.setMarqueeRepeatLimit(-1);
                    txtMetaTitle.setSelected(true);
                }
            };
        });
    }

    @Override
    public void onClick(View src) {
        try {
            switch (src.getId()) {
                case R.id.stop:
                    // checkCall is set on the service before each stop or play broadcast.
                    PlayerService.checkCall=false;
                    stop();
                    break;
                case R.id.play:
                    PlayerService.checkCall=true;
                    // Plays the stream at streamIndex. onStart resets it to 0 each time the screen
                    // becomes visible.
                    start(streamIndex);
                    break;
                case R.id.settings:
                    status = false;
                    Intent i = new Intent(getApplicationContext(), Setting.class);
                    startActivityForResult(i, 100);
                    break;
                case R.id.change:
                    showStreamDialog();
                    break;
                case R.id.info:
                    Intent info = new Intent(this,InfoActivity.class);
                    startActivityForResult(info, 100);
                    break;
            }
        } catch (Exception e) {
            Log.e("AACPlayerActivity", "exc", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each volume key syncs the seek bar with the music stream's current volume. All keys,
        // volume or not, still go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        ArrayList<ChannelData> channels = ((AppCore) getApplicationContext()).getChannels();
        // With more than one channel, Back returns to the tile screen and stops playback. With one
        // channel, a dialog asks first, and yes finishes the activity and ends the whole process
        // with System.exit.
        if (channels != null && channels.size() > 1) {
            openTileMenuActivity();
        } else {
            final Activity activity = this;
            new AlertDialog.Builder(this) .setTitle(R.string.exit)
                    .setMessage(R.string.exit2)
                    .setNegativeButton(R.string.noo, null)
                    .setPositiveButton(R.string.yess, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        activity.finish();
                        System.exit(0);
                    }
                }).create().show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        firstLauncher = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        firstLauncher = false;
        status = true;

        // The receiver is built once and reused. It is registered on every resume and removed in
        // onPause, so player events reach this screen only while it is in the foreground.
        if (serviceEventsBroadcastReceiver == null) {
            serviceEventsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("stopped".equals(intent.getAction())) {
                        boolean reconnecting = intent.getBooleanExtra("reconnect", false);
                        playerStoppedEvent(reconnecting);
                        // updateUI reads channelChanged, so the flag is cleared only after it
                        // runs.
                        updateUI(reconnecting);
                        channelChanged = false;
                    } else if ("metadata".equals(intent.getAction())) {
                        playerMetadataEvent();
                    } else if ("exception".equals(intent.getAction())) {
                        boolean reconnecting = intent.getBooleanExtra("reconnect", false);
                        playerExceptionEvent(reconnecting);
                        updateUI(reconnecting);
                    } else if ("play_started".equals(intent.getAction())) {
                        playerStartedEvent();
                        updateUI(false);
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter("stopped");
        intentFilter.addAction("metadata");
        intentFilter.addAction("exception");
        intentFilter.addAction("play_started");
        registerReceiver(serviceEventsBroadcastReceiver, intentFilter);

        // Syncs buttons and labels with the service state, since events sent while paused were not
        // received.
        updateUI(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(serviceEventsBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // Ends playback with the screen and releases the lock and the timers taken while it showed.
        PlayerService.stopService(this);
        // Releases the wake lock taken in onCreate, which is acquired exactly once.
        wl.release();
        myTimer.cancel();
        customHandler.removeCallbacks(updateTimerThread);
        prefs.edit().putBoolean("autostart", true);
        super.onDestroy();
    }

    private void start(int stream) {
    	// getUrl returns null when the index is out of range or the entry has no "stream" key. The
    	// error dialog's OK then broadcasts "stop_serice", spelled as the action here, and shows
    	// Play again.
    	if (getUrl(stream) == null) {
	        new AlertDialog.Builder(this).setTitle(R.string.server_error).setMessage(R.string.try_later)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    sendBroadcast(new Intent("stop_serice"));
                    btnPlay.setVisibility(View.VISIBLE);
                    btnStop.setVisibility(View.INVISIBLE);
                }
	        }).create().show();
    	}else{
            txtMetaTitle.setText(R.string.loading);

	        // A missing or non-numeric "samplerate" gives -1, and a default is then picked. A
	        // stream whose name starts with "mp3" (any case) and whose bitrate is below 64 gets
	        // 22050. Example: bitrate "32" gives 22050, and a missing bitrate gives -1, which also
	        // gives 22050. Every other stream gets 44100.
	        int samplerate = getSampleRate(stream);
		    if (samplerate == -1) {
		        Log.d("PlayerActivity", "No sample rate specified");
		        int bitrate = getBitrate(stream);
		        Log.d("PlayerActivity", "Bitrate is " + bitrate);

		        // lower sample rate for low-bitrate mp3 streams
		        if (isMp3Stream(stream) && (bitrate < 64)) {
		            samplerate = 22050;
                } else {
                    samplerate = 44100;
                }
            }

			PlayData playData = new PlayData(
		       	getUrl(stream),
		       	getCharacterEncoding(stream),
		       	samplerate
		       	);
	        // Playback starts through a "play" broadcast that carries the PlayData, not through a
	        // direct call to the service.
	        Intent intent = new Intent("play");
	        intent.putExtra("play_data", playData);
            sendBroadcast(intent);
    	}
    }
    /**
     * Stop streaming
     */
    private void stop() {
        // Only broadcasts "stop". The views change when the "stopped" event comes back.
        sendBroadcast(new Intent("stop"));
    }

    private void updateUI(boolean reconnecting) {
        // While playing, the elapsed-time loop restarts and playerMetadataEvent runs again. Its
        // posted runnable runs after this method returns, so the title cleared below is filled
        // again from PlayerService.title.
        if (PlayerService.playerStarted) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);
            customHandler.removeCallbacks(updateTimerThread);
            customHandler.post(updateTimerThread);
            playerMetadataEvent();
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.INVISIBLE);
        }

        // Reconnecting overrides the branch above: Stop stays visible. channelChanged shows the
        // loading text once, and otherwise the reconnecting message is set only when it is not
        // already shown.
        if (reconnecting) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnStop.setVisibility(View.VISIBLE);
            if (channelChanged) {
                txtMetaTitle.setText(R.string.loading);
                channelChanged = false;

            } else {
                String temp = getString(R.string.reconnecting_message);
                if (!temp.equals(txtMetaTitle.getText().toString())) {
                    txtMetaTitle.setText(temp);
                }
            }
        } else {
            txtMetaTitle.setText("");
        }

        // The listener count stays empty until the next timer tick. The link text is restored by
        // the runnable updateSiteName posts.
        info.setText("");
        time.setText("");
        mLinkTextView.setText("");

        updateSiteName();
    }

    /**
     * Get url of station
     * @return url of Stream to play
     */
    private String getUrl(int s) {
        // On success streamIndex is overwritten with s. A missing "stream" key still counts as
        // success and returns null. An out-of-range index throws, which returns null and leaves
        // streamIndex unchanged.
        try {
            String ret = mStreamList.get(s).get("stream");
            streamIndex = s;
            return ret;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }


    private String getCharacterEncoding(int s) {
        try {
            // A missing "encoding" key returns null, not "utf-8". The "utf-8" fallback is only
            // used when the index lookup throws.
            String ret = mStreamList.get(s).get("encoding");
            streamIndex = s;
            return ret;

        } catch (Exception e) {
            e.getMessage();
            return "utf-8";
        }
    }
    private int getBitrate(int s) {
        try {
            // A missing "bitrate" key makes parseInt throw, so the result is -1 and streamIndex is
            // not changed.
            int ret = Integer.parseInt(mStreamList.get(s).get("bitrate"));
            streamIndex = s;
            return ret;

        } catch (Exception e) {
            e.getMessage();
            return -1;
        }
    }
    private int getSampleRate(int s) {
        try {
            // Returns -1 when "samplerate" is missing or not a whole number, and start then picks
            // a rate.
            int ret = Integer.parseInt(mStreamList.get(s).get("samplerate"));
            streamIndex = s;
            return ret;

        } catch (Exception e) {
            e.getMessage();
            return -1;
        }
    }

    private boolean isMp3Stream(final int s) {
        // Compared in lower case, so "MP3 128" matches. A stream without a "name" entry throws
        // here.
        return mStreamList.get(s).get("name").toLowerCase().startsWith("mp3");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the navigation drawer from the start edge.
        if (item.getItemId() == android.R.id.home) {
            mDrawer.openDrawer(Gravity.START);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs readSettings again each time the screen becomes visible, which resets streamIndex
        // to 0, so returning from settings or info makes Play use the first stream again.
        readSettings();
    }

    /**
     * Stops playback, records the tile screen as current in AppCore, opens it, and finishes this
     * activity.
     */
    private void openTileMenuActivity() {
        ((AppCore) getApplicationContext()).setCurrentActivity(TileMenuActivity.class);
        PlayerService.checkCall = false;
        stop();
        Intent tile = new Intent(this, TileMenuActivity.class);
        startActivity(tile);
        PlayerActivity.this.finish();
    }


    @Override
    protected void selectDrawerItem(final DrawerItem selectedItem) {
        if (getString(R.string.all_channels).equals(selectedItem.getItemName())) {
            openTileMenuActivity();
            return;
        } else {
            // Channels are matched by name. If none matches, currentChannelNum is unchanged and
            // the current channel's first stream is restarted.
            for (int i = 0; i < mChannelManager.getChannels().size(); i++) {
                if (mChannelManager.getChannels().get(i).getName().equals(selectedItem.getItemName())) {
                    PlayerService.currentChannelNum = i; // change channel
                    Log.d("NavigationDrawer", String.format("%d channel item has been selected", i));
                    break;
                }
            }

            // The stream list and logo are switched before start, so start reads the new channel's
            // entries.
            mStreamList = mChannelManager.getChannels().get(PlayerService.currentChannelNum).getStreams();
            imgLogo.setImageBitmap(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo());
            channelChanged = true;
            PlayerService.checkCall=true;
            // Resets streamIndex to 0 so the new channel starts on its first stream.
            readSettings();
            start(streamIndex);
            mDrawer.closeDrawers();
            return;
        }
    }

    @Override
    public void onLinksDownloaded(String imageLink, Long id) {
        // With no cover link the channel logo is shown. A link is loaded only while the player is
        // started, and otherwise the logo is left as it is.
        if (imageLink == null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    imgLogo.setImageBitmap(mChannelManager.getChannels().get(PlayerService.currentChannelNum).getLogo());

                }
            });

        } else {
            if (PlayerService.playerStarted) {
                try {
                    Glide.with(this)
                            .load(imageLink)
                            .into(imgLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only ids above 0 are stored. The vote buttons appear only when the channel has a like
        // API URL, so without one the id is kept but cannot be used.
        if (id != null && id > 0) {
            mCurrentId = id;
            // Show rating views
            if (mChannelManager.getChannels().get(PlayerService.currentChannelNum).getmLikeApiUrl() != null) {
                showVoteButtons();
            }
        }
    }

    @Override
    public void onRatingResult(int like, int dislike) {
        // A successful vote hides the buttons, so the same track cannot be voted on twice from
        // this screen, and shows the returned counts.
        hideVoteButtons();
        showRating(like, dislike);
    }

    @Override
    public void onRatingError(int like, int dislike, String error) {
        // This error variant still carries counts, so they are shown along with the toast.
        hideVoteButtons();
        showToast("Вы уже проголосовали за эту песню.");
        showRating(like, dislike);
    }

    /**
     * Posted through uiHandler so rating callbacks may call it from any thread.
     */
    void showToast(final String text) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayerActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });

    }
    @Override
    public void onRatingError() {
        // Without counts, both the vote buttons and the rating labels are hidden before the toast.
        hideRating();
        hideVoteButtons();

        showToast("Вы уже проголосовали за эту песню.");
    }
}
