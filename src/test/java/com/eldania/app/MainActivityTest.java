/*
 * Robolectric tests start MainActivity through its full lifecycle and call the JavaScript
 * interface registered as "EldaNia" by reflection. Each call runs on a separate HandlerThread, as
 * a WebView does, and then the main looper is idled so that UI work the bridge posted has finished
 * before anything is asserted. A local HttpServer serves generated silent WAV clips, so ExoPlayer
 * loads real media. await advances the paused main looper and the player's playback looper until
 * playback reaches the expected state. start and stop set up and tear down the activity, views,
 * thread and server around every test.
 */
package com.eldania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** MainActivity as the launcher starts it, and the EldaNia bridge as its page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tests can drive pause, stop and destroy themselves.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private View surface;
    /**
     * The object registered under "EldaNia". Tests reach its methods only through call().
     */
    private Object bridge;
    private HttpServer server;
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh thread, started in
     * start and quit in stop.
     */
    private HandlerThread bridgeThread = new HandlerThread("JavaBridge");

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This assumes the content view's first child is a ViewGroup holding the surface at index
        // 0 and the WebView at index 1. If the layout order changes, these casts fail.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        surface = root.getChildAt(0);
        web = (WebView) root.getChildAt(1);
        bridge = shadowOf(web).getJavascriptInterface("EldaNia");
        bridgeThread.start();

        // Serves /N.wav, a clip of N seconds; 404 for anything else.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The pattern allows only a single digit, so "/3.wav" gives '3' - '0' = 3 and a
            // 3-second clip. Any other path, such as "/missing", gets an empty body.
            byte[] body = path.matches("/\\d\\.wav") ? wav(path.charAt(1) - '0') : new byte[0];
            // A length of -1 tells HttpServer that no body follows, which is used for the 404
            // case.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop(0);
        // This is skipped when a test has already destroyed the activity itself, as the
        // pause-and-destroy test does.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        // Quitting is posted through onBridge, so any bridge work already queued runs before the
        // thread's looper stops.
        onBridge(bridgeThread::quit);
    }

    @Test
    public void launchShowsThePageOverAHiddenSurface() throws Exception {
        assertEquals("file:///android_asset/eldania.html", shadowOf(web).getLastLoadedUrl());
        String page = new String(activity.getAssets().open("eldania.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.dexBack"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals(View.GONE, surface.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "", 7, ConsoleMessage.MessageLevel.LOG));
        assertEquals("[7] hello", ShadowLog.getLogsForTag("EldaNiaJS").get(0).msg);

        PackageManager pm = activity.getPackageManager();
        assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage("com.eldania.app").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), pm.getLeanbackLaunchIntentForPackage("com.eldania.app").getComponent().getClassName());
        assertNotNull(activity.getDrawable(activity.getApplicationInfo().icon));
        assertNotNull(activity.getDrawable(activity.getApplicationInfo().banner));
    }

    @Test
    public void remoteKeysGoToTheWebViewFirst() throws Exception {
        // Robolectric's WebView takes no keys: one that records them takes its place.
        List<Integer> got = new ArrayList<>();
        // Only the activity's private reference is replaced. The view hierarchy still holds the
        // Robolectric WebView.
        field("web").set(activity, new WebView(activity) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) { got.add(event.getKeyCode()); return true; }
        });
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The expected list leaves this key out, so the activity must not pass KEYCODE_A to the
        // WebView.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK), got);
    }

    @Test
    public void backAsksThePageAndLeavesUnlessItAnswersTrue() {
        activity.onBackPressed();
        assertEquals("(window.dexBack ? dexBack() : false)", shadowOf(web).getLastEvaluatedJavascript());
        // The callback receives the script's result as JSON text. "true" keeps the activity open,
        // and "false" makes it finish.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playReportsStateDurationAndPosition() throws Exception {
        // These are the values reported before any clip has been played.
        assertEquals(0.0, call("getPositionNative"));
        assertEquals(0.0, call("getDurationNative"));
        assertEquals(false, call("isPlayingNative"));
        assertEquals(0, call("getStateNative"));
        assertEquals("", call("getErrorNative"));

        assertEquals(true, call("playNative", url("1.wav"), "one"));
        // The test expects state 3 while the clip plays and state 4 once the 1-second clip has
        // ended.
        await(() -> call("getStateNative").equals(3) && call("isPlayingNative").equals(true));
        assertEquals(1.0, (double) call("getDurationNative"), 0.01);
        await(() -> call("getStateNative").equals(4));
        // At the end, the position equals the clip length within 50 ms.
        assertEquals(1.0, (double) call("getPositionNative"), 0.05);

        // A second play replaces the first clip, and the duration of 2.0 shows that the new file
        // was loaded.
        assertEquals(true, call("playNative", url("2.wav"), "two"));
        await(() -> call("getStateNative").equals(3));
        assertEquals(2.0, (double) call("getDurationNative"), 0.01);
    }

    @Test
    public void pauseSeekStopAndVolumeReachThePlayer() throws Exception {
        call("playNative", url("3.wav"), "three");
        await(() -> call("isPlayingNative").equals(true));
        call("setPausedNative", true);
        assertEquals(false, call("isPlayingNative"));
        // This seeks 2 seconds into the 3-second clip, in seconds rather than milliseconds.
        call("seekNative", 2.0);
        assertEquals(2.0, (double) call("getPositionNative"), 0.05);
        call("setPausedNative", false);
        call("setVolumeNative", 0.25);
        // The player is read by reflection and queried on the bridge thread, the same thread the
        // bridge uses.
        ExoPlayer player = (ExoPlayer) field("player").get(activity);
        assertEquals(true, onBridge(player::getPlayWhenReady));
        assertEquals(0.25f, (float) onBridge(player::getVolume), 0.001f);
        call("stopNative");
        // After stop, the state is 1 rather than the 0 reported before any playback.
        assertEquals(1, call("getStateNative"));
    }

    @Test
    public void aFailingAddressIsReportedAsAnError() throws Exception {
        // playNative accepts an address that will return 404. The failure appears only later,
        // through the state and error getters.
        assertEquals(true, call("playNative", url("missing"), "none"));
        await(() -> call("getStateNative").equals(1) && !call("getErrorNative").equals(""));
        // The error text begins with the name of ExoPlayer's PlaybackException code, followed by "
        // / ".
        assertTrue(((String) call("getErrorNative")).startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS / "));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void videoRectIsScaledByDensityAndHiddenWhenTiny() throws Exception {
        // At xhdpi the density is 2.0, so 10, 20, 320 and 180 become margins of 20 and 40 and a
        // size of 640 by 360 pixels.
        call("setVideoRect", 10.0, 20.0, 320.0, 180.0);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) surface.getLayoutParams();
        assertEquals(20, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        assertEquals(640, lp.width);
        assertEquals(360, lp.height);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // A height of 2 becomes 4 pixels, and the surface is hidden instead of being shown that
        // small.
        call("setVideoRect", 0.0, 0.0, 320.0, 2.0);
        assertEquals(View.GONE, surface.getVisibility());
    }

    @Test
    public void launchExternalHandsTheVideoToAnotherApp() throws Exception {
        String video = "http://example.invalid/v.mp4";
        assertEquals(true, call("launchExternal", video, "Film"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(video, sent.getDataString());
        assertEquals("video/*", sent.getType());
        assertEquals("Film", sent.getStringExtra(Intent.EXTRA_TITLE));
        // With a null title, the extra falls back to "EldaNia".
        call("launchExternal", video, null);
        assertEquals("EldaNia", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));

        // With this flag set, Robolectric's startActivity throws when no activity resolves the
        // intent, and launchExternal then returns false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call("launchExternal", video, "Film"));
    }

    @Test
    public void pausingTheAppPausesAndDestroyingReleases() throws Exception {
        call("playNative", url("3.wav"), "three");
        await(() -> call("isPlayingNative").equals(true));
        // Pausing alone, without stop, is enough to stop playback.
        controller.pause();
        assertEquals(false, call("isPlayingNative"));
        controller.stop().destroy();
        // After destroy, the state returns to 0, the value reported before any playback.
        assertEquals(0, call("getStateNative"));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private Object call(String name, Object... args) {
        try {
            // The first declared method with the given name is taken, so overloads are not told
            // apart. A missing name throws NoSuchElementException, which is wrapped below.
            Method m = Arrays.stream(bridge.getClass().getDeclaredMethods()).filter(x -> x.getName().equals(name)).findFirst().get();
            m.setAccessible(true);
            return onBridge(() -> m.invoke(bridge, args));
        } catch (Exception e) {
            // Wrapping in an unchecked error lets call be used inside the BooleanSupplier lambdas
            // that await takes.
            throw new AssertionError(e);
        }
    }

    /** Runs code on the bridge's own thread, as the WebView does, then idles the main thread. */
    private Object onBridge(Callable<Object> code) throws Exception {
        FutureTask<Object> task = new FutureTask<>(code);
        new Handler(bridgeThread.getLooper()).post(task);
        // This blocks until the bridge thread has run the task. An exception thrown by the code
        // comes back wrapped in ExecutionException.
        Object result = task.get();
        // Idling runs whatever the bridge posted to the main thread, such as a layout change, so
        // it takes effect before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Steps the paused clock 10 ms at a time, letting ExoPlayer's thread catch up, until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // Both loopers are paused under Robolectric, so the playback looper must be idled by hand
        // on each step.
        Looper playback = ((ExoPlayer) field("player").get(activity)).getPlaybackLooper();
        // The 20-second limit is measured in wall-clock time, not in the simulated clock.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out in state " + call("getStateNative"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            shadowOf(playback).idle();
        }
    }

    /** A mono 8 kHz 16-bit PCM WAV of silence lasting the given seconds. */
    private static byte[] wav(int seconds) {
        // 8000 samples per second at 2 bytes each is 16000 bytes per second, so 3 seconds takes
        // 48000 bytes.
        int data = seconds * 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // This writes the 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk, PCM format 1,
        // 1 channel, 8000 Hz, 16000 bytes per second, block align 2, 16 bits per sample, then the
        // data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        // ByteBuffer.allocate fills with zeros, so every sample after the header is silence.
        return b.array();
    }
}
