package com.cyteren.taider;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.cyteren.taider.map.Calculations;
import com.cyteren.taider.map.Map;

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

import static org.junit.Assert.assertEquals;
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
        StartApp.hostVm();
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void end() {
        StartApp.answeredByTest = null;
        endApp();
        if (servers != null) servers.stop();
        servers = null;
    }

    private void endApp() {
        if (controller != null) {
            StartApp.leave(activity);
            if (activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
                controller.pause(); // ends the render thread
            controller.stop().destroy();
            controller = null;
        }
    }

    protected stubs.StubServers servers;
    /**
     * Lines a test adds to the sample set's description, as a map set of its own.
     */
    protected String ownObjects = "";

    /**
     * Starts the stub servers on a free port, serving the described sets of stubs/maps, and stores
     * their address as the start does.
     */
    protected void useStubServers(String... codes) throws java.io.IOException {
        java.io.File maps = java.nio.file.Files.createTempDirectory("maps").toFile();
        for (String name : new String[]{"1.txt", "products.txt"})
            java.nio.file.Files.copy(new java.io.File("stubs/maps", name).toPath(), new java.io.File(maps, name).toPath());
        java.nio.file.Files.write(new java.io.File(maps, "1.txt").toPath(), ownObjects.getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        servers = new stubs.StubServers(0, maps, java.util.Arrays.asList(codes));
        StartApp.useServer(app, servers.address());
    }

    /**
     * P24 is answered paid, and the service server told that the session is paid, by this test
     * code alone.
     */
    protected void payByTest() {
        StartApp.answeredByTest = next -> {
            if (!next.intent.getComponent().getClassName().equals(p24.PaymentActivity.class.getName())) return false;
            servers.service.paidSessions.add(next.intent.getStringExtra(p24.PaymentActivity.EXTRA_SESSION_ID));
            shadowOf(activity).receiveResult(next.intent, android.app.Activity.RESULT_OK, null);
            return true;
        };
    }

    /**
     * Picks the first product and completes the payment details, as a user would.
     */
    protected void pickAndFillDetails() throws Exception {
        assertTrue(runUntil(8000, () -> StartApp.child != null && StartApp.child.get() instanceof ProductsListActivity));
        assertTrue(StartApp.answer("#0"));
        assertTrue(runUntil(5000, () -> StartApp.child != null && StartApp.child.get() instanceof editClient));
        assertTrue(StartApp.answer("us_payment_name=Jan Kowalski") && StartApp.answer("us_payment_email=jan@example.com"));
        assertTrue(StartApp.answer("Pay"));
    }

    /**
     * Buys the sample set from the stub servers, paying by test code, and starts again until the
     * chart shows.
     */
    protected void openMapBoughtByTest() throws Exception {
        useStubServers();
        payByTest();
        options().edit().putInt("ml0", 1958).putInt("ml", 1957).putBoolean("us_updateonstart", false).commit();
        launch();
        awaitDialog(10000);
        press("OK");
        pickAndFillDetails();
        assertTrue(runUntil(15000, () -> options().contains("es")));
        launch();
        assertTrue(runUntil(10000, () -> activity.getCurrentScreen() instanceof RenderMapScreen));
    }

    /**
     * The sample set's description, as stubs/maps/1.txt gives it.
     */
    protected static String described() throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/maps/1.txt").toPath()), "UTF-8");
    }

    /**
     * Installs the described sample set as a purchase long expired would have left it.
     */
    protected java.io.File installExpiredSampleSet() throws java.io.IOException {
        java.io.File dir = new java.io.File(app.getFilesDir(), "maps/1/1");
        stubs.MapSetWriter.parse(described()).write(dir);
        options().edit().putInt("ml0", 1958).putLong("ss", 1000).putLong("es", 2000).commit();
        return dir;
    }

    /**
     * Each test is a new start of the app's process: the statics that hold the last one's
     * preferences and flows start empty.
     */
    private static void newProcess() {
        try {
            java.lang.reflect.Field options = Assets.class.getDeclaredField("options");
            options.setAccessible(true);
            options.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Map.BuyState = 0;
        Map.InfoState = 0;
        Map.CurrentLocation = null;
        Map.CellsData = null;
        Map.CellsDynData = null;
        Map.CurrentZoomRange = null;
        Map.InfoRendered = false;
        LocationLoader.CurrentDangerMode = 0;
        com.cyteren.taider.map.CellCache.CellStack.clear();
        com.cyteren.taider.map.CellDynCache.CellDynStack.clear();
    }

    protected SharedPreferences options() {
        return app.getSharedPreferences(Assets.GLOBAL_OPTIONS_NAME, Context.MODE_PRIVATE);
    }

    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public taiderActivity launch() {
        endApp();
        controller = Robolectric.buildActivity(taiderActivity.class).setup();
        activity = controller.get();
        StartApp.main = controller;
        StartApp.child = null;
        StartApp.startedActivities.clear();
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
        return dialogText();
    }

    /**
     * The texts of the dialog on top, or "" when none shows.
     */
    protected static String dialogText() {
        Dialog d = StartApp.topDialog();
        return d == null ? "" : StartApp.texts(d.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /**
     * Waits for a complete frame drawn after the input given so far. The pass under way when the
     * chart is invalidated may have begun before the input; the one after it has not.
     */
    protected boolean drawnAfterInput() throws InterruptedException {
        for (int pass = 0; pass < 2; pass++) {
            Map.Invalidate();
            if (!runUntil(5000, () -> Map.isValid)) return false;
        }
        return true;
    }

    protected Bitmap frame() {
        return StartApp.frameBuffer(activity);
    }

    /**
     * Where a point in degrees is on the screen now.
     */
    protected static float[] screen(double lon, double lat) {
        float[] p = {Calculations.iCoordinate((float) lon) - Map.MBRILeft, Calculations.iCoordinate((float) lat) - Map.MBRIBottom};
        Map.transform.mapPoints(p);
        return p;
    }

    /**
     * The frame buffer shows the colour at the screen point. A pass of the render thread may be
     * redrawing the buffer when it is read, so this waits until the colour holds.
     */
    protected void assertPixel(int expected, float[] at) throws InterruptedException {
        int[] seen = new int[1];
        runUntil(5000, () -> (seen[0] = frame().getPixel(Math.round(at[0]), Math.round(at[1]))) == expected);
        assertEquals(expected, seen[0]);
    }

    /**
     * The system ends the process while a box shows, then recreates the app from its saved state:
     * the statics, the boxes' texts among them, start empty. Returns the texts of the box it
     * brings back.
     */
    protected String recreatedInANewProcess() throws Exception {
        android.os.Bundle state = new android.os.Bundle();
        controller.pause().saveInstanceState(state);
        StartApp.leave(activity);
        controller.stop().destroy();
        for (Class<?> box : new Class<?>[]{com.cyteren.taider.util.TofUFragment.class, com.cyteren.taider.util.AboutBoxFragment.class})
            for (java.lang.reflect.Field f : box.getDeclaredFields())
                if (f.getType() == String.class && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        controller = Robolectric.buildActivity(taiderActivity.class).setup(state);
        activity = controller.get();
        StartApp.main = controller;
        return dialogText();
    }

    protected void press(String button) {
        Dialog d = StartApp.topDialog();
        assertTrue("button " + button, d != null && StartApp.press(d.getWindow().getDecorView(), button));
    }
}
