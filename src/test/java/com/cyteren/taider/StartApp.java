package com.cyteren.taider;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyteren.gamefrmwrk.impl.AndroidGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs taiderActivity under Robolectric as a device would host it, and no
 * more. It delivers started and bound services, grants the permissions the app asks for (as the
 * user would), presses the dialog buttons named in start.answers (the user's taps), keeps the
 * app's storage in start.state between starts, and finally writes the frame buffer as a PNG and
 * prints the current screen and the texts of open dialogs.
 *
 * Properties: start.server (stub server address, stored under the app's development keys),
 * start.seconds (how long the app runs), start.answers (button texts, comma separated),
 * start.offline (no network), start.link (open this link instead of the launcher), start.state
 * (storage folder), start.png (the frame buffer's PNG).
 * Kept out of the test suite's run: surefire excludes it; the README runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        hostVm();
        File state = new File(System.getProperty("start.state", "target/start-state"));
        restore(new File(state, "data"), app.getDataDir());
        restore(new File(state, "external"), Environment.getExternalStorageDirectory());

        String server = System.getProperty("start.server", "");
        if (!server.isEmpty())
            useServer(app, server);
        if (Boolean.getBoolean("start.offline")) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<String> answers = new ArrayList<>();
        for (String a : System.getProperty("start.answers", "").split(","))
            if (!a.trim().isEmpty()) answers.add(a.trim());

        Activity activity;
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
            main = Robolectric.buildActivity(com.cyteren.taider.codes.PromoCodeActivity.class, view).setup();
        } else {
            main = Robolectric.buildActivity(taiderActivity.class).setup();
        }
        activity = main.get();
        System.out.println("started: " + activity.getClass().getSimpleName());

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        java.util.Set<Dialog> seen = new java.util.HashSet<>();
        while (System.currentTimeMillis() < end) {
            if (activity.isFinishing()) {
                // a screen that ends leaves the one it started on top, as a device would
                deliverStartedActivities(activity);
                if (child == null) break;
                main.stop().destroy();
                main = child;
                child = null;
                activity = main.get();
                System.out.println("on top: " + activity.getClass().getSimpleName());
            }
            step(activity);
            Dialog shown = topDialog();
            if (shown != null && seen.add(shown))
                System.out.println("dialog shows: " + texts(shown.getWindow().getDecorView(), new StringBuilder()));
            if (!answers.isEmpty() && answer(answers.get(0)))
                System.out.println("answered: " + answers.remove(0));
        }
        if (child != null)
            System.out.println("on top: " + child.get().getClass().getSimpleName() + ": " + texts(child.get().getWindow().getDecorView(), new StringBuilder()));

        if (activity instanceof AndroidGame) {
            AndroidGame game = (AndroidGame) activity;
            System.out.println("screen: " + game.getCurrentScreen().getClass().getSimpleName());
            Bitmap bitmap = frameBuffer(game);
            File png = new File(System.getProperty("start.png", "target/start.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("frame buffer: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                System.out.println("dialog: " + texts(d.getWindow().getDecorView(), new StringBuilder()));
        System.out.println(activity.isFinishing() ? "the app has ended" : "the app is running");

        save(app.getDataDir(), new File(state, "data"));
        save(Environment.getExternalStorageDirectory(), new File(state, "external"));
    }

    /**
     * Stores the server address under the app's own keys: the development-device flag, the use of
     * the development server, and its address.
     */
    static void useServer(Application app, String server) {
        app.getSharedPreferences(Assets.GLOBAL_OPTIONS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("idd", true).putBoolean("ds_use_dev_server", true).putString("ds_dev_server_address", server).commit();
    }

    /**
     * The device as the app finds it: Android's VM is Dalvik (libraries that ask, Retrofit, then
     * deliver their callbacks on the main thread), its external storage is mounted.
     */
    static void hostVm() {
        System.setProperty("java.vm.name", "Dalvik");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /**
     * The app ends: it leaves the location service, which Android then unbinds (onUnbind ends its
     * threads) and destroys; Robolectric only records the unbind.
     */
    static void leave(taiderActivity activity) {
        try {
            Field bound = taiderActivity.class.getDeclaredField("mBoundService");
            bound.setAccessible(true);
            LocationLoader service = (LocationLoader) bound.get(activity);
            activity.onFinishingGame();
            if (service != null) {
                service.onUnbind(new Intent(activity, LocationLoader.class));
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The frame buffer the current screen draws into.
     */
    static Bitmap frameBuffer(AndroidGame game) {
        try {
            Field fb = AndroidGame.class.getDeclaredField("frameBuffer");
            fb.setAccessible(true);
            return (Bitmap) fb.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static ActivityController<? extends Activity> main, child;
    static final List<String> startedActivities = new ArrayList<>();
    static int childRequest;
    /**
     * Tests alone may answer a started activity themselves (a paid P24 result); true: answered.
     */
    static java.util.function.Predicate<org.robolectric.shadows.ShadowActivity.IntentForResult> answeredByTest = null;

    /**
     * A user's answer: "#N" picks item N of the list on top, "id=text" types the text into the
     * field with that id on top, anything else presses the button with that text in the top
     * dialog, else on top.
     */
    static boolean answer(String a) {
        Dialog d = topDialog();
        View top = d != null ? d.getWindow().getDecorView() : child != null ? child.get().getWindow().getDecorView() : null;
        if (top == null) return false;
        if (a.startsWith("#") && child != null) {
            android.widget.ListView list = find(top, android.widget.ListView.class);
            int n = Integer.parseInt(a.substring(1));
            return list != null && n < list.getCount() && list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
        }
        if (a.contains("=") && child != null) {
            int id = child.get().getResources().getIdentifier(a.substring(0, a.indexOf('=')), "id", child.get().getPackageName());
            TextView field = top.findViewById(id);
            if (field == null) return false;
            field.setText(a.substring(a.indexOf('=') + 1));
            return true;
        }
        return press(top, a);
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The host's part for activities the app starts: the started one comes on top and the app's
     * pauses; when it ends, its result goes back to the app, which resumes.
     */
    @SuppressWarnings("unchecked")
    static void deliverStartedActivities(Activity activity) {
        if (main == null || main.get() != activity) return;
        if (child == null) {
            // every start, by the app's activity or by a service; a start for a result keeps its code
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null || next.intent.getComponent() == null) return;
            if (answeredByTest != null && answeredByTest.test(next)) return;
            startedActivities.add(next.intent.getComponent().getClassName());
            if (next.intent.getComponent().getClassName().equals(activity.getClass().getName())) {
                // single top: the app in front gets the intent
                ((ActivityController<Activity>) main).newIntent(next.intent);
                System.out.println("brought to front: " + activity.getClass().getSimpleName());
                return;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                main.pause();
                childRequest = next.requestCode;
                child = Robolectric.buildActivity(cls, next.intent).setup();
                System.out.println("started: " + cls.getSimpleName());
            } catch (ClassNotFoundException e) {
                System.out.println("unknown activity: " + next.intent);
            }
        } else if (child.get().isFinishing()) {
            Activity done = child.get();
            int code = shadowOf(done).getResultCode();
            Intent data = shadowOf(done).getResultIntent();
            child.pause().stop().destroy();
            child = null;
            if (childRequest >= 0)
                shadowOf(activity).receiveResult(new Intent(activity, done.getClass()), code, data);
            main.resume();
        }
    }

    /**
     * One pass of the host, about 50 ms: the main looper runs, asked permissions are granted (and
     * told once), started services are delivered.
     */
    static void step(Activity activity) throws InterruptedException {
        Application app = activity.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            String[] p = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if (app.checkSelfPermission(p[0]) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                System.out.println("permissions asked: " + Arrays.toString(p) + " (granted)");
                shadowOf(app).grantPermissions(p);
            }
        }
        deliverStartedServices(app);
        deliverStartedActivities(activity);
        Thread.sleep(50);
    }

    /**
     * Runs the host until the condition holds, the app ends or the time is up; true when the
     * condition holds.
     */
    static boolean runUntil(Activity activity, long millis, java.util.function.BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (until.getAsBoolean()) return true;
            if (activity.isFinishing()) return false;
            step(activity);
        }
        return until.getAsBoolean();
    }

    /**
     * The host's part for started services: an IntentService runs its intent, as Android would.
     */
    static void deliverStartedServices(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                if (android.app.IntentService.class.isAssignableFrom(cls)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.IntentService> service = (Class<? extends android.app.IntentService>) cls;
                    Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                System.out.println("unknown service: " + started);
            }
        }
    }

    static Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && (child == null || d.getOwnerActivity() == child.get())) top = d;
        return top;
    }

    static boolean press(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text) && v.isShown()) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (press(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static StringBuilder texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static void restore(File from, File to) throws Exception {
        copy(from, to);
    }

    /**
     * The saved state is the app's storage as it is now: what the app deleted is gone from it too.
     */
    static void save(File from, File to) throws Exception {
        if (to.exists())
            try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(to.toPath())) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        copy(from, to);
    }

    static void copy(File from, File to) throws Exception {
        if (!from.exists()) return;
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles())
                copy(f, new File(to, f.getName()));
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
