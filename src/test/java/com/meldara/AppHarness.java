package com.meldara;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher intent starts it, against the stub API server from stubs/server,
 * which the JVM's proxy setting puts behind every request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class})
public abstract class AppHarness {
    /** Empty shadows, so that the real TabHost lays out its tab bar. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private Process server;
    private File serverLog;
    private HttpServer errorServer;

    @Before
    public void startServer() throws Exception {
        serverLog = File.createTempFile("stub-server", ".log");
        server = new ProcessBuilder("python3", "stubs/server/server.py", System.getProperty("stub.port", "8765"))
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", Integer.getInteger("stub.port", 8765))) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
        if (errorServer != null) {
            errorServer.stop(0);
            errorServer = null;
        }
    }

    /** Puts a server that answers every request with HTTP 500 in the stub server's place. */
    protected void serveErrors() throws Exception {
        stopServer();
        errorServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 8765)), 0);
        errorServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        errorServer.start();
    }

    /** Waits, without running the main looper, until the stub server has answered a request holding the part. */
    protected void awaitAnswer(String part) throws Exception {
        for (int i = 0; i < 200 && count(part) == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** Destroys the activity, then lets the replies to requests already sent arrive: none shows a toast. */
    protected void leaveBeforeReplies(ActivityController<MainActivity> main) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        main.pause().stop().destroy();
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** The request lines the stub server has answered so far. */
    protected List<String> requests() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(serverLog.toPath(), StandardCharsets.UTF_8)) {
            if (line.contains("\"GET ")) {
                lines.add(java.net.URLDecoder.decode(line, "UTF-8"));
            }
        }
        return lines;
    }

    /** How many of those requests hold the given part. */
    protected int count(String part) throws IOException {
        int n = 0;
        for (String line : requests()) {
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    protected ActivityController<MainActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends MainActivity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity((Class<MainActivity>) cls, intent).setup();
    }

    /** Shows one of MainActivity's tabs and returns its fragment once it is resumed. */
    protected Fragment showTab(MainActivity activity, String tag) throws Exception {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed());
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the main looper, letting network and Picasso threads work, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Whether a "広告" interstitial from the ad stand-in is on screen. */
    protected static boolean adShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && visibleTexts(dialog.getWindow().getDecorView()).contains("広告")) {
                return true;
            }
        }
        return false;
    }

    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
