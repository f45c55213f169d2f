/*
 * Hosts a full-screen page from the app's assets in a WebView and lets its script drive a native
 * media3 ExoPlayer through a bridge object named "EldaNia". The page calls playNative, which
 * builds the player on first use and loads a URL. It then calls setVideoRect to size and place a
 * SurfaceView at the page's coordinates; the player draws into that surface once both exist. D-pad
 * and back keys are steered into the WebView, and back first asks the page's dexBack function. The
 * player is paused in onPause and released in onDestroy through onPlayerThread.
 */
package com.eldania.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
    /**
     * Log tag shared by page console output, player events and bridge errors.
     */
    private static final String TAG = "EldaNiaJS";

    private WebView web;
    private NativeVideoSurface surface;
    private FrameLayout rootLayout;
    /**
     * Stays null until the first playNative call builds it in ensurePlayer, and becomes null again
     * after releasePlayer.
     */
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The surface is added before the WebView, so it is the first child; its stacking against
        // the page comes from NativeVideoSurface's media-overlay setting.
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);

        surface = new NativeVideoSurface(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            // The surface and the player can appear in either order: attachSurface returns early
            // while there is no player, and ensurePlayer calls it again once the player is built,
            // so either order ends attached.
            @Override public void surfaceCreated(SurfaceHolder holder) { onPlayerThread(MainActivity.this::attachSurface); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        // Stays hidden until setVideoRect receives a rect larger than 2 by 2.
        surface.setVisibility(View.GONE);
        rootLayout.addView(surface);

        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // Same user agent string as the player's HTTP factory, so page requests and stream
        // requests identify as the same client.
        s.setUserAgentString("Mozilla/5.0 (Linux; Android 11; EldaNia) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36");
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setAllowFileAccess(true);
        web.setWebViewClient(new WebViewClient());
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Sends page console output to logcat, prefixed with the source line; returning
                // true marks the message handled.
                Log.d(TAG, "[" + msg.lineNumber() + "] " + msg.message());
                return true;
            }
        });
        // Page script reaches the bridge methods as window.EldaNia.
        web.addJavascriptInterface(new DexBridge(), "EldaNia");

        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.requestFocus();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web.loadUrl("file:///android_asset/eldania.html");

        web.postDelayed(new Runnable() {
            @Override public void run() {
                if (web != null) web.requestFocus();
            }
        }, 800);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hands focus back to the WebView whenever the window regains it, so keys keep reaching
        // the page.
        if (hasFocus && web != null) web.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int code = event.getKeyCode();
        // Only the four D-pad directions, D-pad center and back are routed to the page; every
        // other key takes the default path.
        boolean handledKey = code == android.view.KeyEvent.KEYCODE_DPAD_UP
                || code == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                || code == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                || code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                || code == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || code == android.view.KeyEvent.KEYCODE_BACK;

        if (handledKey && web != null) {
            web.requestFocus();
            // A key the WebView does not consume falls back to the activity's default handling.
            if (web.dispatchKeyEvent(event)) return true;
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    private void ensurePlayer() {
        // Returns at once when a player already exists, so playNative can call it before every
        // play.
        if (player != null) return;
        // Connect and read timeouts are 15 s each, and redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 11; EldaNia) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);
        // DefaultDataSource wraps the HTTP factory so that network URLs use the settings above
        // while non-network URIs still resolve.
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(this, httpFactory);
        player = new ExoPlayer.Builder(this)
                .setTrackSelector(new DefaultTrackSelector(this))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory))
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "ExoPlayer error: " + error.getErrorCodeName() + " / " + error.getMessage());
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.d(TAG, "ExoPlayer state: " + playbackState);
            }
        });
        // Covers the case where the surface was created before the player.
        attachSurface();
    }

    private void attachSurface() {
        // Returns without error when the player, the view or the holder's surface is missing;
        // surfaceCreated or ensurePlayer tries again later.
        if (player == null || surface == null || surface.getHolder().getSurface() == null) return;
        try {
            player.setVideoSurface(surface.getHolder().getSurface());
        } catch (Throwable t) {
            // Failures to attach the surface are ignored.
        }
    }

    /** Runs r on the player's own thread (the page's bridge thread), as media3 asks. */
    private void onPlayerThread(Runnable r) {
        ExoPlayer p = player;
        // Runs r inline when no player exists yet or when already on the player's application
        // looper; otherwise r is posted and runs after this method returns.
        if (p == null || p.getApplicationLooper() == Looper.myLooper()) r.run();
        else new Handler(p.getApplicationLooper()).post(r);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the field lets the next ensurePlayer build a fresh player and makes the
            // bridge getters return their defaults.
            player = null;
        }
    }

    private class DexBridge {
        @JavascriptInterface
        public boolean playNative(final String url, final String title) {
            try {
                ensurePlayer();
                player.stop();
                player.clearMediaItems();
                player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
                player.prepare();
                player.setPlayWhenReady(true);
                Log.d(TAG, "playNative: " + url);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "playNative failed: " + e.getMessage());
                return false;
            }
        }

        @JavascriptInterface public void stopNative() { if (player != null) player.stop(); }
        @JavascriptInterface public void setPausedNative(boolean paused) { if (player != null) player.setPlayWhenReady(!paused); }
        /**
         * Seconds become truncated milliseconds, e.g. 12.3456 gives 12345; like the neighbouring
         * setters, this does nothing before a player exists.
         */
        @JavascriptInterface public void seekNative(double seconds) { if (player != null) player.seekTo((long)(seconds * 1000.0)); }
        @JavascriptInterface public void setVolumeNative(double value) { if (player != null) player.setVolume((float)value); }

        /**
         * Positions are returned in seconds, e.g. 90500 ms gives 90.5, or 0 when there is no
         * player.
         */
        @JavascriptInterface public double getPositionNative() { return player == null ? 0 : player.getCurrentPosition() / 1000.0; }
        /**
         * media3 reports a negative duration while it is unknown; that case is returned as 0.
         */
        @JavascriptInterface public double getDurationNative() { if (player == null) return 0; long d = player.getDuration(); return d < 0 ? 0 : d / 1000.0; }
        @JavascriptInterface public boolean isPlayingNative() { return player != null && player.isPlaying(); }
        /**
         * Returns media3 playback states (1 idle, 2 buffering, 3 ready, 4 ended), so 0 only ever
         * means no player.
         */
        @JavascriptInterface public int getStateNative() { return player == null ? 0 : player.getPlaybackState(); }

        /**
         * An empty string means no player or no error; otherwise the code name and message are
         * joined by " / ".
         */
        @JavascriptInterface public String getErrorNative() {
            if (player == null) return "";
            try {
                PlaybackException e = player.getPlayerError();
                if (e == null) return "";
                return e.getErrorCodeName() + " / " + e.getMessage();
            } catch (Throwable t) {
                return "";
            }
        }

        @JavascriptInterface
        public void setVideoRect(final double x, final double y, final double w, final double h) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        float d = getResources().getDisplayMetrics().density;
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                (int) Math.round(w * d),
                                (int) Math.round(h * d));
                        lp.leftMargin = (int) Math.round(x * d);
                        lp.topMargin = (int) Math.round(y * d);
                        surface.setLayoutParams(lp);
                        // A width or height of 2 or less hides the surface, so the page can hide
                        // video by sending a zero-size rect.
                        surface.setVisibility(w > 2 && h > 2 ? View.VISIBLE : View.GONE);
                    } catch (Throwable t) {
                        Log.e(TAG, "setVideoRect: " + t.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean launchExternal(String url, String title) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.putExtra(Intent.EXTRA_TITLE, title == null ? "EldaNia" : title);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops auto-play, keeping the media item and position so playback can resume.
        onPlayerThread(() -> { if (player != null) player.setPlayWhenReady(false); });
    }

    @Override
    protected void onDestroy() {
        onPlayerThread(this::releasePlayer);
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (web != null) {
            // The page decides: only a result of exactly true consumes back; a missing dexBack,
            // false or any other result falls through to the default back behaviour. The value
            // arrives as a JSON string, hence the string comparison.
            web.evaluateJavascript("(window.dexBack ? dexBack() : false)", new android.webkit.ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    if (!"true".equals(value)) MainActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }
}
