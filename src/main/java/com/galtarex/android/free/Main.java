/*
 * Runs a full-screen WebView that shows a bundled HTML page, with an ad banner added to the same
 * layout. The page talks to the app through a JavaScript bridge registered as "android", which
 * sends mail, plays sounds, stores key/value strings in the activity's private preferences, and
 * takes over the back key. Bridge calls arrive off the UI thread, so any that must touch the
 * WebView post their work through a shared Handler. Lifecycle callbacks keep cookies in sync and
 * call the page's startTimer() on resume and killTimer() on stop and destroy, so the page should
 * define those functions.
 */
package com.galtarex.android.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Map;

public class Main extends Activity {

    private static final String LOG_TAG = "GaltaRex Free";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Used both to build the start page's URL and, in playSound, to tell bundled assets apart from
     * other sources.
     */
    private static final String ASSET_URL = "file:///android_asset/";

    /**
     * Created along with the activity, so it posts to the main thread; bridge methods use it to
     * reach the WebView from their own thread.
     */
    private Handler  mHandler = new Handler();
    private AdView   adView   = null;
    private WebView  mWebView;
    /**
     * Set only by the page through cancelBackKey; while true, back presses go to the page instead
     * of closing the activity.
     */
    private boolean backKeyCanceled = false;
    /**
     * The one sound currently playing, or null; only a player that started successfully is stored
     * here.
     */
    private MediaPlayer mPlayer = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        mWebView = findViewById(R.id.webview);
        createAdView();

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.addJavascriptInterface(new LocationJavaScriptInterface(), "android");
        mWebView.setVerticalScrollbarOverlay(true);
        // Clears disk caches as well, so edited assets are reloaded on every launch.
        mWebView.clearCache(true);

        mWebView.setBackgroundColor(0xFF202020);

        // Must run before onResume calls CookieSyncManager.getInstance(); onCreate always precedes
        // it in the lifecycle.
        CookieSyncManager.createInstance(mWebView.getContext());

        mWebView.loadUrl(ASSET_URL + "index.html");

