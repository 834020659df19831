/*
 * Plays a video-on-demand stream that is first handed to Libtvcar, then played in ExoPlayer once
 * the library reports a playable URL. onCreate builds the player, reads the intent extras and
 * calls playVDO, which attaches player listeners and calls Libtvcar.start. When a
 * TVCarService.TVCarPreparedMessage arrives over EventBus, _startPlayback merges an HLS source
 * with any SubRip subtitle sources, seeks to the saved position and starts. Other EventBus events
 * update the download-rate label and status text, switch the subtitle language, show timed image
 * or text overlays in a nine-slot grid, show dialogs, or close the screen. EventBus registration
 * spans onStart to onStop, the CheckOnline binding spans onResume to onPause, and onDestroy posts
 * the last position before it releases the player.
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
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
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
import com.brivetor.sybertv.main.event.TvcarShowProcessBar;
import com.brivetor.sybertv.main.event.TvcarUpdateOnInfo;
import com.brivetor.sybertv.main.event.UpdateTimeLastPlayedEvent;
import com.brivetor.sybertv.main.model.TracksItem;
import com.brivetor.sybertv.main.service.CheckOnline;
import com.brivetor.sybertv.main.service.TVCarService;
import com.brivetor.sybertv.main.util.ApiUtils;
import com.brivetor.sybertv.main.util.DisplayUtils;
import com.brivetor.sybertv.main.util.FfmpegRenderersFactory;
import com.brivetor.sybertv.main.util.GlideApp;
import com.brivetor.sybertv.main.util.PrefUtils;
import com.brivetor.sybertv.main.util.Utils;

import io.binstream.libtvcar.Libtvcar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodPlayerTvCarActivity extends AppCompatActivity {
    private static int EXO_PLAYER = 2;

    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back, so the
     * three values survive an activity re-creation.
     */
    private static final String PREF_CURRENT_WINDOW = "current_window";
    private static final String PREF_PLAYBACK_POSITION = "playback_position";
    private static final String PREF_PLAY_WHEN_READY = "play_when_ready";
    /**
     * Both come from the intent extras. id must parse as an int for saveLastPostion to post or
     * upload anything, and onCheckPlayerNow sends id and type back in a NowPlayer event.
     */
    private String id;
    private String type;
    /**
     * "-" marks the address as not yet known. getIPAddress fetches only while it holds "-", and an
     * empty reply or an error puts it back to "-", so the next call tries again.
     */
    private String ipAddressFromISP = "-";

    /**
     * Both are milliseconds read with getLong, which gives 0 when the extra is missing.
     * timeLastPlayed above 0 is the seek target in _startPlayback, and timeDuration of 0 makes
     * saveLastPostion send the player's own duration.
     */
    private long timeDuration;
    private long timeLastPlayed;
    /**
     * Set only when back actually leaves the screen. onStop then skips pausePlayer, because
     * onBackPressed has already stopped the player.
     */
    private boolean status_BackPressed = false;
    /**
     * Tracks the controller's visibility through the listener set in _startPlayback. The key
     * handlers and onBackPressed read it to decide between showing, hiding or leaving.
     */
    private boolean isPlayerControlShowing = false;
    private static int playerUsed = EXO_PLAYER;
    private View mLoadingView;
    private ProgressBar process_player;
    private TextView txt_process_player;

    private TextView txt_downloadRate;

    private ImageView logomini;

    /**
     * Latest raw rate from a TvcarUpdateOnInfo event, shown through convertBytetoRead.
     */
    private long mDlRate;

    /**
     * Wall-clock milliseconds taken when the extras are read. onCheckPlayerNow reports the time
     * elapsed since then, and the value stays 0 when there are no extras.
     */
    private long player_time_start;
    private Handler handler_autoHideControl;
    private Runnable runnable_autoHideControl;
    TextView txt_vod_name;
    FrameLayout vod_name_layout;

    /**
     * Each handler/runnable pair holds the pending hide for the current image or text overlay, so
     * a newer overlay event can cancel the old one before it fires.
     */
    private Handler handler_push;
    private Runnable runnable_push;
    private Handler handler_push_txt;
    private Runnable runnable_push_txt;

    /**
     * Nine overlay slots laid out as a grid, row by row from top-left to bottom-right.
     * onShowImgOnPlayer maps position names onto them, and the nine text views below follow the
     * same order.
     */
    private ImageView img_push_one;
    private ImageView img_push_two;
    private ImageView img_push_three;
    private ImageView img_push_four;
    private ImageView img_push_five;
    private ImageView img_push_six;
    private ImageView img_push_seven;
    private ImageView img_push_eight;
    private ImageView img_push_nine;

    private TextView txt_push_one;
    private TextView txt_push_two;
    private TextView txt_push_three;
    private TextView txt_push_four;
    private TextView txt_push_five;
    private TextView txt_push_six;
    private TextView txt_push_seven;
    private TextView txt_push_eight;
    private TextView txt_push_nine;

    CheckOnline mCheckOnline;

    /**
     * play_subtitle keeps the raw subtitle JSON from the extras until the prepared message
     * arrives. allSubtitle holds the parsed language codes in source order, and
     * onSelectTracksEvent indexes it with the picker position minus one.
     */
    String play_subtitle;
    String[] allSubtitle;

    /**
     * One HTTP factory serves both the HLS source and the subtitle sources. It is created in
     * _initExoPlayer, so that method must run before _startPlayback.
     */
    private DataSource.Factory dataSourceFactory;
    private StyledPlayerView playerView;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;

    /**
     * Holds only the most recently built subtitle configuration. Each loop pass overwrites it.
     */
    private MediaItem.SubtitleConfiguration subtitleForMediaItem;

    private TextView txt_ip_address;
    /**
     * The first pair hides the IP label after its display time, and the second pair schedules the
     * next refresh. clearHandlerIpAddress cancels whichever of them is pending.
     */
    private Handler handler_showIPAddress;
    private Runnable runnable_showIPAddress;

    private Handler handler_showIPAddressAgain;
    private Runnable runnable_showIPAddressAgain;

    FrameLayout select_tracks_layout;
    private RecyclerView listTracks;
    TracksAdapter trackAdapter;
    /**
     * Filled by _startPlayback, starting with a "No Subtitle" entry and then one entry per parsed
     * subtitle in JSON order. Picker position n therefore matches allSubtitle[n - 1].
     */
    List<TracksItem> subtitlelist = new ArrayList<>();
    LinearLayout vod_detail_layout;

    TextView txt_detail_vod_name;
    TextView txt_detail_vod_category;
    TextView txt_detail_vod_detail;
    TextView txt_detail_vod_episode;
    String vodname;
    /**
     * True while the paused-state detail panel is visible. onBackPressed closes that panel before
     * it lets the screen go.
     */
    boolean isDetailLayoutShowing = false;

    /**
     * These values round-trip through the saved instance state. playbackPosition is also refreshed
     * from the player in saveLastPostion.
     */
    private boolean playWhenReady = true;
    private int currentWindow;
    private long playbackPosition;
    private long playbackDuration;

    /**
     * True from onStart or onResume until onPause or onStop. onShowAlertDialog and onKillApp do
     * nothing while it is false.
     */
    private boolean onScreenStatus = true;

    /**
     * Set by a successful bindService or by onServiceConnected, and cleared on unbind or
     * disconnect. stopCheckOnline uses it so that unbindService runs only once per bind.
     */
    boolean mServiceBound = false;

    /**
     * Builds the views and the player, then reads the extras to fill the title and detail panels
     * and starts the link. Without extras or a link, only an error message is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.d("sybertv" , "VodPlayerTvCarActivity : Play with TVCAR");

        // finish() only schedules the close, so the rest of onCreate still runs after the toast.
        if (!Utils.isInternetConnectionAvailable(this)) {
            Toast.makeText(this, "Please check your internet..", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Stays visible until the player listener in playVDO sees STATE_READY.
        mLoadingView = findViewById(R.id.loading);

        // Has to come before playVDO, which stops and listens on the player this creates. It also
        // builds dataSourceFactory, which _startPlayback needs later.
        _initExoPlayer();

        vod_name_layout = findViewById(R.id.vod_name_layout);
        txt_vod_name = findViewById(R.id.txt_vod_name);
        txt_detail_vod_name = findViewById(R.id.txt_detail_vod_name);
        txt_detail_vod_category = findViewById(R.id.txt_detail_vod_category);
        txt_detail_vod_detail = findViewById(R.id.txt_detail_vod_detail);
        txt_detail_vod_episode = findViewById(R.id.txt_detail_vod_episode);
        vod_detail_layout = findViewById(R.id.vod_detail_layout);
        select_tracks_layout = findViewById(R.id.select_tracks_layout);
        listTracks = findViewById(R.id.listTracks);
        // Horizontal list for the subtitle picker. Its adapter is set only once _startPlayback has
        // built the track list.
        listTracks.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        process_player = findViewById(R.id.process_player);
        txt_process_player = findViewById(R.id.txt_process_player);
        txt_ip_address = findViewById(R.id.txt_ip_address);

        // GetIP Address
        getIPAddress();

        txt_downloadRate = findViewById(R.id.txt_downloadRate);
        logomini = findViewById(R.id.logomini);

        // push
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

        Bundle extras = this.getIntent().getExtras();

        String play_username = PrefUtils.getStringProperty(R.string.pref_username);
        // Day-month-year with hours and minutes, in the device locale. It makes up the first line
        // of the status text shown while the stream starts.
        String play_datetime = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date());
        // A single letter, W, M, L or O, or "-" when there is no active network (see
        // getConnectionType).
        String play_connection = getConnectionType();

        if( extras != null ) {
            id = extras.getString("id");
            type = extras.getString("type");
            timeLastPlayed = extras.getLong("timeLastPlayed");
            timeDuration = extras.getLong("timeDuration");

            player_time_start = System.currentTimeMillis();

            String play_url = extras.getString("tvcar");
            play_subtitle = extras.getString("subtitle");
            String play_ipaddress = extras.getString("ipaddress");

            // Each detail field is shown when the extra is non-empty. Otherwise the view gets "-"
            // and is hidden, and for the episode a value of "-" also counts as empty.
            if (extras.getString("vodcategory") != null && !TextUtils.isEmpty(extras.getString("vodcategory"))) {
                txt_detail_vod_category.setText(extras.getString("vodcategory"));
                txt_detail_vod_category.setVisibility(View.VISIBLE);
            } else {
                txt_detail_vod_category.setText("-");
                txt_detail_vod_category.setVisibility(View.GONE);
            }

            if (extras.getString("voddetail") != null && !TextUtils.isEmpty(extras.getString("voddetail"))) {
                txt_detail_vod_detail.setText(extras.getString("voddetail"));
                txt_detail_vod_detail.setVisibility(View.VISIBLE);
            } else {
                txt_detail_vod_detail.setText("-");
                txt_detail_vod_detail.setVisibility(View.GONE);
            }

            if (extras.getString("vodepisode") != null && !TextUtils.isEmpty(extras.getString("vodepisode")) && !extras.getString("vodepisode").equals("-")) {
                txt_detail_vod_episode.setText(extras.getString("vodepisode"));
                txt_detail_vod_episode.setVisibility(View.VISIBLE);
            } else {
                txt_detail_vod_episode.setText("-");
                txt_detail_vod_episode.setVisibility(View.GONE);
            }

            vodname = extras.getString("vodname");

            // The overlay title appends the episode while the detail panel keeps the plain name.
            // For example, vodname "Movie" with vodepisode "EP 3" shows "Movie (EP 3)" on the
            // overlay and "Movie" in the panel.
            if (vodname != null && !TextUtils.isEmpty(vodname)) {
                String vodname_show = vodname;

                if (extras.getString("vodepisode") != null && !TextUtils.isEmpty(extras.getString("vodepisode")) && !extras.getString("vodepisode").equals("-")) {
                    vodname_show  += " (" + extras.getString("vodepisode") + ")";
                }

                txt_vod_name.setText(vodname_show);
                txt_detail_vod_name.setText(vodname);
            } else {
                txt_vod_name.setText("-");
                txt_detail_vod_name.setText("-");
            }

            // The status text has two lines, the timestamp and then username, IP extra and
            // connection letter, such as "... W". The spinner stays on while Libtvcar prepares the
            // link.
            if (play_url != null && !TextUtils.isEmpty(play_url)) {

                // Show process bar
                showProcessBar(true, play_datetime + "\n" + play_username + " " + play_ipaddress + " " + play_connection);

                playVDO(play_url, play_subtitle);

            } else {

                // Show process bar
                showProcessBar(false, "Link not found. Please try again later.");

            }
        } else {

            // Show process bar
            showProcessBar(false, "Link not found. Please try again later.");

        }

    }

    /**
     * Stops any current playback, attaches the player listener and hands the link to Libtvcar.
     * Nothing plays here: _startPlayback runs only when a TVCarPreparedMessage arrives. The
     * subtitle argument is not used here, since the prepared handler reads play_subtitle directly.
     */
    private void playVDO(String vodLink, String subtitle) {
        player.stop();

        // Start reading the video player status
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.i("sybertv", "VodPlayerTvCarActivity : ExoPlayer onPlaybackStateChanged ...." + playbackState);
                // STATE_READY is the only state that hides the loading view. Buffering is only
                // logged.
                if (playbackState == Player.STATE_READY) {
                    mLoadingView.setVisibility(View.GONE);
                    Log.d("sybertv", "VodPlayerTvCarActivity : VOD can play.");
                }

                if(playbackState == Player.STATE_BUFFERING) {
                    Log.d("sybertv", "VodPlayerTvCarActivity : VOD Buffering.");
                }

            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Both branches turn off the spinner. Only HTTP data-source failures add their
                // filtered message text to the error shown.
                Throwable cause = error.getCause();
                if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    // An HTTP error occurred.
                    HttpDataSource.HttpDataSourceException httpError = (HttpDataSource.HttpDataSourceException) cause;
                    showProcessBar(false, "Error! Please try again. (" + Utils.getFilterError(httpError.getMessage()) + ")");
                } else {
                    // An error other than a HTTP occurred.
                    showProcessBar(false, "Error! Please try again.");
                }

            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // Each new video size moves the logo and the rate label, so they stay inside the
                // right edge of the picture.
                setPositionLogo(videoSize.width, videoSize.height);
            }
        });

        Libtvcar.start(vodLink);
    }

    /**
     * Works out the width of the video as fit-scaled on screen, then places the logo and the rate
     * label so that each right edge sits 20 px inside the video's right edge. For example, on a
     * 1920x1080 screen a 1440x1080 video has aspect 1.333. Scaling to full width would need height
     * 1440, which exceeds 1080, so the height is clamped to 1080 and the width becomes 1440. The
     * logo x is then 960 + 720 - (logoWidth + 20), which is 1560 for a 100 px logo.
     */
    private void setPositionLogo(int movWidth, int movHieght) {
        // Get Center screen
        int screenWidth = DisplayUtils.getScreenWidth(this);
        int screenWidthCenter = screenWidth/2;

        int screenHeight = DisplayUtils.getScreenHeight(this);

        int imageWidth = movWidth;
        int imageHeight = movHieght;

        // Get the aspect ratio of the image
        float aspectRatio = (float) imageWidth / imageHeight;

        // Calculate the height based on the screen width
        int targetWidth = screenWidth;
        int targetHeight = (int) (targetWidth / aspectRatio);

        // If the target height exceeds the screen height, adjust the dimensions accordingly
        if (targetHeight > screenHeight) {
            targetHeight = screenHeight;
            targetWidth = (int) (targetHeight * aspectRatio);

            // If the target width now exceeds the screen width, adjust again
            if (targetWidth > screenWidth) {
                aspectRatio = (float) screenWidth / targetWidth;

                targetWidth = screenWidth;
                targetHeight = (int) (targetWidth / aspectRatio);
            }
        }

        // Check the size of the image inside the screen
        int imageWidthinScreen = targetWidth;

        // Get the center of the image in the screen
        int imageWidthCenter = imageWidthinScreen / 2;

        // getWidth() is 0 until the view has been laid out, and then the offset is just the 20 px
        // margin.
        int logoWidth = logomini.getWidth();
        int logoWidthMarginRight = logoWidth + 20;

        // Set Logo Position
        int positionLogomini = screenWidthCenter+imageWidthCenter-logoWidthMarginRight;
        logomini.setX(positionLogomini);

        int downloadRateWidth = txt_downloadRate.getWidth();
        int downloadRateWidthMarginRight = downloadRateWidth + 20;

        // Set DownloadRate Position
        int positionDownloadRate = screenWidthCenter+imageWidthCenter-downloadRateWidthMarginRight;
        txt_downloadRate.setX(positionDownloadRate);

    }

    /**
     * Formats the byte count with the platform formatter, then rewrites the unit. Where the
     * formatter produces " MB" or " kB", "1.2 MB" becomes "1.2M/S" and "850 kB" becomes "850K/S";
     * other units such as B or GB pass through unchanged.
     */
    private String convertBytetoRead(long downloadRate) {
        return Formatter.formatShortFileSize(this, downloadRate).replace(" MB", "M/S").replace(" kB", "K/S");
    }

    /**
     * Starts or continues the IP-label cycle. Pending timers are cleared first, so only one cycle
     * runs at a time. The address is fetched only while it is unknown; once known, later calls
     * reuse it and go straight to showing it. After an empty reply or an error nothing is
     * rescheduled, so the cycle stops until getIPAddress is called again.
     */
    private void getIPAddress() {

        clearHandlerIpAddress();

        if (ipAddressFromISP.equals("-")) {

            // Plain GET to a public service that returns the caller's public IP address as text.
            // The result is trimmed before use, because the reply ends with a newline.
            Request request = new Request.Builder()
                    .url("http://checkip.amazonaws.com/")
                    .get()
                    .build();

            Task task = new Task(VodPlayerTvCarActivity.this);
            task.setWebserviceListener(new Task.Callback() {
                @Override
                public void Complete(Task task) {

                    String ipAddressFromISPresult = task.getResult();

                    if (TextUtils.isEmpty(ipAddressFromISPresult)) {
                        ipAddressFromISP = "-";
                        Log.d("sybertv", "VodPlayerTvCarActivity : IP Address not found");
                    } else {

                        ipAddressFromISP = ipAddressFromISPresult.trim();

                        // Show IP Address
                        showIPAddress();

                    }
                }

                @Override
                public void Error(int statusCode, String errorMsg) {
                    Log.e("error", errorMsg);
                    ipAddressFromISP = "-";
                    Log.d("sybertv", "VodPlayerTvCarActivity : IP Address not found");
                }
            });

            task.execute(request);

        } else {
            showIPAddress();
        }

    }

    /**
     * Shows "address username" for 10 seconds, hides it, then hands over to showIPAddressAgain. A
     * cycle that starts at t = 0 hides the label at 10 s and calls getIPAddress again at 1,210 s.
     */
    private void showIPAddress() {
        long delayMillis = 10000; // Hide after 10 seconds
        String showtxtip = ipAddressFromISP + " " + PrefUtils.getStringProperty(R.string.pref_username);

        txt_ip_address.setText(showtxtip);
        txt_ip_address.setVisibility(View.VISIBLE);

        // Show Ip Address
        handler_showIPAddress = new Handler(Looper.getMainLooper());
        runnable_showIPAddress = new Runnable() {
            public void run() {
                txt_ip_address.setVisibility(View.INVISIBLE);
                // Get Show IP address again
                showIPAddressAgain();
            }
        };
        // Send runnable to handler
        handler_showIPAddress.postDelayed(runnable_showIPAddress, delayMillis);
    }

    /**
     * Waits 20 minutes and then re-enters getIPAddress, which closes the show/hide/refresh loop.
     */
    private void showIPAddressAgain() {
        long delayMillis = 1200000; // Show again after 20 minutes

        // Get IP Address again
        handler_showIPAddressAgain = new Handler(Looper.getMainLooper());
        runnable_showIPAddressAgain = new Runnable() {
            public void run() {
                getIPAddress();
            }
        };
        // Send runnable to handler
        handler_showIPAddressAgain.postDelayed(runnable_showIPAddressAgain, delayMillis);
    }

    // Clear Handler IP Address
    private void clearHandlerIpAddress() {
        // Show IP Address
        if (handler_showIPAddress != null && runnable_showIPAddress != null) {
            handler_showIPAddress.removeCallbacks(runnable_showIPAddress);
        }

        // Get IP Address Again
        if (handler_showIPAddressAgain != null && runnable_showIPAddressAgain != null) {
            handler_showIPAddressAgain.removeCallbacks(runnable_showIPAddressAgain);
        }
    }

    /**
     * Posts to the UI thread, because callers include EventBus handlers and player callbacks that
     * may run on other threads. bar_starus switches the spinner, and text that is "-" or empty
     * hides the label. Any other text passes through Utils.filterHideServer before it is shown.
     */
    private void showProcessBar(final boolean bar_starus, final String bar_show_txt) {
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
     * Configures the player view, the subtitle styling, the HTTP data source, buffering and track
     * selection, then builds the single ExoPlayer that the rest of the class shares. It must run
     * before playVDO or _startPlayback touches player or dataSourceFactory.
     */
    private void _initExoPlayer() {

        playerView = findViewById(R.id.exoPlayerView);

        // Returning false lets the key continue to the view's normal handling. The controller is
        // shown only on key-up of Enter or D-pad centre, and only while it is hidden.
        playerView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !isPlayerControlShowing) {
                        playerView.showController();
                    }
                }
                return false;
            }
        });

        playerView.requestFocus();
        // The controller never appears on its own; it shows only through the key handlers here and
        // in onKeyDown.
        playerView.setControllerAutoShow(false);
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        // Embedded styles and font sizes are ignored, so every subtitle uses the white text with a
        // black outline set below.
        playerView.getSubtitleView().setApplyEmbeddedStyles(false);
        playerView.getSubtitleView().setApplyEmbeddedFontSizes(false);
        playerView.getSubtitleView().setStyle(
                new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT,
                        Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null));

        // Only exact pixel heights of 1080 and 720 get a fixed size, 44 px and 30 px. Any other
        // display height keeps the view's default subtitle size.
        int height = getResources().getDisplayMetrics().heightPixels;
        if (height == 1080) {

            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, 44);

        } else if (height == 720) {

            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, 30);

        }

        final DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Connect and read timeouts are 100,000 ms each, or 100 seconds. Cross-protocol redirects
        // allow an http link to redirect to https and back.
        dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, getString(R.string.app_name)))
                .setConnectTimeoutMs(100000)
                .setReadTimeoutMs(100000)
                .setAllowCrossProtocolRedirects(true);

        // Buffers at least 50 s and at most 50 s, needs 2.5 s to start playing and 5 s to resume
        // after a rebuffer. With no byte target set, the load control uses its default size
        // target, and because time is not prioritised over size, hitting that size can stop
        // loading before 50 s is buffered.
        LoadControl loadControl = builder
                .setBufferDurationsMs(50000,
                        50000,
                        2500,
                        5000)
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // onSelectTracksEvent reapplies this same parameter set, changing only the preferred text
        // language.
        trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
        final DefaultTrackSelector.Parameters.Builder tsParamsBuilder = trackSelector.buildUponParameters()
                .setPreferredTextLanguages("")

                // To Enable audio tracks from multiple container streams.
                .setAllowAudioMixedChannelCountAdaptiveness(true)
                .setAllowAudioMixedSampleRateAdaptiveness(true)

                // To Enable adaptation between supported MIME types to provide further dynamic audio.
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)

                // To Enable non-seamless adaptation between formats, when it is explicitly allowed using setAllowVideoNonSeamlessAdaptiveness(true).
                .setAllowVideoNonSeamlessAdaptiveness(true)

                // To Allow exceeding of any constraints, if it is set to true.
                .setExceedAudioConstraintsIfNecessary(true)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                ;
        trackSelector.setParameters(tsParamsBuilder);

        final MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(
                dataSourceFactory);

        // Renderers come from the app's FfmpegRenderersFactory. Lazy preparation defers source
        // preparation until the player is prepared.
        player = new ExoPlayer.Builder(this,
                new FfmpegRenderersFactory(this))
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setUseLazyPreparation(true)
                .build();
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

    }

    /**
     * Builds the HLS source for the URL reported by Libtvcar and merges it with one SubRip source
     * per subtitle entry. It fills the subtitle picker, hooks up controller visibility, then seeks
     * and prepares. The subtitle argument is a JSON array of objects with subtitle_lang and
     * subtitle_url keys. For example, two entries "en" and "th" give three merged sources, with
     * allSubtitle set to {"en", "th"} and picker entries No Subtitle, English, Thai.
     */
    private void _startPlayback(String url, String subtitle) {
        findViewById(R.id.exoPlayerView).setVisibility(View.VISIBLE);
        int fountSubtitle = 0;

        // Non-IDR keyframes are accepted in TS segments, and chunkless preparation lets the HLS
        // source prepare from the playlist alone.
        final DefaultHlsExtractorFactory defaultHlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true);
        MediaItem mediaItemsMovie = new MediaItem.Builder().setUri(Uri.parse(url)).build();
        MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .setExtractorFactory(defaultHlsExtractorFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItemsMovie);

        // Empty defaults stand for "no subtitles". They remain when the JSON is absent, fails to
        // parse, or is a single entry with no usable language.
        MediaSource[] subtitleSources = new MediaSource[0];
        allSubtitle = new String[0];

        if (subtitle != null && !TextUtils.isEmpty(subtitle)) {

            subtitlelist.add(new TracksItem("-", "No Subtitle"));

            try {

                JSONArray jsonArraySubtitle = new JSONArray(subtitle);

                // A one-element array is used only when its language is neither "" nor the literal
                // "null", which is what getString yields for a JSON null. Arrays with two or more
                // entries skip this check.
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

                            // A failed subtitle download is treated as the end of that text track,
                            // so it does not stop the video.
                            subtitleSources[i] = new SingleSampleMediaSource.Factory(dataSourceFactory)
                                    .setTreatLoadErrorsAsEndOfStream(true)
                                    .createMediaSource(subtitleForMediaItem, 0L);
                            // Counts only fully built sources. If a later entry throws
                            // JSONException, the sources already built remain consistent with this
                            // count.
                            fountSubtitle += 1;

                            allSubtitle[i] = subtitle_lang;

                            // Turns the code into a display name in the device locale, such as
                            // "en" to "English". A code with no known name comes back as the code
                            // itself.
                            Locale locale = new Locale(subtitle_lang, "");

                            String nameCountry = locale.getDisplayLanguage();

                            subtitlelist.add(new TracksItem(subtitle_lang, nameCountry));

                        }

                    }

                } else {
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

                        subtitleSources[i] = new SingleSampleMediaSource.Factory(dataSourceFactory)
                                .setTreatLoadErrorsAsEndOfStream(true)
                                .createMediaSource(subtitleForMediaItem, 0L);
                        fountSubtitle += 1;
                        allSubtitle[i] = subtitle_lang;

                        Locale locale = new Locale(subtitle_lang, "");

                        String nameCountry = locale.getDisplayLanguage();

                        subtitlelist.add(new TracksItem(subtitle_lang, nameCountry));

                    }
                }

            } catch (JSONException e) {
                // A malformed array or a missing key ends parsing here. The picker keeps the
                // entries added so far, and playback still starts.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                Log.e("sybertv", "ซับไตเติ้ลมีปัญหา");
            }
        } else {

            subtitlelist.add(new TracksItem("-", "No Subtitle"));

        }

        trackAdapter = new TracksAdapter(subtitlelist);
        listTracks.setAdapter(trackAdapter);

        // Slot 0 is the video, and slots 1 to fountSubtitle are the subtitles in JSON order. With
        // two subtitles the array has length 3.
        MediaSource[] mediaSources = new MediaSource[fountSubtitle + 1];
        mediaSources[0] = mediaSource;

        if (fountSubtitle > 0) {
            for (int i = 0; i < fountSubtitle; i++) {
                mediaSources[i + 1] = subtitleSources[i];
            }
        }

        // Merging exposes the video and every subtitle file as tracks of one timeline, so the
        // track selector can choose among the text tracks by language.
        MediaSource mediaSourceMerging = new MergingMediaSource(mediaSources);

        player.setMediaSource(mediaSourceMerging);

        // When the controller shows, the picker and title appear and the detail panel closes. When
        // it hides, the picker and title go, and the detail panel opens only if playback is
        // paused.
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

        // restore state, etc.
        if (timeLastPlayed > 0) {
            player.seekTo(timeLastPlayed);
        }

        player.setPlayWhenReady(true);
        playerView.setPlayer(player);
        player.prepare();

    }

    /**
     * Stores the three fields as they stand. Nothing here reads the live player.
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
     * Picker position 0 is "No Subtitle" and resets the preferred text language to "". Position n
     * selects allSubtitle[n - 1]; with allSubtitle {"en", "th"}, position 2 prefers "th". The
     * other parameters repeat those set in _initExoPlayer.
     */
    @Subscribe
    public void onSelectTracksEvent(SelectTracksEvent event) {

        if (event.position > 0) {
            String[] allSelect = {allSubtitle[event.position - 1]};

            final DefaultTrackSelector.Parameters.Builder tsParamsBuilder = trackSelector.buildUponParameters()
                    .setPreferredTextLanguages(allSelect)

                    // To Enable audio tracks from multiple container streams.
                    .setAllowAudioMixedChannelCountAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)

                    // To Enable adaptation between supported MIME types to provide further dynamic audio.
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)

                    // To Enable non-seamless adaptation between formats, when it is explicitly allowed using setAllowVideoNonSeamlessAdaptiveness(true).
                    .setAllowVideoNonSeamlessAdaptiveness(true)

                    // To Allow exceeding of any constraints, if it is set to true.
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true)
                    .setExceedRendererCapabilitiesIfNecessary(true);

            trackSelector.setParameters(tsParamsBuilder);
        } else {
            final DefaultTrackSelector.Parameters.Builder tsParamsBuilder = trackSelector.buildUponParameters()
                    .setPreferredTextLanguages("")

                    // To Enable audio tracks from multiple container streams.
                    .setAllowAudioMixedChannelCountAdaptiveness(true)
                    .setAllowAudioMixedSampleRateAdaptiveness(true)

                    // To Enable adaptation between supported MIME types to provide further dynamic audio.
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)

                    // To Enable non-seamless adaptation between formats, when it is explicitly allowed using setAllowVideoNonSeamlessAdaptiveness(true).
                    .setAllowVideoNonSeamlessAdaptiveness(true)

                    // To Allow exceeding of any constraints, if it is set to true.
                    .setExceedAudioConstraintsIfNecessary(true)
                    .setExceedVideoConstraintsIfNecessary(true)
                    .setExceedRendererCapabilitiesIfNecessary(true);

            trackSelector.setParameters(tsParamsBuilder);
        }

    }

    /**
     * Only events whose status is "yes" update the label.
     */
    @Subscribe
    public void onTvcarUpdateOnInfo(TvcarUpdateOnInfo event) {
        if (event.status_TvcarUpdateOnInfo.equals("yes")) {
            mDlRate = event.mDlRate_TvcarUpdateOnInfo;
            txt_downloadRate.setText(convertBytetoRead(mDlRate));
        }
    }

    /**
     * Only events whose status is "yes" are applied. showProcessBar itself moves the update onto
     * the UI thread.
     */
    @Subscribe
    public void onTvcarShowProcessBar(TvcarShowProcessBar event) {
        if (event.status_TvcarShowProcessBar.equals("yes")) {
            showProcessBar(event.show_TvcarShowProcessBar, event.text_TvcarShowProcessBar);
        }
    }

    /**
     * Delivered on the main thread. It starts playback with the URL that Libtvcar reports and the
     * subtitle JSON kept from the extras, whatever errno holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TVCarService.TVCarPreparedMessage preparedMsg) {
        Log.d("sybertv", "VodPlayerTvCarActivity : BSVODService.BSServicePreparedMessage:" + preparedMsg.errno + " url:" + preparedMsg.url);
        _startPlayback(preparedMsg.url, play_subtitle);
    }

    /**
     * A zero errno is ignored. Any other value is shown as "[errno] message" with the spinner off,
     * for example "[5] ...".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TVCarService.BSServiceStopMessage stopMsg) {
        Log.d("sybertv", "VodPlayerTvCarActivity : BSVODService.BSServiceStopMessage:" + stopMsg.errno + " msg:" + stopMsg.message);
        if (stopMsg.errno != 0) {
            showProcessBar(false, "[" + stopMsg.errno + "] " + stopMsg.message);
        }
    }

    public void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Pausing and resuming only toggle playWhenReady. The buffered state and the position are
     * kept.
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
     * Maps the active network to a letter: W for Wi-Fi, M for mobile, L for Ethernet, O for any
     * other type, and "-" when there is no active network.
     */
    private String getConnectionType() {
        String networkConnectStatus;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null) {

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                networkConnectStatus = "W";

            } else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
                networkConnectStatus = "M";

            } else if(activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET){
                networkConnectStatus = "L";

            } else {
                networkConnectStatus = "O";

            }
        } else {

            networkConnectStatus = "-";

        }
        return networkConnectStatus;
    }

    /**
     * The extra tells CheckOnline which screen bound it. BIND_AUTO_CREATE starts the service if
     * needed, and a true return already counts as bound.
     */
    public void startCheckOnline() {
        Intent intent = new Intent(this, CheckOnline.class);
        intent.putExtra("callingActivity", "VodPlayerTvCarActivity");
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds when mServiceBound is set: by a successful bindService, even before the connection
     * arrives, or by onServiceConnected.
     */
    public void stopCheckOnline() {
        if(mServiceBound && mServiceConnection != null) {
            Log.d("sybertv", "VodPlayerTvCarActivity : stopCheckOnline");
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Assumes the binder is CheckOnline's own MyBinder, which holds for a same-process
            // bind to that service.
            CheckOnline.MyBinder myBinder = (CheckOnline.MyBinder) service;
            mCheckOnline = myBinder.getService();
            mServiceBound = true;

        }
    };

    /**
     * Shows the controller for Enter or D-pad centre when it is hidden, then still hands the key
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

            if (!isPlayerControlShowing) {
                playerView.showController();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registration lasts from onStart to onStop, so EventBus events reach this screen only while
     * it is started and the register/unregister calls stay paired.
     */
    @Override
    protected void onStart() {
        onScreenStatus = true;
        super.onStart();

        EventBus.getDefault().register(this);
    }

    /**
     * Resumes playback and binds CheckOnline each time the screen comes to the front. onPause
     * undoes the bind.
     */
    @Override
    protected void onResume() {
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

    /**
     * Pauses only when the stop did not come from leaving with back. The unregister pairs with the
     * register in onStart.
     */
    @Override
    protected void onStop() {
        onScreenStatus = false;

        Log.d("sybertv", "VodPlayerTvCarActivity : super.onStop");

        if (!status_BackPressed) {
            pausePlayer();
        }

        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Back works in steps: the first press hides the controller, the next closes the detail panel,
     * and only then does it stop the player and leave. With the controller up and playback paused,
     * that takes three presses.
     */
    @Override
    public void onBackPressed() {
        Log.d("sybertv", "VodPlayerTvCarActivity : super.onBackPressed");

        if (isPlayerControlShowing) {
            playerView.hideController();
            isPlayerControlShowing = false;
        } else if (isDetailLayoutShowing) {
            vod_detail_layout.setVisibility(View.GONE);
            isDetailLayoutShowing = false;
        } else {
            status_BackPressed = true;

            stopPlayer();

            super.onBackPressed();
        }

    }

    /**
     * Must run while player is still non-null, because it reads position and duration from it.
     * onDestroy calls it before stopPlayer() and before the field is nulled. Unless id is a
     * decimal integer string, nothing is saved.
     */
    private void saveLastPostion() {
        playbackPosition = player.getCurrentPosition();
        playbackDuration = player.getDuration();

        Log.d("sybertv", "VodPlayerTvCarActivity : playbackPosition = " + playbackPosition);
        Log.d("sybertv", "VodPlayerTvCarActivity : playbackDuration = " + playbackDuration);

        int idInt;
        try {
            idInt = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return;
        }
        // Tells other subscribers the new position before the server upload begins.
        EventBus.getDefault().post(new UpdateTimeLastPlayedEvent(idInt, playbackPosition));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("type", type);
            jsonObject.put("timeLastPlayed", playbackPosition);
            // The duration is sent only when the extras did not provide one, meaning timeDuration
            // is 0.
            if(timeDuration == 0) {
                jsonObject.put("timeDuration", playbackDuration);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("create json error", e.toString());
        }

        // Posts the JSON body with the token appended to the endpoint's query.
        RequestBody formBody = RequestBody.create(ApiUtils.JSON, jsonObject.toString());

        Request request = new Request.Builder()
                .url(ApiUtils.appendUri(ApiUtils.SAVE_TIME_LAST_PLAYED, ApiUtils.addToken()))
                .post(formBody)
                .build();

        Task task = new Task(VodPlayerTvCarActivity.this);
        task.setWebserviceListener(new Task.Callback() {

            // This field belongs to the callback object and is separate from the request's
            // jsonObject above.
            JSONObject jsonObject;

            @Override
            public void Complete(Task task) {
                if (task.getResult() != null) {

                    try {
                        if (task.getResult() != null) {

                            this.jsonObject = new JSONObject(task.getResult());

                            try {

                                // The reply must carry a boolean "status". If the key is missing,
                                // the JSONException is recorded and nothing else happens.
                                boolean status = jsonObject.getBoolean("status");

                                if (status) {
                                    Log.d("sybertv", "VodPlayerTvCarActivity : Save time last played");
                                } else {
                                    Log.e("sybertv", "VodPlayerTvCarActivity : Can't save time last played");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("sybertv", "VodPlayerTvCarActivity : " + e.getMessage());
                    }

                }
            }

            @Override
            public void Error(int statusCode, String errorMsg) {
                Log.e("sybertv", "VodPlayerTvCarActivity : " + errorMsg);
            }

        });
        task.execute(request);
    }

    @Override
    protected void onDestroy() {
        Log.d("sybertv", "VodPlayerTvCarActivity : onDestroy");

        // Order matters: the position is read and posted before the player is stopped, released
        // and dropped below.
        saveLastPostion();

        stopPlayer();
        if (player != null) {
            player.release();
            player = null;
        }
        // Cancels any pending IP show or refresh, so no timer touches the views after destroy.
        // stopCheckOnline does nothing here if onPause already unbound.
        clearHandlerIpAddress();
        stopCheckOnline();

        super.onDestroy();
    }

    /**
     * Shows one pushed image in the named slot and hides it after the given number of
     * milliseconds. All nine slots are hidden first, so only one image is visible at a time. An
     * unknown position name falls back to the centre slot. For example, "bottom-right" with
     * duration "5000" shows the ninth slot for 5 seconds. A duration that is not a number throws
     * NumberFormatException after the image has been shown.
     */
    @Subscribe
    public void onShowImgOnPlayer(ShowImgOnPlayer event) {

        String image = event.image;
        String position = event.position;
        String duration = event.duration;

        if (!image.isEmpty() && !position.isEmpty() && !duration.isEmpty()) {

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

            // Returning true from onResourceReady tells Glide the drawable has been handled, so
            // the listener sets it itself. Returning false on failure lets Glide show the error
            // drawable.
            GlideApp.with(getApplicationContext()).load(image)
                    .apply(new RequestOptions()
                            .error(android.R.drawable.ic_dialog_alert)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.IMMEDIATE)
                            .skipMemoryCache(false)
                            .centerCrop())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            img_select.setImageDrawable(resource);
                            return true;
                        }
                    })
                    .into(img_select);

            long delayMillis = Long.parseLong(duration);
            // Cancels the pending hide from an earlier image, so the new image gets its full
            // duration.
            if (handler_push != null && runnable_push != null) {
                handler_push.removeCallbacks(runnable_push);
                handler_push = null;
                runnable_push = null;
            }

            handler_push = new Handler(Looper.getMainLooper());
            runnable_push = new Runnable() {
                @Override
                public void run() {
                    img_select.setVisibility(View.GONE);
                }
            };
            handler_push.postDelayed(runnable_push, delayMillis);
        } else {
            Log.e("sybertv", "VodPlayerTvCarActivity : ข้อมูลไม่ครบ");
        }
    }

    /**
     * Text slots and image slots are separate views with separate timers, so a text and an image
     * can be on screen together.
     */
    @Subscribe
    public void onShowTxtOnPlayer(ShowTxtOnPlayer event) {

        String text = event.text;
        String position = event.position;
        String duration = event.duration;

        // Same rules as the image overlay: non-null, non-empty fields, a numeric millisecond
        // duration, and the centre slot for an unknown position. The text has its own hide timer,
        // and a pending one from an earlier text is cancelled first.
        if (!text.isEmpty() && !position.isEmpty() && !duration.isEmpty()) {

            // Hiding all nine text slots first keeps at most one pushed text visible.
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

            long delayMillis = Long.parseLong(duration);
            if (handler_push_txt != null && runnable_push_txt != null) {
                handler_push_txt.removeCallbacks(runnable_push_txt);
            }

            handler_push_txt = new Handler(Looper.getMainLooper());
            runnable_push_txt = new Runnable() {
                @Override
                public void run() {
                    txt_select.setVisibility(View.GONE);
                }
            };
            handler_push_txt.postDelayed(runnable_push_txt, delayMillis);

        } else {
            Log.e("sybertv", "VodPlayerTvCarActivity : ข้อมูลไม่ครบ");
        }

    }

    /**
     * A text of "-" closes without a toast. Only this activity finishes, and its onDestroy still
     * saves the position.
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
     * Replies with the time played so far in milliseconds. A start at 1,000,000 and a check at
     * 1,090,000 reports 90,000. The absolute value keeps the result non-negative if the clock has
     * moved backwards.
     */
    @Subscribe
    public void onCheckPlayerNow(CheckPlayerNow event) {
        long player_time_now = System.currentTimeMillis();
        long play_long = Math.abs(player_time_now - player_time_start);

        EventBus.getDefault().post(new NowPlayer(id, play_long, type));
    }

    /**
     * Shown only while the screen is on screen. The message is rendered as HTML through
     * Utils.fromHtml, and CLOSE just cancels the dialog.
     */
    @Subscribe
    public void onShowAlertDialog(ShowAlertDialog event) {

        if (onScreenStatus) {
            String message = event.text;

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setMessage(Utils.fromHtml(message));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "CLOSE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }

    }

    /**
     * Ignored while off screen. Otherwise it shows the text unless it is "-", then finishAffinity
     * closes this activity and those below it in the task that share its affinity.
     */
    @Subscribe
    public void onKillApp(KillApp event) {

        if (onScreenStatus) {
            String text = event.text;

            if (!text.equals("-")) {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }

            finishAffinity();
        }
    }

}
