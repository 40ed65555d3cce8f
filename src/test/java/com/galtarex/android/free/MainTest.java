/*
 * Robolectric tests that launch the Main activity and check what it does through its WebView, its
 * "android" JavaScript interface, lifecycle changes, key presses and its layout. Each test starts
 * from a fresh activity that launch() builds, and RecordingWebView logs every URL that activity
 * loads. Most assertions then read that log, the intents Main starts, or the state of the shadowed
 * MediaPlayers. The page timer, back key, stored values and sounds are all driven through the
 * interface object, the same way the page would call them.
 */
package com.galtarex.android.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs RecordingWebView for every test, so each WebView created in Main gets one; without it,
 * the cast in launch() would fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.RecordingWebView.class)
public class MainTest {

    /** Keeps, in order, every URL that a WebView is asked to load. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadow, and so per WebView; it is filled from the moment the view loads its
         * first URL.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(final String url) {
            urls.add(url);
            // Calling super keeps ShadowWebView's own tracking of the last loaded URL working.
            super.loadUrl(url);
        }
    }

    private ActivityController<Main> controller;
    private Main main;
    private WebView webView;
    private LinearLayout layout;
    private List<String> urls;
    private Main.LocationJavaScriptInterface android;

    @Before
    public void launch() {
        // setup() runs create, start, post-create and resume, so the page and the timer call are
        // already loaded when a test begins.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.webview);
        layout = main.findViewById(R.id.mainLayout);
        // Shadow.extract returns the shadow bound to this WebView, which is a RecordingWebView
        // only because of the @Config above.
        urls = ((RecordingWebView) Shadow.extract(webView)).urls;
        // The object registered under "android" is what page scripts call; it is null if nothing
        // was registered under that name.
        android = (Main.LocationJavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    private String lastUrl() {
        // Throws if no URL has been loaded yet.
        return urls.get(urls.size() - 1);
    }

    private void idle() {
        // Runs the tasks queued on the main looper, so work that Main posts shows up in urls
        // before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsThePageAndOneBanner() throws Exception {
        assertEquals("file:///android_asset/index.html", urls.get(0));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(android);
        // Throws, and fails the test, if the asset that the first URL points to is not packaged.
        main.getAssets().open("index.html").close();
        assertEquals(2, layout.getChildCount());
        assertSame(webView, layout.getChildAt(0));
        assertTrue(layout.getChildAt(1) instanceof AdView);
    }

    @Test
    public void rotationKeepsTheActivityAndOneNewBanner() {
        final View banner = layout.getChildAt(1);
        final Configuration rotated = new Configuration(main.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the same instance only when the manifest declares that the activity
        // handles this change; otherwise it recreates the activity, and the assertSame below would
        // fail.
        controller.configurationChange(rotated);
        assertSame(main, controller.get());
        assertEquals(2, layout.getChildCount());
        assertTrue(layout.getChildAt(1) instanceof AdView);
        assertNotSame(banner, layout.getChildAt(1));
    }

    @Test
    public void filesLoadInTheWebViewAndOtherLinksOpenOutside() {
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the client handled the URL itself; for a file URL, it loads that URL into the
        // same view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html#two"));
        assertEquals("file:///android_asset/index.html#two", lastUrl());
        for (final String url : new String[] {"http://localhost/", "mailto:someone@localhost"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            // getNextStartedActivity removes the intent it returns, so each pass through the loop
            // sees only its own intent.
            final Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // The external links did not load anything into the WebView.
        assertEquals("file:///android_asset/index.html#two", lastUrl());
    }

    @Test
    public void alertIsConfirmedWithoutADialog() {
        // The receiver lambda ignores the outcome; the test reads getResult() instead.
        final JsResult result = new JsResult(done -> { });
        // Returning true tells the WebView that the alert was handled, so it shows no dialog of
        // its own.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "hello", result));
        assertTrue(result.getResult());
    }

    private void pressBack(final int repeatCount) {
        // A repeat count of 0 is a fresh press, and 1 is an auto-repeat from holding the key down.
        final KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeatCount);
        main.dispatchKeyEvent(down);
        // changeAction copies the event with ACTION_UP, so the activity sees both halves of one
        // press.
        main.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        idle();
    }

    @Test
    public void backKeyGoesToThePageOnlyWhileCanceled() {
        android.cancelBackKey(true);
        pressBack(0);
        assertEquals("javascript:onBackKey()", lastUrl());
        pressBack(1);
        // The held-key repeat did not call the page a second time.
        assertEquals(1, urls.stream().filter("javascript:onBackKey()"::equals).count());
        assertFalse(main.isFinishing());
        android.cancelBackKey(false);
        pressBack(0);
        assertEquals(1, urls.stream().filter("javascript:onBackKey()"::equals).count());
        // With cancelling off, back behaves as the default and finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageTimerRunsWhileVisible() {
        assertEquals("javascript:startTimer()", lastUrl());
        // After pause and stop, the last URL shows that the timer was stopped.
        controller.pause().stop();
        assertEquals("javascript:killTimer()", lastUrl());
        urls.clear();
        // Destroying the activity sends killTimer once more, even though the timer was already
        // stopped.
        controller.destroy();
        assertEquals(List.of("javascript:killTimer()"), urls);
    }

    @Test
    public void sendMailStartsAPlainTextMail() {
        android.sendMail("Subject", "Text", "someone@localhost");
        final Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"someone@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A null recipient leaves EXTRA_EMAIL out of the intent entirely.
        android.sendMail("Subject", "Text", null);
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void storedPairsReachThePageEscapedUntilRemoved() {
        // The value a'b\c holds a quote and a backslash; the expected call escapes each one, as
        // a\'b\\c, inside the single-quoted JS argument.
        android.storeValue("quoted", "a'b\\c");
        android.storeValue("plain", "2");
        urls.clear();
        android.loadAll("fn");
        idle();
        // Compared as a set because the order of the pairs is not fixed here; only the
        // argument-less fn() call must come last.
        assertEquals(Set.of("javascript:fn('quoted','a\\'b\\\\c')", "javascript:fn('plain','2')"),
            new HashSet<>(urls.subList(0, 2)));
        assertEquals(List.of("javascript:fn()"), urls.subList(2, urls.size()));
        android.removeValue("quoted");
        urls.clear();
        android.loadAll("fn");
        idle();
        assertEquals(List.of("javascript:fn('plain','2')", "javascript:fn()"), urls);
    }

    @Test
    public void soundPlaysLoopsIsReplacedAndStops() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer Main creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Gives every source a duration of 1000 ms and no preparation delay, so the shadow can
        // prepare and start it at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        android.playSound("http://localhost/first.ogg", true);
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        android.playSound("http://localhost/second.ogg", false);
        // END means the first player was released when the second sound replaced it.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
        assertFalse(players.get(1).isLooping());
        android.stopSound();
        assertEquals(State.END, shadowOf(players.get(1)).getState());
        // A second stop, with nothing playing, must not throw.
        android.stopSound();
    }

    @Test
    public void assetSoundThatCannotBeOpenedIsLogged() {
        android.playSound("file:///android_asset/missing.ogg", false);
        // The missing asset is logged under this tag with the exception's text, not thrown to the
        // caller.
        assertTrue(ShadowLog.getLogsForTag("GaltaRex Free").stream()
            .anyMatch(log -> log.msg.equals("Play Sound Error: java.io.FileNotFoundException: missing.ogg")));
    }
}