        mWebView.setWebViewClient(new WebViewClient() {

            // Local files stay in the WebView; other links are handed to an external app
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (url.toLowerCase().startsWith("http1") || url.toLowerCase().startsWith("https1") || url.toLowerCase().startsWith("file")) {
                    mWebView.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Webview Error:" + e.getMessage());
                    }
                }
                // Returns true in both branches, so the WebView never loads a URL on its own after
                // this check.
                return true;
            }
        });
    }

    private void createAdView() {

        final LinearLayout layout = findViewById(R.id.mainLayout);

        // Destroys and drops the previous banner so the layout only ever holds one.
        if (adView != null) {

            layout.removeView(adView);
            adView.destroy();
            adView = null;
        }

        // SMART_BANNER sizes itself to the screen width at request time, so each call requests a
        // new ad for the current configuration.
        adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.SMART_BANNER);
        layout.addView(adView);

        final AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("8117C18BCE54B2D9E2D25BB6BF787332")
            .addTestDevice("8F869C55B31562E9A6C4690BB47B23F8")
            .addTestDevice("B52B2B616C294B64F35E447D94444A91")
            .addTestDevice("7C2CCE7A8C32EC1AB517DA649135BECB")
            .addTestDevice("0989777BCBA17B682D2BA89190E52415")
            .addTestDevice("31739B8A8BFA8A12EC5B16AB9937B90F")
            .build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        // Replaces the banner rather than keeping it, so its size follows the new orientation or
        // screen size.
        createAdView();
        Log.d(LOG_TAG, "New Ad");
    }


    final class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message,
            final JsResult result) {
            // Shows no dialog: the message is only logged, and confirm() lets the page's script
            // continue at once.
            Log.d(LOG_TAG, message);
            result.confirm();
            return true;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first press counts (repeat count 0), so holding the key does not call
        // onBackKey() again and again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && backKeyCanceled) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:onBackKey()");
                }
            });
            // Consuming the event stops the default back action, which would finish the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {

        if (adView != null) {
            adView.resume();
        }
        CookieSyncManager.getInstance().startSync();
        CookieSyncManager.getInstance().sync();
        // Pairs with killTimer() in onStop: a stopped activity that comes back passes through
        // onResume, which restarts the page's timer.
        mWebView.loadUrl("javascript:startTimer()");
        super.onResume();
    }


    @Override
    public void onPause() {

        if (adView != null) {
            adView.pause();
        }

        CookieSyncManager.getInstance().sync();
        super.onPause();
    }


    @Override
    public void onStop() {

        CookieSyncManager.getInstance().sync();
        // sync() runs first so pending cookie changes are written before syncing stops.
        CookieSyncManager.getInstance().stopSync();
        mWebView.loadUrl("javascript:killTimer()");
        super.onStop();
    }


    @Override
    public void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        mWebView.loadUrl("javascript:killTimer()");
        super.onDestroy();
    }


    final class LocationJavaScriptInterface {

        @JavascriptInterface
        public void sendMail(final String subject, final String text, final String address){
            try {
                final Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                if (address != null) {
                    email.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                }
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(email);
            } catch (final Exception e) {
                Log.d(LOG_TAG, "Send Mail Error: "+ e);
            }
        }

        @JavascriptInterface
        public void playSound(final String url, final boolean loop) {
            stopSound();
            final MediaPlayer player = new MediaPlayer();
            try {
                if (url.startsWith(ASSET_URL)) {
                    final AssetFileDescriptor asset = getAssets().openFd(url.substring(ASSET_URL.length()));
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                    // MediaPlayer keeps its own copy of the descriptor, so the asset can be closed
                    // as soon as setDataSource returns.
                    asset.close();
                } else {
                    player.setDataSource(url);
                }
                player.setLooping(loop);
                player.prepare();
                player.start();
                // If any earlier step throws, the new player is released in the catch and mPlayer
                // stays null, because stopSound already cleared it.
                mPlayer = player;
            } catch (final Exception e) {
                player.release();
                Log.d(LOG_TAG, "Play Sound Error: " + e);
            }
        }

        @JavascriptInterface
        public void stopSound() {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        }

        // Passes each stored pair to the given JS function, then calls it once without arguments
        @JavascriptInterface
        public void loadAll(final String functionName) {

            // Snapshot taken on the bridge thread; the posted Runnable reads this map, not the
            // live preferences.
            final Map<String, ?> storage = getPreferences(Context.MODE_PRIVATE).getAll();

            mHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    for (final String key : storage.keySet()) {
                        final String value = (String) storage.get(key);
                        // Backslashes are doubled before quotes are escaped, so the added
                        // backslashes are not doubled again; e.g. O'Brien becomes O\'Brien, giving
                        // javascript:fn('name','O\'Brien').
                        final String escaped = value.replace("\\", "\\\\").replace("'", "\\'");
                        Log.d(LOG_TAG, key + ": " + escaped);
                        mWebView.loadUrl("javascript:" + functionName + "('" + key + "','" + escaped + "')");
                    }
                    // The call without arguments tells the page that every stored pair has been
                    // delivered; it also runs when storage is empty.
                    mWebView.loadUrl("javascript:" + functionName + "()");
                    Log.d(LOG_TAG, "Load All Done");
                }
            });
        }

        @JavascriptInterface
        public void storeValue(final String key, final String value) {

            final SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // commit() writes synchronously and returns whether the write succeeded; that result
            // is logged ahead of the pair.
            Log.d(LOG_TAG, editor.commit() + " Stored: " + key + ": " + value);
        }

        @JavascriptInterface
        public void removeValue(final String key) {

            final SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            editor.remove(key);
            // Removing a key that is not stored leaves preferences unchanged.
            editor.commit();
            Log.d(LOG_TAG, "Removed: " + key);
        }

        @JavascriptInterface
        public void cancelBackKey(final boolean cancel) {
            // Read by onKeyDown on the main thread; the page must pass false to bring back the
            // normal back action.
            backKeyCanceled = cancel;
        }
    }
}
