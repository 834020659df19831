/*
 * Plays one video-on-demand HLS stream in a full-screen ExoPlayer view, with optional SubRip
 * subtitle tracks, using the link, resume position and metadata passed as intent extras. onCreate
 * binds the views and builds the player, then playVDO attaches the player listener and
 * _startPlayback merges the video and subtitle sources, seeks to the resume point and prepares.
 * EventBus handlers react to subtitle choice and to pushed overlays, dialogs and shutdown
 * requests; they are registered only between onStart and onStop. The CheckOnline service is bound
 * between onResume and onPause. A repeating main-thread timer shows the public IP with the
 * username, and onDestroy reports the last position to the backend before stopping the player.
 */
package com.brivetor.sybertv.main.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivetor.sybertv.R;
import com.brivetor.sybertv.main.Task;
import com.brivetor.sybertv.main.adapter.TracksAdapter;
import com.brivetor.sybertv.main.event.CheckPlayerNow;
import com.brivetor.sybertv.main.event.KillApp;
import com.brivetor.sybertv.main.event.KillPlayer;
import com.brivetor.sybertv.main.event.NowPlayer;
import com.brivetor.sybertv.main.event.SelectTracksEvent;
import com.brivetor.sybertv.main.event.ShowAlertDialog;
import com.brivetor.sybertv.main.event.ShowImgOnPlayer;
import com.brivetor.sybertv.main.event.ShowTxtOnPlayer;
import com.brivetor.sybertv.main.event.UpdateTimeLastPlayedEvent;
import com.brivetor.sybertv.main.model.TracksItem;
import com.brivetor.sybertv.main.service.CheckOnline;
import com.brivetor.sybertv.main.util.ApiUtils;
import com.brivetor.sybertv.main.util.DisplayUtils;
import com.brivetor.sybertv.main.util.FfmpegRenderersFactory;
import com.brivetor.sybertv.main.util.GlideApp;
import com.brivetor.sybertv.main.util.PrefUtils;
import com.brivetor.sybertv.main.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodPlayerActivity extends AppCompatActivity {

    private StyledPlayerView playerView;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Last position in ms, set only by saveLastPostion; onSaveInstanceState stores this field as
     * it stands rather than asking the player.
     */
    private long playbackPosition;
    private long playbackDuration;
    private int currentWindow;
    /**
     * Public IP shown in the overlay. The value "-" means it is not yet known, which makes
     * getIPAddress fetch it; any other value is reused as it is.
     */
    private String ipAddressFromISP;
    private boolean playWhenReady = true;
    private static int EXO_PLAYER = 2;
    private static int playerUsed = EXO_PLAYER;
    private ProgressBar process_player;
    private TextView txt_process_player;
    private TextView txt_ip_address;
    private TextView txt_downloadRate;
    private ImageView logomini;
    private ImageView img_push_one, img_push_two, img_push_three, img_push_four, img_push_five, img_push_six, img_push_seven, img_push_eight, img_push_nine;
    private TextView txt_push_one, txt_push_two, txt_push_three, txt_push_four, txt_push_five, txt_push_six, txt_push_seven, txt_push_eight, txt_push_nine;
    /**
     * Set just before a back press finishes the activity, so onStop does not pause a player that
     * stopPlayer has already stopped.
     */
    private boolean status_BackPressed = false;
    /**
     * Two-stage IP overlay timer. The first pair hides the label 10 s after it appears, and the
     * second pair calls getIPAddress again 20 minutes later; clearHandlerIpAddress cancels both.
     */
    private Handler handler_showIPAddress;
    private Runnable runnable_showIPAddress;
    private Handler handler_showIPAddressAgain;
    private Runnable runnable_showIPAddressAgain;
    /**
     * Hide timers of the image overlay and, apart, of the text overlay, so that one push does not
     * cancel the other's timer.
     */
    private Handler handler_push;
    private Runnable runnable_push;
    private Handler handler_push_txt;
    private Runnable runnable_push_txt;
    /**
     * Built once in _initExoPlayer and reused for the HLS video and for every subtitle source, so
     * all of them share its user agent, timeouts and redirect policy.
     */
    private DataSource.Factory dataSourceFactory;
    private MediaItem.SubtitleConfiguration subtitleForMediaItem;
    private Handler handler_autoHideControl;
    private Runnable runnable_autoHideControl;
    private RecyclerView listTracks;
    /**
     * The title bar and the track list are shown together with the controller; the detail panel
     * appears when the controller hides while playback is not running.
     */
    FrameLayout vod_name_layout, select_tracks_layout;
    TextView txt_vod_name;
    LinearLayout vod_detail_layout;
    TextView txt_detail_vod_name,txt_detail_vod_category,txt_detail_vod_detail,txt_detail_vod_episode;
    String vodname;
    TracksAdapter trackAdapter;
    /**
     * Mirrors the controller visibility reported by the listener set in _startPlayback; the Enter
     * and centre keys and the back press branch on it.
     */
    private boolean isPlayerControlShowing = false;
    /**
     * Subtitle language codes in JSON order. allSubtitle[i] is the language of list entry i + 1,
     * because entry 0 of subtitlelist is the No Subtitle item, which is added first.
     */
    String allSubtitle[];
    List<TracksItem> subtitlelist = new ArrayList<>();
    /**
     * True while the detail panel is shown because the controller hid during a pause; a back press
     * closes it before leaving the screen.
     */
    boolean isDetailLayoutShowing = false;
    private View mLoadingView;
    private String id,type;
    /**
     * Resume position in ms from the intent. Any value above zero makes _startPlayback seek there
     * before prepare.
     */
    private long timeLastPlayed;
    /**
     * Duration from the intent. When it is 0, saveLastPostion also sends the player's own
     * duration.
     */
    private long timeDuration;
    /**
     * Wall-clock ms at the moment the extras were read; onCheckPlayerNow measures elapsed time
     * from this base.
     */
    private long player_time_start;
    /**
     * False from onPause or onStop until the next onStart or onResume. It gates the alert dialog
     * and the app shutdown request, so they act only while this screen is in front.
     */
    private boolean onScreenStatus = true;
    CheckOnline mCheckOnline;
    /**
     * Set when bindService succeeds, even before the connection arrives, and by the service
     * connection callbacks; stopCheckOnline calls unbindService only when it is true.
     */
    boolean mServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.d("sybertv", "VodPlayerActivity : Play without TVCAR");

        // With no connection, a toast is shown and the activity is asked to finish.
        if (!Utils.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, "Please check your internet..", Toast.LENGTH_SHORT).show();
            finish();
        }


        mLoadingView = findViewById(R.id.loading);
        // The player must exist before playVDO runs further down. _initExoPlayer also sets up the
        // player view, the subtitle style and the download-rate listener.
        _initExoPlayer();

        vod_name_layout=findViewById(R.id.vod_name_layout);
        txt_vod_name=findViewById(R.id.txt_vod_name);

        txt_detail_vod_name=findViewById(R.id.txt_detail_vod_name);
        txt_detail_vod_category=findViewById(R.id.txt_detail_vod_category);
        txt_detail_vod_detail=findViewById(R.id.txt_detail_vod_detail);
        txt_detail_vod_episode=findViewById(R.id.txt_detail_vod_episode);

        vod_detail_layout=findViewById(R.id.vod_detail_layout);

        select_tracks_layout=findViewById(R.id.select_tracks_layout);
        listTracks=findViewById(R.id.listTracks);

        // Horizontal list of subtitle choices; its adapter is attached in _startPlayback.
        listTracks.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        process_player = findViewById(R.id.process_player);
        txt_process_player = findViewById(R.id.txt_process_player);
        txt_ip_address = findViewById(R.id.txt_ip_address);
        // Marking the IP as unknown makes getIPAddress fetch it instead of showing an old value.
        ipAddressFromISP = "-";
        getIPAddress();
        txt_downloadRate = findViewById(R.id.txt_downloadRate);
        logomini = findViewById(R.id.logomini);

        txt_push_one = findViewById(R.id.txt_push_one);
        txt_push_two = findViewById(R.id.txt_push_two);
        txt_push_three = findViewById(R.id.txt_push_three);
        txt_push_four = findViewById(R.id.txt_push_four);
        txt_push_five = findViewById(R.id.txt_push_five);
        txt_push_six = findViewById(R.id.txt_push_six);
        txt_push_seven = findViewById(R.id.txt_push_seven);
        txt_push_eight = findViewById(R.id.txt_push_eight);
        txt_push_nine = findViewById(R.id.txt_push_nine);

        img_push_one = findViewById(R.id.img_push_one);
        img_push_two = findViewById(R.id.img_push_two);
        img_push_three = findViewById(R.id.img_push_three);
        img_push_four = findViewById(R.id.img_push_four);
        img_push_five = findViewById(R.id.img_push_five);
        img_push_six = findViewById(R.id.img_push_six);
        img_push_seven = findViewById(R.id.img_push_seven);
        img_push_eight = findViewById(R.id.img_push_eight);
        img_push_nine = findViewById(R.id.img_push_nine);

        Bundle extras = getIntent().getExtras();
        // The username, the time (dd-MM-yyyy HH:mm) and the connection letter feed the status text
        // shown under the progress bar while the stream loads.
        String play_username = PrefUtils.getStringProperty(R.string.pref_username);
        String play_datetime = new SimpleDateFormat("dd-MM-yyyy HH:mm",   Locale.getDefault()).format(new Date());
        String play_connection = getConnectionType();

        if (extras != null) {

            id = extras.getString("id");
            type = extras.getString("type");
            // Missing long extras read as 0. That means no resume seek, and a duration that
            // saveLastPostion takes from the player.
            timeLastPlayed = extras.getLong("timeLastPlayed");
            timeDuration = extras.getLong("timeDuration");
            player_time_start = System.currentTimeMillis();
            String play_url = extras.getString("vodlink");
            String play_subtitle = extras.getString("subtitle");
            String play_ipaddress = extras.getString("ipaddress");


            // Each optional detail field is shown only when it is present, non-empty and not the
            // "-" placeholder. Otherwise it is set to "-" and hidden with GONE, so it takes no
            // space.
            if(extras.getString("vodcategory")!=null && !TextUtils.isEmpty(extras.getString("vodcategory")) && !extras.getString("vodcategory").equals("-")){
                txt_detail_vod_category.setText(extras.getString("vodcategory"));
                txt_detail_vod_category.setVisibility(View.VISIBLE);
            }else {
                txt_detail_vod_category.setText("-");
                txt_detail_vod_category.setVisibility(View.GONE);
            }

            if(extras.getString("voddetail")!=null && !TextUtils.isEmpty(extras.getString("voddetail")) && !extras.getString("voddetail").equals("-")){
                txt_detail_vod_detail.setText(extras.getString("voddetail"));
                txt_detail_vod_detail.setVisibility(View.VISIBLE);
            }else {
                txt_detail_vod_detail.setText("-");
                txt_detail_vod_detail.setVisibility(View.GONE);
            }

            if(extras.getString("vodepisode")!=null && !TextUtils.isEmpty(extras.getString("vodepisode")) && !extras.getString("vodepisode").equals("-")){
                txt_detail_vod_episode.setText(extras.getString("vodepisode"));
                txt_detail_vod_episode.setVisibility(View.VISIBLE);
            }else {
                txt_detail_vod_episode.setText("-");
                txt_detail_vod_episode.setVisibility(View.GONE);
            }


            vodname=extras.getString("vodname");
            String vodname_show=vodname;
            // The overlay title appends the episode in brackets when one is given, e.g. name Movie
            // with episode 2 shows as Movie (2). The detail panel keeps the bare name.
            if (vodname!=null && !TextUtils.isEmpty(vodname)) {
                if(extras.getString("vodepisode")!=null && !TextUtils.isEmpty(extras.getString("vodepisode")) && !extras.getString("vodepisode").equals("-")){
                    vodname_show=vodname+" ("+extras.getString("vodepisode")+")";
                }
                txt_vod_name.setText(vodname_show);
                txt_detail_vod_name.setText(vodname);
            }else {
                txt_vod_name.setText("-");
                txt_detail_vod_name.setText("-");
            }

            // A usable link shows the spinner with the session line (time, a newline, then
            // username, IP extra and connection letter) and starts playback. Otherwise the spinner
            // is hidden and only the message is shown.
            if (play_url != null && !TextUtils.isEmpty(play_url)) {
                showProcessBar(true, play_datetime + "\n" + play_username + " " + play_ipaddress + " " + play_connection);
                playVDO(play_url, play_subtitle);
            } else {
                showProcessBar(false, "Link not found. Please try again later.");
            }


        } else {
            showProcessBar(false, "Link not found. Please try again later.");
        }

    }

    /**
     * Stops any current playback, attaches the player listener, then hands the link and the
     * subtitle JSON to _startPlayback. Each call adds one more listener to the same player;
     * onCreate calls it once.
     */
    private void playVDO(String vodLink, String subtitle) {

        player.stop();

        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.i("sybertv", "VodPlayerActivity : ExoPlayer onPlaybackStateChanged ...."+playbackState);

                // READY hides the loading view. Buffering only logs and leaves the loading view as
                // it is.
                if (playbackState == Player.STATE_READY) {
                    mLoadingView.setVisibility(View.GONE);
                    Log.d("sybertv", "VodPlayerActivity : VOD can play.");
                }

                if (playbackState == Player.STATE_BUFFERING) {
                    Log.d("sybertv", "VodPlayerActivity : VOD Buffering.");
                }

            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {

                Throwable cause = error.getCause();

                // HTTP failures show the library message, passed through Utils.getFilterError, in
                // brackets; any other cause shows the generic text without the spinner.
                if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    HttpDataSource.HttpDataSourceException httpError = (HttpDataSource.HttpDataSourceException) cause;
                    // An HTTP error occurred.
                    showProcessBar(false,"Error! Please try again. ("+Utils.getFilterError(Objects.requireNonNull(httpError.getMessage())) + ")");

                } else {
                    showProcessBar(false,"Error! Please try again.");
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {

               // The decoded video size drives where the logo and the rate label go, so both move
               // whenever the stream's resolution changes.
               setPositionLogo(videoSize.width, videoSize.height);
            }
        });

        _startPlayback(vodLink, subtitle);
    }

    /**
     * Fits the video into the screen while keeping its ratio, then places the logo and the
     * download-rate label 20 px inside the right edge of the visible picture. Example on a
     * 1920x1080 screen: a 1440x1080 video has ratio 1.333. Its first computed height, 1440,
     * exceeds 1080, so it becomes 1080 high and 1440 wide. The picture's right edge is 960 + 720 =
     * 1680, and a 100 px logo is placed at x = 1680 - 120 = 1560.
     */
    private void setPositionLogo(int movWidth, int movHieght) {
        // สอนคำนวณ logo mini
        int imageWidth, imageHeight;
        int screenWidth = DisplayUtils.getScreenWidth(this);
        int screenWidthCenter = screenWidth /2;
        int screenHeight = DisplayUtils.getScreenHeight(this);
        imageWidth = movWidth;
        imageHeight = movHieght;
        float aspectRatio = (float) imageWidth / imageHeight;
        int targetWidth = screenWidth;
        int targetHeight = (int) (targetWidth / aspectRatio);
        // The fit is width-first. A 1280x720 video on 1920x1080 has ratio 1.778 and height 1080,
        // which fits, so the picture spans the full width and the logo lands at 1920 - logo width
        // - 20.
        if (targetHeight > screenHeight) {
            targetHeight = screenHeight;
            targetWidth = (int) (targetHeight * aspectRatio);
            if (targetWidth > screenWidth) {
                aspectRatio = (float) screenWidth / targetWidth;
                targetWidth = screenWidth;
                targetHeight = (int) (targetWidth / aspectRatio);
            }
        }
        imageWidth = targetWidth;
        int imageWidthCenter = imageWidth / 2;
        // getWidth is 0 until the view has been laid out; in that case the offset from the picture
        // edge is only the 20 px.
        int logoWidthMarginRight = logomini.getWidth() + 20;
        int positionLogomini = screenWidthCenter + imageWidthCenter - logoWidthMarginRight;
        logomini.setX(positionLogomini);

        int downloadRateWidthMarginRight = txt_downloadRate.getWidth() + 20;
        int positionDownloadRate = screenWidthCenter + imageWidthCenter - downloadRateWidthMarginRight;
        txt_downloadRate.setX(positionDownloadRate);

    }

    /**
     * Turns a byte count into a short label such as 1.2M/S or 850K/S by rewriting Formatter's unit
     * suffix. Only the " MB" and " kB" suffixes are rewritten; other units keep Formatter's own
     * text.
     */
    private String convertBytetoRead(long downloadRate) {
        return Formatter.formatShortFileSize(this, downloadRate).replace(" MB", "M/S").replace(" kB", "K/S");
    }

    /**
     * Cancels both pending IP timers first so only one show-and-refresh cycle runs. It then either
     * fetches the public address over HTTP or, once the address is known, shows the cached value.
     * An empty reply or an error leaves "-" and schedules nothing, so the cycle stops until the
     * method is called again.
     */
    private void getIPAddress() {
        clearHandlerIpAddress();
        if (this.ipAddressFromISP.equals("-")) {

            Request request = new Request.Builder()
                    .url("http://checkip.amazonaws.com/")
                    .get()
                    .build();
            Task task = new Task(this);
            task.setWebserviceListener(new Task.Callback() {
                @Override
                public void Complete(Task task) {
                    String ipAddressFromISPresult = task.getResult();
                    if (TextUtils.isEmpty(ipAddressFromISPresult)) {
                        ipAddressFromISP = "-";
                        Log.d("sybertv", "VodPlayerActivity : IP Address not found");
                    } else {
                        // Trimmed before storing; every later cycle reuses this value without
                        // another request.
                        ipAddressFromISP = ipAddressFromISPresult.trim();
                        showIPAddress();
                    }
                }

                @Override
                public void Error(int statusCode, String errorMsg) {
                    Log.e("error", errorMsg);
                    ipAddressFromISP = "-";
                    Log.d("sybertv", "VodPlayerActivity : IP Address not found");
                }
            });
            task.execute(request);

        } else {
            showIPAddress();
        }
    }

    /**
     * Shows the IP plus the username for 10000 ms, then hides the label and schedules the next
     * refresh.
     */
    private void showIPAddress() {
        long delayMillis = 10000;
        String showtxtip = ipAddressFromISP+" "+PrefUtils.getStringProperty(R.string.pref_username);
        txt_ip_address.setText(showtxtip);
        txt_ip_address.setVisibility(View.VISIBLE);
        handler_showIPAddress = new Handler(Looper.getMainLooper());
        runnable_showIPAddress = new Runnable() {
            public void run() {
                txt_ip_address.setVisibility(View.INVISIBLE);
                showIPAddressAgain();
            }
        };
        handler_showIPAddress.postDelayed(runnable_showIPAddress, delayMillis);
    }

    private void showIPAddressAgain() {
        // 1200000 ms is 20 minutes. The refresh calls getIPAddress, which finds the address cached
        // and shows it again, so the label appears for 10 s every 20 minutes.
        long delayMillis = 1200000;
        handler_showIPAddressAgain = new Handler(Looper.getMainLooper());
        runnable_showIPAddressAgain = new Runnable() {
            public void run() {
                getIPAddress();
            }
        };
        handler_showIPAddressAgain.postDelayed(runnable_showIPAddressAgain, delayMillis);
    }

    /**
     * Removes only the callbacks currently held in the fields. It is called before each new cycle
     * and from onDestroy, so the most recently scheduled timers do not fire afterwards.
     */
    private void clearHandlerIpAddress() {
        if(handler_showIPAddress != null && runnable_showIPAddress != null){
            handler_showIPAddress.removeCallbacks(runnable_showIPAddress);
        }
        if(handler_showIPAddressAgain != null && runnable_showIPAddressAgain != null){
            handler_showIPAddressAgain.removeCallbacks(runnable_showIPAddressAgain);
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it. The flag controls only the
     * spinner. The text is hidden when it is "-" or empty; otherwise it is shown after passing
     * through Utils.filterHideServer.
     */
    private void showProcessBar(boolean bar_starus, String bar_show_txt) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!bar_starus) {
                    process_player.setVisibility(View.GONE);
                } else {
                    process_player.setVisibility(View.VISIBLE);
                }

                if (bar_show_txt.equals("-") || bar_show_txt.length() == 0) {
                    txt_process_player.setText("-");
                    txt_process_player.setVisibility(View.GONE);
                } else {
                    txt_process_player.setText(Utils.filterHideServer(bar_show_txt));
                    txt_process_player.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    /**
     * Configures the view (key handling, controller, captions) and builds the player with a 50 s
     * buffer, an adaptive track selector and the app's FfmpegRenderersFactory. It must run before
     * playVDO, which uses player and dataSourceFactory.
     */
    private void _initExoPlayer() {

        playerView = findViewById(R.id.exoPlayerView);
        playerView.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter or D-pad centre opens a hidden controller on key release. Returning false
                // lets the view and onKeyDown still handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode ==KeyEvent.KEYCODE_DPAD_CENTER)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (!isPlayerControlShowing){
                            playerView.showController();
                        }
                    }
                }
                return false;

            }
        });
        // Focus on the view lets remote keys reach this listener.
        playerView.requestFocus();

        // The controller appears only on request, not automatically when playback starts or
        // pauses.
        playerView.setControllerAutoShow(false);
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Embedded styles and sizes are ignored, so every subtitle uses the white text with a
        // black outline set below.
        playerView.getSubtitleView().setApplyEmbeddedStyles(false);
        playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);
        playerView.getSubtitleView().setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null));


        int height = getResources().getDisplayMetrics().heightPixels;
        // Fixed pixel sizes apply only to displays exactly 1080 or 720 px tall (44 px and 30 px);
        // any other height keeps the view's default size.
        if (height == 1080) {
            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
        } else if (height == 720) {
            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        }

        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();

        // Connect and read timeouts are 100000 ms (100 s), and redirects between HTTP and HTTPS
        // are followed.
        dataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))
                        .setConnectTimeoutMs(100000)
                        .setReadTimeoutMs(100000).setAllowCrossProtocolRedirects(true);

        // Min and max are both 50000 ms, so the player keeps topping up to about 50 s ahead.
        // Playback starts once 2.5 s is buffered, or once 5 s is buffered after a stall.
        int minBufferMs = 50000;
        int maxBufferMs = 50000;
        int bufferForPlaybackMs = 2500;
        int bufferForPlaybackAfterRebufferMs = 5000;

        // With prioritizeTimeOverSizeThresholds false, loading also stops when the default byte
        // target is reached, even if less than 50 s is buffered.
        LoadControl loadControl = builder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());

        // An empty preferred text language leaves no subtitle language preferred. The
        // mixed-adaptiveness and exceed-constraint flags let the selector pick tracks even when
        // they break its usual limits. onSelectTracksEvent rebuilds the same flags.
        DefaultTrackSelector.Parameters.Builder tsParamsBuilder = trackSelector.buildUponParameters()
                .setPreferredTextLanguages("")
                .setAllowAudioMixedChannelCountAdaptiveness(true)
                .setAllowAudioMixedSampleRateAdaptiveness(true)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setExceedAudioConstraintsIfNecessary(true)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true);

        trackSelector.setParameters(tsParamsBuilder);

        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);


        // Lazy preparation defers preparing the source until the player needs it.
        player = new ExoPlayer.Builder(this, new FfmpegRenderersFactory(this)).setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setUseLazyPreparation(true)
                .build();

        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_DEFAULT);

        // The label shows the bytes-loaded figure of each bandwidth estimate, not bitrateEstimate,
        // formatted by convertBytetoRead.
        player.addAnalyticsListener(new AnalyticsListener() {

            @Override
            public void onBandwidthEstimate(@NonNull EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
                txt_downloadRate.setText(convertBytetoRead(totalBytesLoaded));
            }
        });

    }

    /**
     * Builds the HLS source, turns the subtitle JSON into side-loaded SubRip sources and list
     * entries, merges them, then seeks and prepares. The JSON is read as an array of objects with
     * subtitle_lang and subtitle_url. For example, two entries give the sources [video, sub0,
     * sub1] and the list entries [No Subtitle, sub0, sub1].
     */
    private void _startPlayback(String url, String subtitle) {

        findViewById(R.id.exoPlayerView).setVisibility(View.VISIBLE);
        // Non-IDR keyframes are allowed as sync points. The second argument exposes CEA-608
        // captions when the playlist declares none.
        HlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,     true);

        // Create a MediaItem with the HLS URI and build the media source.
        MediaItem mediaItemsMovie = new MediaItem.Builder().setUri(Uri.parse(url)).build();

        // Chunkless preparation lets the player prepare from playlist information without first
        // loading a media chunk.
        MediaSource mediaSource =
                new HlsMediaSource.Factory(dataSourceFactory)
                        .setExtractorFactory(hlsExtractorFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItemsMovie);

        // fountSubtitle counts the subtitle sources built and sizes the merged array below. It
        // stays 0 when the JSON is absent or skipped.
        int fountSubtitle = 0;
        MediaSource subtitleSources[] = new MediaSource[0];
        allSubtitle = new String[0];
        // Both branches put the No Subtitle item first in subtitlelist, which keeps list position
        // n pointing at allSubtitle[n - 1].
        if (subtitle != null && !TextUtils.isEmpty(subtitle)) {

            subtitlelist.add(new TracksItem("-", "No Subtitle"));

            try {
                JSONArray jsonArraySubtitle = new JSONArray(subtitle);

                // A one-element array is used only if its subtitle_lang is neither empty nor the
                // text "null". Otherwise no subtitle source is built and only No Subtitle is
                // listed.
                if (jsonArraySubtitle.length() == 1) {
                    JSONObject jsonSubtitle_check = jsonArraySubtitle.getJSONObject(0);
                    String subtitle_lang_check = jsonSubtitle_check.getString("subtitle_lang");
                    if (!subtitle_lang_check.equals("") && !subtitle_lang_check.equals("null")) {
                        subtitleSources = new MediaSource[jsonArraySubtitle.length()];
                        allSubtitle = new String[jsonArraySubtitle.length()];
                        for (int i = 0; i < jsonArraySubtitle.length(); i++) {
                            JSONObject jsonSubtitle = jsonArraySubtitle.getJSONObject(i);
                            String subtitle_lang = jsonSubtitle.getString("subtitle_lang");
                            String subtitle_url = jsonSubtitle.getString("subtitle_url");
                            subtitleForMediaItem =
                                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle_url))
                                            .setLanguage(subtitle_lang)
                                            .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                                            .build();

                            // Each subtitle is a separate single-sample source with duration 0.
                            // Load errors end that stream instead of failing playback, so a
                            // subtitle that cannot be fetched leaves the video playing.
                            subtitleSources[i] =
                                    new SingleSampleMediaSource.Factory(dataSourceFactory)
                                            .setTreatLoadErrorsAsEndOfStream(true)
                                            .createMediaSource(subtitleForMediaItem, 0L);
                            fountSubtitle = fountSubtitle + 1;

                            allSubtitle[i] = subtitle_lang;

                            // The list shows the language's display name in the device locale,
                            // e.g. code en gives English on an English device.
                            Locale locale = new Locale(subtitle_lang, "");
                            String nameCountry = locale.getDisplayLanguage();

                            subtitlelist.add(new TracksItem(subtitle_lang, nameCountry));

                        }
                    }

                } else {

                    // Arrays with zero or several entries are taken as they are; an empty array
                    // yields zero-length arrays and no subtitle sources.
                    subtitleSources = new MediaSource[jsonArraySubtitle.length()];
                    allSubtitle = new String[jsonArraySubtitle.length()];

                    for (int i = 0; i < jsonArraySubtitle.length(); i++) {

                        JSONObject jsonSubtitle = jsonArraySubtitle.getJSONObject(i);
                        String subtitle_lang = jsonSubtitle.getString("subtitle_lang");
                        String subtitle_url = jsonSubtitle.getString("subtitle_url");
                        subtitleForMediaItem =
                                new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle_url))
                                        .setLanguage(subtitle_lang)
                                        .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                                        .build();

                        subtitleSources[i] =
                                new SingleSampleMediaSource.Factory(dataSourceFactory)
                                        .setTreatLoadErrorsAsEndOfStream(true)
                                        .createMediaSource(subtitleForMediaItem, 0L);
                        fountSubtitle = fountSubtitle + 1;

                        allSubtitle[i] = subtitle_lang;

                        Locale locale = new Locale(subtitle_lang, "");
                        String nameCountry = locale.getDisplayLanguage();

                        subtitlelist.add(new TracksItem(subtitle_lang, nameCountry));

                    }

                }
            } catch (JSONException e) {
                // The parse error is recorded to Crashlytics and logged instead of being thrown.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                Log.e("sybertv", "ซับไตเติ้ลมีปัญหา");
            }
        } else {

            subtitlelist.add(new TracksItem("-", "No Subtitle"));
        }

        // The adapter gets the whole list, including the leading No Subtitle item.
        trackAdapter = new TracksAdapter(subtitlelist);
        listTracks.setAdapter(trackAdapter);

        // Slot 0 holds the video and slots 1 to n hold the subtitle sources, e.g. two subtitles
        // give an array of three.
        MediaSource mediaSources[] = new MediaSource[fountSubtitle + 1];
        mediaSources[0] = mediaSource;

        if (fountSubtitle > 0) {
            for (int t = 0; t < fountSubtitle; t++) {
                mediaSources[t + 1] = subtitleSources[t];
            }
        }

        // Merging plays all sources together, so the subtitles appear to the track selector as
        // text tracks of the video.
        MediaSource mediaSourceMerging = new MergingMediaSource(mediaSources);
        // Prepare the player with the source.

        player.setMediaSource(mediaSourceMerging);

        // When the controller shows, the track list and title appear and the detail panel hides.
        // When it hides, both go away, and the detail panel appears if the player is not playing,
        // so a paused video shows its details.
        playerView.setControllerVisibilityListener(new StyledPlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    select_tracks_layout.setVisibility(View.VISIBLE);
                    vod_name_layout.setVisibility(View.VISIBLE);
                    isPlayerControlShowing = true;
                    vod_detail_layout.setVisibility(View.GONE);
                    isDetailLayoutShowing = false;


                } else {
                    // Hide Track select list menu when player select control hide.
                    select_tracks_layout.setVisibility(View.GONE);
                    vod_name_layout.setVisibility(View.GONE);
                    isPlayerControlShowing = false;

                    if (!player.isPlaying()) {
                        vod_detail_layout.setVisibility(View.VISIBLE);
                        isDetailLayoutShowing = true;
                    }
                }
            }
        });

        // Seeking before prepare makes loading start at the resume position rather than at 0.
        if(timeLastPlayed >0){
            player.seekTo(timeLastPlayed);
        }
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);
        player.prepare();
    }

    private static final String PREF_PLAYBACK_POSITION = "playback_position";
    private static final String PREF_CURRENT_WINDOW = "current_window";
    private static final String PREF_PLAY_WHEN_READY = "play_when_ready";

    /**
     * Stores the fields as they are; the player is not asked for its position here.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(PREF_PLAYBACK_POSITION, playbackPosition);
        outState.putInt(PREF_CURRENT_WINDOW, currentWindow);
        outState.putBoolean(PREF_PLAY_WHEN_READY, playWhenReady);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        playbackPosition = savedInstanceState.getLong(PREF_PLAYBACK_POSITION);
        currentWindow = savedInstanceState.getInt(PREF_CURRENT_WINDOW);
        playWhenReady = savedInstanceState.getBoolean(PREF_PLAY_WHEN_READY);

    }

    /**
     * Called through EventBus when a track entry is chosen. Position 0 (No Subtitle) clears the
     * language preference. Position n prefers allSubtitle[n - 1], e.g. position 2 selects the
     * language of the second JSON entry. The other flags repeat those from _initExoPlayer so the
     * rebuilt parameters keep them.
     */
    @Subscribe
    public void onSelectTracksEvent(SelectTracksEvent event) {

        if(event.position >0){

            String trackselect[]={allSubtitle[event.position -1]};

            DefaultTrackSelector.Parameters.Builder tsParamsBuilder = trackSelector.buildUponParameters()
                    .setPreferredTextLanguages(trackselect)
                    .setAllowAudioMixedChannelCountAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true)
                    .setExceedRendererCapabilitiesIfNecessary(true);

            trackSelector.setParameters(tsParamsBuilder);
        }else{
            DefaultTrackSelector.Parameters.Builder tsParamsBuilder = trackSelector.buildUponParameters()
                    .setPreferredTextLanguages("")
                    .setAllowAudioMixedChannelCountAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true)
                    .setExceedRendererCapabilitiesIfNecessary(true);

            trackSelector.setParameters(tsParamsBuilder);

        }

    }

    public void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Clearing playWhenReady pauses while keeping the loaded media and position, unlike
     * stopPlayer.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    private void startPlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }
    /**
     * Maps the active network to one letter for the status line: W for Wi-Fi, M for mobile, L for
     * Ethernet, O for any other type, and "-" when none is active.
     */
    private String getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String  networkConnectStatus;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                networkConnectStatus = "W";
            }else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
                networkConnectStatus = "M";
            }else if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET){
                networkConnectStatus = "L";
            }else{
                networkConnectStatus = "O";
            }
        }else {
            networkConnectStatus = "-";
        }
        return networkConnectStatus;

    }

    /**
     * Binds CheckOnline with BIND_AUTO_CREATE and tells it which activity is calling. It is called
     * on every onResume and undone in onPause.
     */
    public void startCheckOnline(){
        Intent serviceIntent = new Intent(this, CheckOnline.class);
        serviceIntent.putExtra("callingActivity", "VodPlayerActivity");
        mServiceBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopCheckOnline(){
        if (mServiceBound && mServiceConnection != null) {
            Log.d("sybertv", "VodPlayerActivity : stopCheckOnline");
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    /**
     * Keeps the bound service instance in mCheckOnline and records the binding state that
     * stopCheckOnline checks.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CheckOnline.MyBinder myBinder = (CheckOnline.MyBinder) service;
            mCheckOnline = myBinder.getService();
            mServiceBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same Enter and centre rule as the player view's listener, for keys that reach the
        // activity; the key still goes on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode ==KeyEvent.KEYCODE_DPAD_CENTER){
            if (!isPlayerControlShowing){
                playerView.showController();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStart() {
        onScreenStatus = true;
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        // Each resume sets playWhenReady again and binds CheckOnline again.
        onScreenStatus = true;
        super.onResume();
        startPlayer();
        startCheckOnline();
    }

    @Override
    protected void onPause() {
        onScreenStatus = false;
        super.onPause();
        stopCheckOnline();
    }

    @Override
    protected void onStop() {
        onScreenStatus = false;
        Log.d("sybertv", "VodPlayerActivity : super.onStop");
        // A normal stop pauses playback so it can continue on return. After a back press the
        // player is already stopped and is left as it is.
        if (!status_BackPressed) {
            pausePlayer();
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.d("sybertv", "VodPlayerActivity : super.onBackPressed");
        // Back works in stages: it first hides the controller, then closes the detail panel, and
        // only then stops the player and leaves.
        if (isPlayerControlShowing) {
            playerView.hideController();
            isPlayerControlShowing = false;
        }  else if (isDetailLayoutShowing) {
            vod_detail_layout.setVisibility(View.GONE);
            isDetailLayoutShowing = false;
        }
        else {
            status_BackPressed = true;
            stopPlayer();
            super.onBackPressed();
        }
    }

    /**
     * Reads the position and duration in ms, posts the position as UpdateTimeLastPlayedEvent for
     * other subscribers and sends both to the backend. It needs a non-null player. Without a
     * numeric id nothing is saved. The result of the POST is only logged.
     */
    private void saveLastPostion() {
        playbackPosition = player.getCurrentPosition();
        playbackDuration = player.getDuration();
        Log.d("sybertv", "VodPlayerActivity : playbackPosition = " + playbackPosition);
        Log.d("sybertv", "VodPlayerActivity : playbackDuration = " + playbackDuration);
        int idInt;
        try {
            idInt = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return;
        }
        EventBus.getDefault().post(new UpdateTimeLastPlayedEvent(idInt,playbackPosition));
        // send to webservice
        // sent time last played to webservice

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id",id );
            jsonObject.put("type",type);
            jsonObject.put("timeLastPlayed",playbackPosition );
            // Duration is sent only when the intent gave none (0). ExoPlayer reports C.TIME_UNSET
            // while the duration is still unknown.
            if(timeDuration ==0){
                jsonObject.put("timeDuration",playbackDuration );
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("create json error",e.toString());
        }


        // The JSON body goes to the save endpoint with the token query added by ApiUtils. Task
        // runs the request and its callbacks only log.
        RequestBody formBody = RequestBody.create(ApiUtils.JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(ApiUtils.appendUri(ApiUtils.SAVE_TIME_LAST_PLAYED, ApiUtils.addToken()))
                .post(formBody)
                .build();
        Task task = new Task(this);
        task.setWebserviceListener(new Task.Callback() {
            JSONObject jsonObject;

            @Override
            public void Complete(Task task) {

                if (task.getResult() != null) {
                    try {
                        if (task.getResult() != null) {
                            jsonObject = new JSONObject(task.getResult());
                            try {
                                // Success is judged by the boolean status field of the reply.
                                boolean status = jsonObject.getBoolean("status");
                                if(status){
                                    Log.d("sybertv","VodPlayerActivity : Save time last played");
                                }else{
                                    Log.e("sybertv","VodPlayerActivity : Can't save time last played");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("sybertv","VodPlayerActivity : "+e.getMessage());
                    }
                }

            }

            @Override
            public void Error(int statusCode, String errorMsg) {
                Log.e("sybertv","VodPlayerActivity : "+errorMsg);
            }
        });

        task.execute(request);

    }

    @Override
    protected void onDestroy() {
        Log.d("sybertv", "VodPlayerActivity : onDestroy");
        // Order matters: the position is saved while the player still exists, then playback stops,
        // the player is released and dropped, the timers are cancelled and the service is unbound.
        saveLastPostion();
        stopPlayer();
        if (this.player != null) {
            player.release();
            player = null;
        }
        clearHandlerIpAddress();
        stopCheckOnline();
        super.onDestroy();
    }


    /**
     * Shows a pushed image in one of nine slots for duration ms. All slots are hidden first, so
     * only one pushed image shows at a time.
     */
    @Subscribe
    public void onShowImgOnPlayer(ShowImgOnPlayer event) {

        String image = event.image;
        String position = event.position;
        String duration = event.duration;

        // If any field is empty, the request is dropped with a log line.
        if (image.isEmpty() || position.isEmpty() || duration.isEmpty()) {
            Log.e("sybertv","VodPlayerActivity : ข้อมูลไม่ครบ");
        } else {

            img_push_one.setVisibility(View.GONE);
            img_push_two.setVisibility(View.GONE);
            img_push_three.setVisibility(View.GONE);
            img_push_four.setVisibility(View.GONE);
            img_push_five.setVisibility(View.GONE);
            img_push_six.setVisibility(View.GONE);
            img_push_seven.setVisibility(View.GONE);
            img_push_eight.setVisibility(View.GONE);
            img_push_nine.setVisibility(View.GONE);
            ImageView img_select;
            // Position names map to a 3x3 grid numbered one to nine row by row; an unknown name
            // falls back to the centre slot.
            if (position.equals("top-left")) {
                img_select = img_push_one;
            } else if (position.equals("top-center")) {
                img_select = img_push_two;
            } else if (position.equals("top-right")) {
                img_select = img_push_three;
            } else if (position.equals("left-center")) {
                img_select = img_push_four;
            } else if (position.equals("center")) {
                img_select = img_push_five;
            } else if (position.equals("right-center")) {
                img_select = img_push_six;
            } else if (position.equals("bottom-left")) {
                img_select = img_push_seven;
            } else if (position.equals("bottom-center")) {
                img_select = img_push_eight;
            } else if (position.equals("bottom-right")) {
                img_select = img_push_nine;
            } else {
                img_select = img_push_five;
            }
            img_select.setVisibility(View.VISIBLE);
            // On failure the listener returns false, so Glide shows the alert icon set as the
            // error drawable. On success the drawable is set by hand, and returning true keeps
            // Glide from setting it on the target again.
            GlideApp.with(getApplicationContext())
                    .load(image)
                    .apply(new RequestOptions()
                            .error(android.R.drawable.ic_dialog_alert)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.IMMEDIATE)
                            .skipMemoryCache(false)
                            .centerCrop()
                    )
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource,
                                                       boolean isFirstResource) {
                            img_select.setImageDrawable(resource);
                            return true;
                        }
                    })
                    .into(img_select);


            // duration must be a decimal number of milliseconds; Long.parseLong throws
            // NumberFormatException otherwise.
            long delayMillis = Long.parseLong(duration);

            // A pending hide from an earlier image is cancelled first, so it cannot hide the new
            // image early.
            if(this.handler_push != null && this.runnable_push != null){
                handler_push.removeCallbacks(runnable_push);
                handler_push = null;
                runnable_push = null;
            }

            handler_push = new Handler(Looper.getMainLooper());
            runnable_push = new Runnable() {
                public void run() {
                    img_select.setVisibility(View.GONE);
                }
            };
            handler_push.postDelayed(runnable_push, delayMillis);
        }


    }

    /**
     * Same slot layout and centre fallback as onShowImgOnPlayer, but for text; the hide timer goes
     * into handler_push_txt and runnable_push_txt, and a pending one from an earlier text is
     * cancelled first.
     */
    @Subscribe
    public void onShowTxtOnPlayer(ShowTxtOnPlayer event) {


        String text = event.text;
        String position = event.position;
        String duration = event.duration;

        if (text.isEmpty() || position.isEmpty() || duration.isEmpty()) {
            Log.e("sybertv","VodPlayerActivity : ข้อมูลไม่ครบ");
        } else {

            txt_push_one.setVisibility(View.GONE);
            txt_push_two.setVisibility(View.GONE);
            txt_push_three.setVisibility(View.GONE);
            txt_push_four.setVisibility(View.GONE);
            txt_push_five.setVisibility(View.GONE);
            txt_push_six.setVisibility(View.GONE);
            txt_push_seven.setVisibility(View.GONE);
            txt_push_eight.setVisibility(View.GONE);
            txt_push_nine.setVisibility(View.GONE);
            TextView txt_select;
            if (position.equals("top-left")) {
                txt_select = txt_push_one;
            } else if (position.equals("top-center")) {
                txt_select = txt_push_two;
            } else if (position.equals("top-right")) {
                txt_select = txt_push_three;
            } else if (position.equals("left-center")) {
                txt_select = txt_push_four;
            } else if (position.equals("center")) {
                txt_select = txt_push_five;
            } else if (position.equals("right-center")) {
                txt_select = txt_push_six;
            } else if (position.equals("bottom-left")) {
                txt_select = txt_push_seven;
            } else if (position.equals("bottom-center")) {
                txt_select = txt_push_eight;
            } else if (position.equals("bottom-right")) {
                txt_select = txt_push_nine;
            } else {
                txt_select = txt_push_five;
            }
            txt_select.setVisibility(View.VISIBLE);

            txt_select.setText(text);

            // For example, a duration of "5000" hides the text after 5 s.
            long delayMillis = Long.parseLong(duration);
            if (handler_push_txt != null && runnable_push_txt != null) {
                handler_push_txt.removeCallbacks(runnable_push_txt);
            }
            handler_push_txt = new Handler(Looper.getMainLooper());
            runnable_push_txt = new Runnable() {
                public void run() {
                    txt_select.setVisibility(View.GONE);
                }
            };
            handler_push_txt.postDelayed(runnable_push_txt, delayMillis);

        }

    }

    /**
     * Closes this screen on request; a text of "-" means no toast is shown.
     */
    @Subscribe
    public void onKillPlayer(KillPlayer event) {
        String text = event.text;
        if (!text.equals("-")) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Answers a status query with a NowPlayer event carrying the id, the type and the ms elapsed
     * since the extras were read, e.g. 60000 after one minute. Math.abs keeps the value
     * non-negative if the clock moves back.
     */
    @Subscribe
    public void onCheckPlayerNow(CheckPlayerNow event) {
        long player_time_now = System.currentTimeMillis();
        long play_long =  Math.abs(player_time_now - player_time_start);
        EventBus.getDefault().post(new NowPlayer(this.id,play_long, this.type));
    }

    @Subscribe
    public void onShowAlertDialog(ShowAlertDialog event) {
        // Shows the message, passed through Utils.fromHtml, in a dialog with one CLOSE button, and
        // only while the screen is in front.
        if (onScreenStatus) {
            String message = event.text;
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(Utils.fromHtml(message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "CLOSE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    @Subscribe
    public void onKillApp(KillApp event) {
        // Only while the screen is in front: shows the toast unless the text is "-", then calls
        // finishAffinity to finish every activity in this task.
        if (onScreenStatus) {
            String text = event.text;
            if (!text.equals("-")) {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
            finishAffinity();
        }
    }



}
