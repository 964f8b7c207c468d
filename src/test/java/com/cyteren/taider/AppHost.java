package com.cyteren.taider;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app as the start does: StartApp's host loop, a fresh launch of
 * taiderActivity, and its end after each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
    protected Application app;
    protected ActivityController<taiderActivity> controller;
    protected taiderActivity activity;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void end() {
        if (controller != null) {
            activity.onFinishingGame();
            controller.pause().stop().destroy();
        }
    }

    protected SharedPreferences options() {
        return app.getSharedPreferences(Assets.GLOBAL_OPTIONS_NAME, Context.MODE_PRIVATE);
    }

    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected taiderActivity launch() {
        if (controller != null) end();
        controller = Robolectric.buildActivity(taiderActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected boolean runUntil(long millis, java.util.function.BooleanSupplier until) throws InterruptedException {
        return StartApp.runUntil(activity, millis, until);
    }

    /**
     * Runs until a dialog shows and returns its texts.
     */
    protected String awaitDialog(long millis) throws InterruptedException {
        assertTrue("a dialog shows", runUntil(millis, () -> StartApp.topDialog() != null));
        return StartApp.texts(StartApp.topDialog().getWindow().getDecorView(), new StringBuilder()).toString();
    }

    protected void press(String button) {
        Dialog d = StartApp.topDialog();
        assertTrue("button " + button, d != null && StartApp.press(d.getWindow().getDecorView(), button));
    }
}
