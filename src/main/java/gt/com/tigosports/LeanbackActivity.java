/*
 * Plays one video stream described by the launching intent's extras (HLS, or DASH with a Widevine
 * license) and can wrap it with IMA ads. It reports playback to the rest of the app as synchronous
 * local broadcasts, mostly on "evenPlayExoplayer". onCreate registers the "exitPlayer" and
 * "ClosePIPExoplayer" receivers and sets up the WebSocket client; onStart or onResume then calls
 * initplayer, which parses the extras and hands them to prepareplay to build the layout, player
 * and media source. When the watermark JSON has a non-empty id, a Timer repeatedly moves and
 * redraws the id text, which FingerPrintDrawable paints on an overlay. The isPIP flag is set on
 * entering picture-in-picture, and it decides whether onPause, onStop and onDestroy tear the
 * player down.
 */
package gt.com.tigosports;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSObject;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class LeanbackActivity  extends FragmentActivity implements Player.Listener {

    TextView titleVideo, descriptionVideo;
    StyledPlayerView playerView;
    ExoPlayer player  ;
    DefaultTrackSelector trackSelector;
    ImageView fullscreen, exo_quality, icon_chromecast;
    /**
     * Starts true to match the landscape orientation that prepareplay requests; each tap on the
     * fullscreen button requests the opposite orientation and then flips this flag.
     */
    boolean isfullscreen = true;
    boolean isDrm = false;
    /**
     * timeOn and timeOff are whole seconds, compared in FingerPrintDrawable.draw against elapsed
     * time divided by 1000; font is the watermark text size passed to Paint.setTextSize.
     */
    private  int timeOn, timeOff, font;
    /**
     * Wall-clock milliseconds at which the current watermark on/off cycle began; set when the
     * watermark starts and reset by draw once a cycle has passed.
     */
    private long fechaOff;
    private String uuid;
    private Integer period, trackerId;
    private Timer timer;
    private TimerTask task;
    private Context context;
    /**
     * Holds the "x" and "y" keys that draw reads; the timer thread replaces the whole map on each
     * tick, and the UI thread reads it when redrawing.
     */
    private Map<String, Integer> currentPositions;
    /**
     * contPlay is 0 until the first non-ad play has been reported, which picks "Video Started"
     * over "Video Resumed"; it is never reset, so after a rebuild play events report as resumed.
     * videoQuality stays at 720 until the first video size event arrives.
     */
    private int contPlay = 0,videoQuality = 720;
    JSObject watermarkingbody = null;
    private ImaAdsLoader imaAdsLoader = null;
    private ImageView fingerPrintView;
    /**
     * Updated by onConfigurationChanged and read only in isDrawFingerPrint, where it decides which
     * screen dimension bounds each watermark coordinate.
     */
    private Boolean isHorizontal = true ;
    private Dialog trackDialog = null;
    /**
     * Guards the "exitPlayer" receiver so only its first broadcast tears the activity down;
     * prepareplay sets it back to 0 whenever a player is built.
     */
    private int countUserSession = 0;

    private WebSocket webSocketCliente = null;
    /**
     * True while in picture-in-picture, or about to enter it; when set, onPause, onStop and
     * onDestroy skip the normal teardown.
     */
    private boolean isPIP = false;
    private BroadcastReceiver exitPlayerReceiver, closePIPReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // FLAG_SECURE is set before anything is shown, so the window's content is kept out of
        // screenshots and non-secure displays from the first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Both receivers are registered here, once per activity instance, and onDestroy
        // unregisters them in every case.
        sessionValidateUser();
        closePIP();
        webSocketCliente = new WebSocket();
        webSocketCliente.config(getApplicationContext());
        // No layout is set here; prepareplay calls setContentView each time the player is built.
        super.onCreate(savedInstanceState);
    }


    private void initplayer(){
        String url,title, type, token, user, wServer,objectwm, adsbody, isValidChromecast;
        String licenseToken;
        boolean statusF = false, isvecima, isLive;
        JSObject adsobject = null;
        // getString returns null for an absent key and getBoolean returns false, so a missing
        // "isDrm", "isLive" or "isVecima" extra means plain, non-live playback with the headers
        // applied.
        Bundle extras = getIntent().getExtras();
        url = extras.getString("url");
        title = extras.getString("title");
        type = extras.getString("type");
        token = extras.getString("token");
        user = extras.getString("user");
        isLive = extras.getBoolean("isLive");
        isDrm = extras.getBoolean("isDrm");
        licenseToken = extras.getString("licenseToken");
        wServer   = extras.getString("wServer");
        objectwm = extras.getString("objectwm");
        adsbody = extras.getString("adsbody");
        isvecima = extras.getBoolean("isVecima");
        isValidChromecast =  extras.getString("isValidChromecast");
        context = getApplicationContext();

        try {
            // If the watermark extra is absent or not valid JSON, the catch below swallows the
            // error and statusF stays false, so no watermark is drawn.
            watermarkingbody  = new JSObject(objectwm);

            // A missing or empty "id" disables the watermark; the other fields are then never
            // read.
            if (!Objects.equals(watermarkingbody.getString("id", ""), "")){
                // period comes from "jump" and is the timer interval in milliseconds; it is only
                // set on this branch, which is the only one that lets setTimer run, and only once
                // every field has been read.
                period  = (int)watermarkingbody.get("jump");
                uuid    = (String)watermarkingbody.get("id");
                timeOn  = (int)watermarkingbody.get("timeOn");
                timeOff = (int)watermarkingbody.get("timeOff");
                font     =  (int)watermarkingbody.get("font");
                statusF = true;
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // On failure adsobject stays null, and prepareplay's read of the ads fields then hits
            // a NullPointerException that it catches, which leaves ads off.
            adsobject = new JSObject(adsbody);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // Frees the previous player's decoders and network resources before prepareplay overwrites
        // the field with a new instance.
        if(player != null){
                player.release();
        }

        prepareplay(token, user, type, url, licenseToken, wServer, statusF, adsobject, title, isvecima, isLive, isValidChromecast);
    }

    private void prepareplay(
            String token,
            String user,
            String type,
            String url,
            String licenseToken,
            String wServer,
            boolean statusF,
            JSObject adsbody,
            String title,
            boolean isvecima,
            boolean isLive,
            String isValidChromecast
    ) {

        // The same HTTP factory serves manifest, segment and (for DASH) media requests, so headers
        // set on it apply to all of them.
        HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

        // Streams not flagged as Vecima carry the token as "tts" and the user as "cts" on every
        // request made through the factory.
        if (!isvecima) {

            Map<String, String> customHeaders = new HashMap<>();
            customHeaders.put("tts", token);
            customHeaders.put("cts", user);
            dataSourceFactory.setDefaultRequestProperties(customHeaders);
        }

        // Setting the content view again replaces all views, which is why every view lookup and
        // click listener below is redone on each rebuild.
        setContentView(R.layout.activity_leanback);


        playerView = findViewById(R.id.player_view);
        fullscreen = findViewById(R.id.exo_fullscreeN);
        exo_quality = findViewById(R.id.exo_quality);
        icon_chromecast= findViewById(R.id.exo_chromecast);
        titleVideo = findViewById(R.id.titleVideo);
        descriptionVideo = findViewById(R.id.descriptionVideo);

        try {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            // Immersive sticky mode hides the navigation bar until the user swipes; the insets
            // listener pads the player view by the system bar insets so the controls stay clear of
            // the bars.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            ViewCompat.setOnApplyWindowInsetsListener(playerView, (v, insets) -> {
                Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                return insets;
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        // The extra must be present here; only the exact string "true" keeps the cast button
        // visible, and anything else hides it.
        if (!isValidChromecast.equals("true")) {
            icon_chromecast.setVisibility(View.GONE);
        }

        icon_chromecast.setOnClickListener(view ->{
            requestSessionChromecast(isValidChromecast);
        });
        // Orientation is requested before the flag is flipped, so a tap while true (landscape)
        // requests portrait and leaves the flag false.
        fullscreen.setOnClickListener(view -> {
            if(isfullscreen){
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            isfullscreen = !isfullscreen;
        });

        exo_quality.setOnClickListener(v -> {
            setUpQualityList();
        });

        titleVideo.setText(title);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Adaptive selection lets the player switch quality by bandwidth until the user fixes one
        // height through the quality dialog.
        trackSelector =  new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());

        player = new ExoPlayer.Builder(this)
                    .setTrackSelector(trackSelector)
                    .build();

        playerView.setPlayer(player);

        Boolean adsStatus = false;
        String  adsurl="";
        try {

                // "status" must hold a Boolean and "url" a String; a missing key throws
                // JSONException, which the catch handles by leaving ads disabled.
                adsStatus = (Boolean) adsbody.get("status");
                adsurl = (String) adsbody.get("url");
                Log.d("STATUSADS",String.valueOf(adsStatus));
       } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

        DataSpec adTagDataSpec = null;
        // Ads are loaded only when the "status" field is true; if it cannot be read, or the ads
        // extra is missing or not JSON, adsStatus stays false and no ads loader is created.
        if (adsStatus) {
            adTagDataSpec = new DataSpec(Uri.parse(adsurl));
            ImaSdkSettings imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
            // Any previous ads loader is released before it is replaced, so only one IMA loader is
            // ever attached to a player.
            if (imaAdsLoader != null) {
                imaAdsLoader.release();
            }
            imaAdsLoader = new ImaAdsLoader.Builder( this).setImaSdkSettings(imaSdkSettings).build();
            imaAdsLoader.setPlayer(player);
        }

        // "m3u8" selects HLS, while "dash" or "mpd" selects DASH with Widevine; for any other type
        // no media source is set before prepare.
        if (type.equals("m3u8")) {
            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setExtractorFactory(new DefaultHlsExtractorFactory())
                    .createMediaSource(MediaItem.fromUri(url));

            if(adsStatus){
                // The constant ads id and the ad tag DataSpec identify the ad request; playerView
                // is passed so the ad UI overlays the player view.
                Object adsId = 0;
                AdsMediaSource adsMediaSource = new AdsMediaSource(
                        hlsMediaSource,
                        adTagDataSpec,
                        adsId,
                        new DefaultMediaSourceFactory(this),
                        imaAdsLoader,
                        playerView
                );
                player.setMediaSource(adsMediaSource);
            }else{
                player.setMediaSource(hlsMediaSource);
            }
        } else if (type.equals("dash") || type.equals("mpd")) {

            Map<String, String> headers = new HashMap<>();
            // A null license token becomes an empty Authorization value, so the header is always
            // sent on license requests.
            String authorization = licenseToken != null ? licenseToken : "";
            headers.put("Authorization", authorization);

            // License requests go to wServer with the Authorization header; the MIME type is set
            // explicitly so DASH is used whatever the URL looks like.
            DashMediaSource dashMediaSource = new DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(
                            new MediaItem.Builder()
                                    .setUri(url)
                                    .setDrmConfiguration(
                                            new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                                    .setLicenseUri(wServer)
                                                    .setLicenseRequestHeaders(headers)
                                                    .build()
                                    )
                                    .setMimeType(MimeTypes.APPLICATION_MPD)
                                    .setTag(null)
                                    .build()
                    );

            if (adsStatus) {
                Object adsId = 0;
                AdsMediaSource adsMediaSource = new AdsMediaSource(
                        dashMediaSource,
                        adTagDataSpec,
                        adsId,
                        new DefaultMediaSourceFactory(this),
                        imaAdsLoader,
                        playerView
                );
                player.setMediaSource(adsMediaSource);
            } else {
                player.setMediaSource(dashMediaSource);
            }
        }
        // Each build asks for landscape, which matches isfullscreen starting out true.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        player.setPlayWhenReady(true);
        countUserSession =0;
        player.prepare();
        // Events are wired to the new player, and the watermark timer starts only when initplayer
        // found a non-empty watermark id.
        TrackSegment(player);
        isDrawFingerPrint(statusF);
    }

    /**
     * Adds an analytics listener that tracks video height and a player listener that turns play
     * state and errors into events. Each event bundle carries "event", "position" and "duration"
     * in milliseconds and "quality" as a pixel height; sendBroadcastSync runs the receivers before
     * returning.
     */
    public void TrackSegment(ExoPlayer player){
             player.addAnalyticsListener(new AnalyticsListener() {
                public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {
                    int videoheight = videoSize.height;

                    // The field keeps the raw pixel height, which is sent as "quality" in every
                    // event; qualityLabel is only the on-screen label.
                    videoQuality =  videoheight;
                    String qualityLabel = "";
                    // Examples traced through these branches: 2160 gives 4K; 1440 skips both tests
                    // and gives 4K; 1080 gives FHD; 720 gives HD; 576 is over 520, so HD; 100 is
                    // under 144, so HD; 480 gives STANDARD.
                    if(videoheight == 2160){
                        qualityLabel = "4K";
                    }else if(videoheight <=1080){
                        qualityLabel = videoheight == 1080 ? "FHD" : videoheight == 720 || videoheight < 144 || videoheight > 520 ? "HD" : "STANDARD";
                    }else{
                        qualityLabel =  "4K";
                    }
                    descriptionVideo.setText(qualityLabel);
                }
            });

                player.addListener(new Player.Listener(){

                    public void onIsPlayingChanged(boolean isPlaying) {

                            //Get playback status of video
                          if( player.getPlaybackState() == Player.STATE_ENDED){
                                    Intent intent = new Intent("evenPlayExoplayer");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("event","Video Finished");
                                    bundle.putLong("position",player.getCurrentPosition());
                                    bundle.putLong("duration", player.getDuration());
                                    bundle.putLong("quality", videoQuality);
                                    intent.putExtras(bundle);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                             }
                             if (isPlaying) {
                                    playerView.setKeepScreenOn(true);
                                    Log.d("ISADPLAY",String.valueOf(player.isPlayingAd()));
                                    // Ads produce no start or resume events; only content playback
                                    // counts.
                                    if (!player.isPlayingAd()) {
                                            if(contPlay == 0){
                                                Intent intent = new Intent("evenPlayExoplayer");
                                                Bundle bundle = new Bundle();
                                                bundle.putString("event","Video Started");
                                                // "Video Started" always reports position 0,
                                                // whatever the actual start point.
                                                bundle.putLong("position",0);
                                                bundle.putLong("duration", player.getDuration());
                                                bundle.putLong("quality", videoQuality);
                                                intent.putExtras(bundle);
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                                                // The DRM success status is sent once, on the first
                                                // content play of a DRM stream; the "satus" key is
                                                // what receivers must read.
                                                if(isDrm) {
                                                    Intent drmIntent = new Intent("drmStatusExoPlayer");
                                                    Bundle drmBundle = new Bundle();
                                                    drmBundle.putBoolean("satus", true);
                                                    drmIntent.putExtras(drmBundle);
                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(drmIntent);
                                                }
                                                contPlay++;
                                            }else {
                                                Intent intent = new Intent("evenPlayExoplayer");
                                                Bundle bundle = new Bundle();
                                                bundle.putString("event","Video Resumed");
                                                bundle.putLong("position",player.getCurrentPosition());
                                                bundle.putLong("duration", player.getDuration());
                                                bundle.putLong("quality", videoQuality);
                                                intent.putExtras(bundle);
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                                            }
                                    }
                            } else {
                                 // isPlaying also turns false on buffering, stop or release, so
                                 // those send "Video Paused" too; a position equal to the
                                 // duration, as at the end, sends nothing. For example, 30000 of
                                 // 30000 ms is skipped, while 12000 of 30000 ms is reported.
                                 if(player.getCurrentPosition() != player.getDuration()){
                                        Intent intent = new Intent("evenPlayExoplayer");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("event","Video Paused");
                                        bundle.putLong("position",player.getCurrentPosition());
                                        bundle.putLong("duration", player.getDuration());
                                        bundle.putLong("quality", videoQuality);
                                        intent.putExtras(bundle);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                                 }
                            }
                    }

                    // Every error sends "Video Failed" with position 0; a failed license fetch
                    // also sends the DRM status with "satus" false.
                    public void onPlayerError(@NonNull PlaybackException error) {

                        Intent intent = new Intent("evenPlayExoplayer");
                        Bundle bundle = new Bundle();
                        bundle.putString("event","Video Failed");
                        bundle.putLong("position",0);
                        bundle.putLong("duration", player.getDuration());
                        bundle.putLong("quality", videoQuality);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                        // The error is matched by its code name string rather than by the numeric
                        // code.
                        if(error.getErrorCodeName().equals("ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED")) {
                            Log.e("Errr","Error al obtener la licencia");
                            Intent drmIntent = new Intent("drmStatusExoPlayer");
                            Bundle drmBundle = new Bundle();
                            drmBundle.putBoolean("satus", false);
                            drmIntent.putExtras(drmBundle);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(drmIntent);
                        }
                    }
                });
    }


    /**
     * Builds a single-choice dialog of the current player's video tracks, labelled by height, for
     * example "720P"; the chosen track is applied to the player. Any failure is only logged.
     */
    public void setUpQualityList() {
             try {
                if (trackSelector != null) {
                    // Adaptive selection is turned off so the user picks a single height, shown as
                    // "<height>P".
                    TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(this, "Calidad", player, C.TRACK_TYPE_VIDEO);
                    builder.setAllowAdaptiveSelections(false);
                    builder.setTrackNameProvider(c -> {
                        return c.height +"P";
                    });

                    builder.setTheme(R.style.TintTheme);
                    // The dialog is kept so that onPause and onDestroy can dismiss it.
                    trackDialog = builder.build();
                    trackDialog.show();
                }
            } catch (Exception e) {
                Log.d("Error","error");
             }
    }
    
    /**
     * Only the value "true" acts; it asks the app side for a cast session and then moves the
     * player into picture-in-picture.
     */
    private void requestSessionChromecast(String isValidChromecast){
        try {
            if(isValidChromecast.equals("true")){
                Intent intent = new Intent("eventRunChromecast");
                Bundle bundle = new Bundle();
                bundle.putString("event", "requestSession_Send");
                bundle.putBoolean("validate", true);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                // Called directly here, it runs createPIPMode just as leaving the app does.
                onUserLeaveHint();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Starting the cycle at the current time makes the watermark visible for the first timeOn
     * seconds. The same ordered pair of dimensions goes to the initial position and to the timer:
     * in landscape, modifiedScreenHeight is the first (width) bound and modifiedScreenWidth the
     * second.
     */
    public void isDrawFingerPrint(boolean statusF){
        if (statusF) {
            fechaOff = System.currentTimeMillis();
            fingerPrintView = findViewById(R.id.drawLineImageView);
            fingerPrintView.setImageDrawable(new FingerPrintDrawable());
            Map<String, Integer> dimensions = FingerPrintUtils.calculateDimensions(context.getResources().getDisplayMetrics());
            // requireNonNull throws if the dimension map lacks the key chosen for the current
            // orientation.
            currentPositions = FingerPrintUtils.generateUUIDPosition(Objects.requireNonNull(isHorizontal ? dimensions.get("modifiedScreenHeight") : dimensions.get("modifiedScreenWidth")), Objects.requireNonNull(isHorizontal ? dimensions.get("modifiedScreenWidth") : dimensions.get("modifiedScreenHeight")));
            setTimer(Objects.requireNonNull(isHorizontal ? dimensions.get("modifiedScreenHeight") : dimensions.get("modifiedScreenWidth")), Objects.requireNonNull(isHorizontal ? dimensions.get("modifiedScreenWidth") : dimensions.get("modifiedScreenHeight")));
        }
    }

    /**
     * Each call creates a fresh Timer with its own background thread; the Date of now runs the
     * first tick at once, and later ticks follow every period milliseconds with fixed delay. A
     * fresh timer is needed because a cancelled Timer cannot be scheduled again.
     */
    private void setTimer(int maxWidth, int maxHeight) {
        task =  new TimerTask() {
            @Override
            public void run() {
                currentPositions = FingerPrintUtils.generateUUIDPosition(maxWidth, maxHeight);
                // The drawable is only evaluated when the view redraws, so each tick both moves
                // the text and advances the on/off cycle, with a resolution of at least period
                // milliseconds. The redraw is posted, as this runs on the timer's thread.
                fingerPrintView.postInvalidate();
            }
        };

        //Declare the timer
        timer = new Timer();
        //Set the schedule function and rate
        timer.schedule(task,
                new Date(), period);

    }

    /**
     * On "exitPlayer" the first broadcast stops the screen keep-awake, releases the player, closes
     * the WebSocket client and finishes; isPIP is cleared first so onDestroy runs its full
     * cleanup.
     */
    private void sessionValidateUser(){
        exitPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // countUserSession makes repeated broadcasts no-ops until prepareplay builds a new
                // player and resets it.
                if(countUserSession == 0){
                    isPIP = false;
                    playerView.setKeepScreenOn(false);
                    releasePlayer();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    countUserSession++;
                    webSocketCliente.removeWebSocketClient();
                    finish();

                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                exitPlayerReceiver,
                new IntentFilter("exitPlayer"));
    }

    /**
     * "ClosePIPExoplayer" finishes the activity; clearing isPIP first sends onDestroy down the
     * full cleanup path.
     */
    private void closePIP(){
        closePIPReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isPIP = false;
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                closePIPReceiver,
                new IntentFilter("ClosePIPExoplayer"));
    }


    @Override
    public void onStart(){
        super.onStart();
        // Above API 23 the player is built in onStart and released in onStop, so it keeps playing
        // while visible but paused, as in multi-window.
        if (Util.SDK_INT > Build.VERSION_CODES.M){
            initplayer();
        }
    }

    @Override
    public void onResume() {
                // Outside picture-in-picture, each resume asks the app to validate the session. A
                // player is built if the API is 23 or lower, or if onPause released it: for
                // example, pause then resume without stop leaves player null, so it is rebuilt
                // here.
                if(!isPIP){
                    Intent intent = new Intent("evenPlayExoplayer");
                    Bundle bundle = new Bundle();
                    bundle.putString("event","VideoValidateSession");
                    bundle.putBoolean("validate",true);
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                    // super.onResume runs in each branch, after the validation broadcast has been
                    // sent.
                    super.onResume();
                    if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
                        initplayer();
                    }
                }else{
                    super.onResume();
                }

    }

    @Override
    public void onStop() {
        // After release the player field is null, so the next onStart or onResume builds a new
        // one.
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M){
            releasePlayer();
        }
        // Stopping while in picture-in-picture means the small window was closed, so the activity
        // finishes instead of staying in the background, and onDestroy cleans up.
        if(isPIP){
            isPIP = false;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            webSocketCliente.removeWebSocketClient();
            Intent intent = new Intent("evenPlayExoplayer");
            Bundle bundle = new Bundle();
            bundle.putString("event","Video Closed");
            bundle.putLong("position",player.getCurrentPosition());
            bundle.putLong("duration", player.getDuration());
            bundle.putLong("quality", videoQuality);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
            if (imaAdsLoader != null) {
                imaAdsLoader.release();
            }
            // super.onBackPressed finishes the activity; the stop and release calls after it still
            // run in this same call.
            super.onBackPressed();
            stopPlayer();
            releasePlayer();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        // In picture-in-picture, pause is a normal state while the small window plays, so only
        // super.onPause runs and the player keeps going.
        if(!isPIP){
            try {
                super.onPause();
                // The timer is cancelled and its queue purged, and task is cleared; the next
                // isDrawFingerPrint creates a new timer.
                if(timer != null && task != null ) {
                    timer.cancel();
                    task.cancel();
                    timer.purge();
                    task= null;
                }
                if(trackDialog != null){
                    trackDialog.dismiss();
                }
                // Stopping seeks to 0 before release, so a resumed activity builds a new player
                // from the start of the stream.
                stopPlayer();
                releasePlayer();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            super.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitPlayerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closePIPReceiver);
        // onStop and the "ClosePIPExoplayer" receiver clear isPIP before calling finish, so those
        // exits take this full cleanup path.
        if(!isPIP){
            try {
                webSocketCliente.removeWebSocketClient();
                if(imaAdsLoader  != null) {
                    imaAdsLoader.release();
                }
                if(trackDialog != null ){
                    trackDialog.cancel();
                    trackDialog = null;
                }
                if(timer != null) {
                    timer.cancel();
                }
                super.onDestroy();
                // The player view and the release both happen after super.onDestroy, and any
                // exception from these steps is printed rather than thrown.
                playerView.setKeepScreenOn(false);
                releasePlayer();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            super.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isHorizontal = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isHorizontal = false;
        }
    }

    /**
     * Draws the watermark id in white at the current position for the first timeOn seconds of each
     * cycle and draws nothing for the next timeOff seconds. Once more than timeOn + timeOff
     * seconds have passed, a draw restarts the cycle. With timeOn 5 and timeOff 10: seconds 0 to 5
     * are visible, 6 to 15 hidden, and at 16 fechaOff resets. Elapsed time is truncated, so 5.9 s
     * counts as 5 and is still visible.
     */
    class FingerPrintDrawable extends Drawable {
        private ColorFilter colorFilter;
        @Override
        public void draw(@NonNull Canvas canvas) {
            long targetTime = System.currentTimeMillis();
            long seconds = (targetTime - fechaOff) / 1000;

            // A new Paint is built on every draw, so a changed font value is picked up on the next
            // redraw.
            Paint p = new Paint();
            p.setTextSize(font);
            p.setColor(Color.WHITE);
            p.setAntiAlias(true);

            if (seconds <= timeOn || seconds > (timeOn + timeOff)) {

                // The reset frame draws nothing, so the next visible frame follows one timer tick
                // later.
                if (seconds > (timeOn + timeOff)){
                    fechaOff  = System.currentTimeMillis();
                }else {
                    canvas.drawText(uuid, Objects.requireNonNull(currentPositions.get("x")), Objects.requireNonNull(currentPositions.get("y")), p);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only text is drawn and the rest of the overlay stays
            // see-through.
            return PixelFormat.TRANSLUCENT;
        }

    }

    /**
     * Clearing the field makes repeated calls no-ops and lets onResume detect that a new player is
     * needed.
     */
    private void releasePlayer() {

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops loading and rewinds to 0 without releasing; playerView must already exist whenever
     * player is set, as prepareplay assigns both.
     */
    private void stopPlayer() {

        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.seekTo(0);
            playerView.setKeepScreenOn(false);
        }
    }



    /**
     * isPIP is set before entering so the onPause that follows the transition keeps the player
     * playing. The window uses a fixed 16:9 ratio; if entering throws, "Video Failed PIP" is sent
     * with position 0.
     */
    private void createPIPMode(){
            try {
                isPIP = true;
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9))
                        .build();
                enterPictureInPictureMode(params);
            }catch (Exception e){
                Intent intent = new Intent("evenPlayExoplayer");
                Bundle bundle = new Bundle();
                bundle.putString("event","Video Failed PIP");
                bundle.putLong("position",0);
                bundle.putLong("duration", player.getDuration());
                bundle.putLong("quality", videoQuality);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
            }

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
            try {
                isPIP = isInPictureInPictureMode;
                Intent intent = new Intent("evenPlayExoplayerIsPIP");
                Bundle bundle = new Bundle();
                bundle.putString("id", "Video Paused");
                bundle.putBoolean("status", isInPictureInPictureMode);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
                super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
            }catch (Exception e){
                    Intent intent = new Intent("evenPlayExoplayer");
                    Bundle bundle = new Bundle();
                    bundle.putString("event","Video Failed PIP");
                    bundle.putLong("position",0);
                    bundle.putLong("duration", player.getDuration());
                    bundle.putLong("quality", videoQuality);
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
        }
    }



    @Override
    protected void onUserLeaveHint() {
        createPIPMode();
        super.onUserLeaveHint();
    }
}
