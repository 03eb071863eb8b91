/*
 * Base for Robolectric tests that start MainActivity through setup before each test and then drive
 * its WebView tabs by hand. A tab is found by fragment class, and the test plays the page's side:
 * link asks the WebView's client about a tapped URL, finish loads a URL and reports it finished,
 * and back sends a full back-key press. The LoadLog shadow replaces ShadowWebView for every
 * WebView in subclasses, so tests can count loads and history clears before and after an action.
 * Most helpers idle the main looper afterwards, so work the app posts has run before the next
 * assertion.
 */
package com.restaurant.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.restaurant.mobile.fragments.WebViewFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does; a test plays the page's part through each WebView's own client. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.LoadLog.class)
public abstract class AppTestBase {

    /** Records every URL that a WebView is asked to load. */
    @Implements(WebView.class)
    public static class LoadLog extends ShadowWebView {
        /**
         * Grows for the whole test in call order, including javascript: URLs and loads made by the
         * helpers themselves, so tests compare sizes or sublists rather than whole contents.
         */
        final List<String> urls = new ArrayList<>();
        /**
         * Counts clearHistory calls, so a test can check that a clear happened and how many times.
         */
        int clearedHistory;

        @Implementation
        @Override
        protected void clearHistory() {
            clearedHistory++;
            // Calling through keeps ShadowWebView's own behaviour for the rest of the test.
            super.clearHistory();
        }

        @Implementation
        @Override
        protected void loadUrl(String aUrl) {
            urls.add(aUrl);
            // Calling through keeps ShadowWebView's own record, which lastLoad reads through
            // getLastLoadedUrl.
            super.loadUrl(aUrl);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // The controller is kept so a test can later destroy or recreate the activity; activity
        // must then be read again from it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected static void idle() {
        // Runs whatever is queued on the main looper, so handlers and runnables the app posted
        // take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends WebViewFragment> T tab(Class<T> aClass) {
        // Returns the first fragment of the class; with none, the AssertionError fails the test
        // and names the missing class.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (aClass.isInstance(fragment)) {
                return aClass.cast(fragment);
            }
        }
        throw new AssertionError("no " + aClass.getSimpleName());
    }

    protected WebView web(Class<? extends WebViewFragment> aTab) {
        return tab(aTab).getWebView();
    }

    /** Every URL that the tab's WebView was asked to load, oldest first. */
    protected List<String> loads(Class<? extends WebViewFragment> aTab) {
        // Shadow.extract yields a LoadLog because the class-level @Config installs it for WebView;
        // the live list is returned, so later loads appear in it.
        return ((LoadLog) Shadow.extract(web(aTab))).urls;
    }

    protected String lastLoad(Class<? extends WebViewFragment> aTab) {
        return shadowOf(web(aTab)).getLastLoadedUrl();
    }

    /** The user taps a link: the page asks the WebView's client whether to load it. */
    protected boolean link(Class<? extends WebViewFragment> aTab, String aUrl) {
        WebView view = web(aTab);
        // A true result means the app took the link over and the WebView should not load it
        // itself; false means the page would load it in place.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, aUrl);
        idle();
        return handled;
    }

    /** The WebView shows aUrl and finishes loading it. */
    protected void finish(Class<? extends WebViewFragment> aTab, String aUrl) {
        WebView view = web(aTab);
        // Loading first makes the shadow's last URL and LoadLog match the page the client is told
        // has finished.
        view.loadUrl(aUrl);
        shadowOf(view).getWebViewClient().onPageFinished(view, aUrl);
        idle();
    }

    /** The user presses the back key. */
    protected void back() {
        // Both halves of the press are sent so the activity's key handling sees a complete back
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    protected void tap(int aId) {
        activity.findViewById(aId).performClick();
        idle();
    }

    protected boolean visible(int aId) {
        return activity.findViewById(aId).getVisibility() == android.view.View.VISIBLE;
    }
}
