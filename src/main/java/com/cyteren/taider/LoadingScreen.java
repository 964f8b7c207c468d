/*
 * Runs the startup screen: it draws a centred logo and steps through a polled state machine until
 * it either hands over to RenderMapScreen or ends the activity. update() runs every frame, feeding
 * touch events to a four-corner gesture detector and, at most every UpdateInterval seconds,
 * dispatching on CurrentState to ProcessStarting, ProcessMapInstalled or ProcessMapNotInstalled.
 * Each of these advances CurrentSubState one step per call, polling dialogs, permissions, Map
 * operations or a Retrofit callback instead of blocking. Shared fields such as StartTime,
 * magiclicence, tofubox and msgbox carry results from one substate or state to the next.
 */
package com.cyteren.taider;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Graphics;
import com.cyteren.gamefrmwrk.Input;
import com.cyteren.gamefrmwrk.Screen;
import com.cyteren.taider.api.MainApiManager;
import com.cyteren.taider.license.License;
import com.cyteren.taider.map.Calculations;
import com.cyteren.taider.map.CellDynData;
import com.cyteren.taider.map.Map;
import com.cyteren.taider.util.MessageBoxFragment;
import com.cyteren.taider.util.TofUFragment;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadingScreen extends Screen {
    public static final int SUBRESULT_NOHDR = 200;
    public static final int SUBRESULT_EX_PRODUCT = 201;
    public static final int SUBRESULT_EX_DOWNLOAD = 202;
    public static final int SUBRESULT_NOMAP = 203;

    /**
     * Set once in ProcessStarting substate 0; both the minimum logo display time there and the
     * later hand-over delay in ProcessMapInstalled are measured from it.
     */
    private long StartTime;
    private TofUFragment tofubox;
    /**
     * Reset to 0 on every ProcessStarting call and reloaded from the "ml" and "ml0" options in
     * substate 1; ProcessMapInstalled later tests magiclicence to decide whether its own
     * disclaimer is shown.
     */
    private int magiclicence, magiclicence0;
    private MessageBoxFragment msgbox;

    /**
     * Gesture tracking: tcnt counts matched corners (0 to 4); t0 and te are the timestamps of the
     * first and last corner touch. tcnt is never reset, so the gesture can be completed only once
     * per screen instance.
     */
    boolean startgest = false;
    int tcnt = 0;
    long t0 = 0;
    long te = Long.MAX_VALUE;

    public LoadingScreen(Game game) {
        super(game);
        // The state machine runs roughly ten times per second, while the static logo is redrawn
        // only every five seconds unless forced.
        UpdateInterval = 0.1f;
        PresentInterval = 5.0f;
        BackToastText = ((Activity)game).getString(R.string.toast_back_button_press);
        setState(StateStarting);
    }

    @Override
    public void update(float deltaTime, boolean forceUI) {
        CurrentDeltaTime = deltaTime;

        List<Input.TouchEvent> touchEvents = game.getCurrentInput().getTouchEvents();
        // Key events are fetched but not used.
        game.getCurrentInput().getKeyEvents();
        Graphics g = game.getCurrentGraphics();
        int gw = g.getWidth();
        int gh = g.getHeight();

        Resources res = ((Activity)game).getResources();
        // Tolerance: a touch counts for a corner only when it lies within dxy of it on both axes.
        float dxy = res.getDimension(R.dimen.startgest_dxy);
        int len = touchEvents.size();
        // start gesture: touch the four corners in turn, starting bottom-right, going counter-clockwise
        for (int i = 0; i < len; i++) {
            Input.TouchEvent event = touchEvents.get(i);
            // Only events of type 1 with a single pointer advance the gesture; a touch that misses
            // the expected corner is ignored and the count stays where it is.
            if (event.type == 1 && event.touchcount == 1) {
                switch (tcnt) {
                    case 0 :
                        if (    Math.abs(gw - event.x) < dxy
                                && Math.abs(gh - event.y) < dxy) {
                            t0 = event.timestamp;
                            tcnt++;
                        }
                        break;
                    case 1 :
                        if (    Math.abs(gw - event.x) < dxy
                                && Math.abs(0 - event.y) < dxy) {
                            tcnt++;
                        }
                        break;
                    case 2 :
                        if (    Math.abs(0 - event.x) < dxy
                                && Math.abs(0 - event.y) < dxy) {
                            tcnt++;
                        }
                        break;
                    case 3 :
                        if (    Math.abs(0 - event.x) < dxy
                                && Math.abs(gh - event.y) < dxy) {
                            te = event.timestamp;
                            // startgest becomes true only if the last corner is touched within
                            // startgest_max_time_ms of the first; for example t0=1000 and te=2500
                            // with a limit of 2000 give 1500 <= 2000, so true. It is later copied
                            // into Assets.ForceUseDevelopmentServer.
                            startgest = te - t0 <= res.getInteger(R.integer.startgest_max_time_ms);
                            tcnt++;
                        }
                        break;
                }

            }
        }

        // Touch processing above runs every frame, but the state machine below only runs once the
        // countdown expires or forceUI is set; substates that set TimeToNextUpdate to 0 make the
        // next frame run it again at once.
        TimeToNextUpdate -= CurrentDeltaTime;

        if (TimeToNextUpdate < 0 || forceUI) {
            TimeToNextUpdate = UpdateInterval;

            switch (CurrentState) {
                // Any unknown state is sent back to StateStarting.
                default:
                    setState(StateStarting);
                    break;
                case StateStarting:
                    ProcessStarting();
                    break;
                case StateMapInstalled:
                    ProcessMapInstalled();
                    break;
                case StateNoMapInstalled:
                    ProcessMapNotInstalled();
                    break;
            }
        }
    }

    @Override
    public void present(float deltaTime, boolean forceUI) {
        TimeToNextPresent -= deltaTime;

        if (TimeToNextPresent < 0 || forceUI) {
            TimeToNextPresent = PresentInterval;

            Graphics g = game.getCurrentGraphics() ;
            // The whole screen is cleared to the logo background colour before drawing, so areas
            // outside the logo keep that colour.
            g.clear(((Activity)game).getResources().getColor(R.color.logo_background));
            if (Assets.logo != null) {
                int width = g.getWidth();
                int height = g.getHeight();
                int logo_width = Assets.logo.getWidth();
                int logo_height = Assets.logo.getHeight();
                // Centres the logo and clamps to 0 when it is larger than the screen; for example
                // width 1080 and logo width 1200 give x = -60, which becomes 0 so the left edge
                // stays visible.
                int x = (width - logo_width) / 2;
                if (x < 0) {
                    x = 0;
                }
                int y = (height - logo_height) / 2;
                if (y < 0) {
                    y = 0;
                }
                g.drawPixmap(Assets.logo, x, y);
            }
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
    }

    private boolean arePermissionsGranted()
    {
        // All three permissions must be granted; ProcessStarting polls this in substate 123 and
        // moves on only when it returns true.
        return ActivityCompat.checkSelfPermission((Activity)game, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission((Activity)game, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission((Activity)game, android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Makes sure the map directory is created only once per screen instance; it is also cleared
     * after the expired-map branch recreates the directory.
     */
    private boolean initmapdir = true;

    /**
     * Top-level states stored in CurrentState; each has its own substate machine driven by
     * CurrentSubState.
     */
    private static final int StateStarting  = 0;
    private static final int StateMapInstalled  = 1;
    private static final int StateNoMapInstalled = 2;

    private void ProcessStarting() {
        // Guard so the method does nothing when called in another state.
        if (CurrentState != StateStarting)
            return;

        magiclicence = 0;
        magiclicence0 = 0;

        if (initmapdir) {
            String dn = Map.MapDirectoryPath(1, 0);
            File dir = new File(dn);
            // mkdirs is called without checking its result; an existing directory is left as it
            // is.
            dir.mkdirs();
            initmapdir = false;
        }

        Resources res = ((Activity)game).getResources();
        // Substate order: 0 records the start time, 50 holds the logo, 123 waits for permissions,
        // 1 checks disclaimer and map, 4 and 98 show and await the disclaimer, 99 ends the
        // activity.
        switch(CurrentSubState) {
            case 0: {
                StartTime = System.currentTimeMillis();
                TimeToNextUpdate = 0;
                // Moves to the logo wait state; TimeToNextUpdate = 0 makes the next frame evaluate
                // it immediately.
                CurrentSubState = 50;   //logo screen
                break;
            } case 50: {
                // display logo screen for at least logo_start_time_ms
                long t = System.currentTimeMillis(); // time in ms
                if (t - StartTime > res.getInteger(R.integer.logo_start_time_ms)) {
                    CurrentSubState = 123;
                }
                // Keeps polling every frame instead of every UpdateInterval while the logo timer
                // runs.
                TimeToNextUpdate = 0;
                break;
            } case 123: {
                // wait until the permissions are granted
                if (arePermissionsGranted()) {
                    CurrentSubState = 1;
                }
                break;
            } case 1: {
                // permissions are granted
                Helper.initRabin((Activity)game);

                magiclicence = Assets.getIntOption("ml", 0);
                magiclicence0 = Assets.getIntOption("ml0", 0);
                // Unless "ml0" already holds 1958, the disclaimer flow runs first; accepting it
                // stores 1958 and returns here to substate 1.
                if (magiclicence0 != 1958) {
                    // all disclaimers must be acknowledged
                    CurrentSubState = 4;
                } else {
                    // A positive result from FindMapSetVersion means an installed map set was
                    // found; it is kept in taiderApp for the map-installed state.
                    taiderApp.RequiredMapSetVersion = Map.FindMapSetVersion(1);
                    if (taiderApp.RequiredMapSetVersion > 0) {
                        /* remove a stored payment that is older than max_payment_hours */
                        int psh = Assets.getIntOption("phrs", 0);
                        if (psh > 0) {
                            // Current time in whole hours since the epoch, the same unit as the
                            // stored "phrs" value; for example psh=480000 and nh=480050 with a
                            // limit of 48 give 50 > 48, so all four payment keys are removed.
                            int nh = (int) ((System.currentTimeMillis() / 1000) / 3600);
                            if ((nh - psh) > res.getInteger(R.integer.max_payment_hours)) {
                                SharedPreferences.Editor editor = Assets.getOptionsEditor();
                                editor.remove("psid");
                                editor.remove("pkwt");
                                editor.remove("phrs");
                                editor.remove("pidx");
                                editor.commit();
                            }
                        }
                        long l = (System.currentTimeMillis() / 1000); // time in seconds
                        long ss = Assets.getLongOption("ss", 0);
                        long es = Assets.getLongOption("es", 0);
                        // The map is usable only while the current time in seconds lies inside the
                        // inclusive range from "ss" to "es"; with both options missing the
                        // defaults are 0, so any current time falls outside.
                        if (        l >= ss
                                &&  l <= es
                                ) {
                            setState(StateMapInstalled);
                        } else {
                            // time not within start-end range
                            // --> delete map
                            String dn = Map.MapDirectoryPath(0, 0);
                            // Outside the range the installed map is deleted, the saved view
                            // position removed and an empty map directory created before switching
                            // to the no-map state.
                            Helper.Delete(new File(dn));

                            // --> remove the stored location from Options
                            SharedPreferences.Editor editor = Assets.getOptionsEditor();
                            editor.remove("currentx");
                            editor.remove("currenty");
                            editor.remove("currenty");
                            editor.remove("currentzoomlevel");
                            editor.remove("currentbearing");
                            editor.commit();
                            // --> and create a fresh map directory
                            String dn2 = Map.MapDirectoryPath(1, 0);
                            File dir = new File(dn2);
                            dir.mkdirs();
                            initmapdir = false;
                            setState(StateNoMapInstalled);
                        }
                    } else {
                        //no map at all
                        setState(StateNoMapInstalled);
                    }
                }
                break;
            } case 4: {
                /* disclaimer screen */
                String msg = ((Activity)game).getString(R.string.question_licence);
                // The licence text may contain a %1$ placeholder, which is filled with the info
                // server address; text without it is shown as is.
                if (msg.contains("%1$")) {
                    msg = String.format(msg, Assets.getOptionInfoServerAddress());
                }
                FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                tofubox = TofUFragment.newInstance(((Activity)game).getString(R.string.question_licence_title),
                                                    msg,
                                                    ((Activity)game).getString(R.string.question_licence_accept),
                                                    ((Activity)game).getString(R.string.question_licence_cancel));
                // The dialog is shown asynchronously; substate 98 polls it on later updates.
                tofubox.show(fm,"tofu");
                CurrentSubState = 98;
                break;
            } case 98: {
                /* user reaction on disclaimer screen */
                if (tofubox == null) {
                    // Without a dialog instance the screen cannot continue, so it goes straight to
                    // ending the activity.
                    CurrentSubState = 99;
                } else if (tofubox.isFinished()) {
                    if (tofubox.isAccepted()) {
                        /* user acknowledged disclaimers! */
                        SharedPreferences.Editor editor = Assets.getOptionsEditor();
                        editor.putInt("ml0", 1958);
                        editor.commit();
                        // After acceptance, substate 1 runs again, now finding "ml0" set and going
                        // on to the map check.
                        CurrentSubState = 1;
                        // --> will recheck map
                    } else {
                        /* user cancelled, so end execution */
                        msgbox = null;
                        tofubox = null;
                        CurrentSubState = 99;
                    }
                }
                break;
            } case 99: {
                ((taiderActivity)game).onFinishingGame();
                ((Activity)game).finish();
                break;
            }
        }
    }

    private void ProcessMapInstalled() {
        if (CurrentState != StateMapInstalled)
            return;
        switch(CurrentSubState)
        {
            case 0: {
                // Shows an initializing toast, then forces an immediate next update to start
                // loading the map.
                game.LongToast(((Activity)game).getString(R.string.msg_initializing));
                TimeToNextUpdate = 0;
                CurrentSubState = 1;
                msgbox = null;
                break;
            } case 1: {
                /* try to initialize map */
                int rc = Map.InitMap(taiderApp.RequiredMapSetVersion, taiderApp.RequiredMapSetVersion, null);
                if (rc != 0) {  //failed
                    String msg = ((Activity)game).getString(R.string.error_couldnotopenmap,
                            rc, game.getDeviceIdFormatted());
                    msg = Helper.getErrorMessage(msg,rc,"");
                    msgbox = MessageBoxFragment.getErrorBox(msg);
                    FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                    msgbox.show(fm, "err");
                    // Substate 99 waits for the error box to be closed before finishing.
                    CurrentSubState = 99;
                } else {
                    // fake location offset
                    Input input = game.getCurrentInput();
                    // Applies the configured fake location offsets and trace locations to the
                    // input before the map screen starts using it; tracing starts here only if the
                    // trace option is on.
                    input.setLogFake(Calculations.fCoordinate(Assets.getFakeLocationDeltaX()), Calculations.fCoordinate(Assets.getFakeLocationDeltaY()));
                    // location trace parameters
                    input.setTraceParameters(Assets.getLocationTraceDynDirectoryName(), Assets.getLocationTraceDirectoryName(), Assets.getLocationTraceFileName(), 603998208);
                    CellDynData.setTraceParameters(Assets.getLocationTraceDynDirectoryName());
                    if (Assets.isOptionTraceOn()) {
                        input.StartTrace();
                    }
                    // check for newer map info if there's a connection
                    if (     Helper.isConnected(game)
                            && Assets.isOptionUpdateOnStart()) {
                        // launch a new map info request
                        Map.UpdateInfo(game, false, true);
                        CurrentSubState = 2; // wait for reply on this request
                    } else {
                        CurrentSubState = 3; // continue now
                    }

                    // If a notification cancellation was recorded, both the request number and the
                    // cancellation flag are removed.
                    if (    Assets.getIntOption("rpt_reqnr_cancel", 0) != 0) {
                        //remove notification cancellation persistence
                        SharedPreferences.Editor editor = Assets.getOptionsEditor();
                        editor.remove("rpt_reqnr");
                        editor.remove("rpt_reqnr_cancel");
                        editor.commit();
                    }
                }
                break;
            } case 2: {
                /* Wait for the map info request to finish */
                Map.UpdateInfoProcessing();
                if (Map.InfoState == 0) {
                    // The disclaimer of this state is shown only if "ml" did not already hold 1957
                    // when ProcessStarting read it.
                    if (magiclicence == 1957) {
                        CurrentSubState = 3;
                    } else {
                        CurrentSubState = 4;
                    }
                }
                break;
            } case 3: {
                /* check if time is passed to continue */
                long t = System.currentTimeMillis(); // time in ms
                Resources res = ((Activity)game).getResources();
                // The logo stays at least logo_min_time_ms after StartTime; the absolute
                // difference is compared.
                if (Math.abs(t - StartTime) > res.getInteger(R.integer.logo_min_time_ms)) {
                    Assets.needlogo = false;
                    // Assets are reloaded with needlogo cleared, and the gesture result chosen
                    // earlier decides the server flag, before the map screen is created.
                    Assets.ReloadAssets(game);
                    Assets.ForceUseDevelopmentServer = startgest;
                    // The keep-screen change is posted to run through game.post rather than inline
                    // here.
                    game.post(new Runnable(){
                        @Override
                        public void run() {
                            //keepscreen off when map is started
                            Assets.ForceKeepScreen(false);
                        }
                    });
                    // Replaces this screen; no later substate of this screen is reached.
                    game.setCurrentScreen(new RenderMapScreen(game));
                }
                break;

            } case 4: {
                /* disclaimer screen */
                String msg = ((Activity)game).getString(R.string.question_licence);
                if (msg.contains("%1$"))
                    msg = String.format(msg, Assets.getOptionInfoServerAddress());
                FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                tofubox = TofUFragment.newInstance(((Activity)game).getString(R.string.question_licence_title),
                        msg,
                        ((Activity)game).getString(R.string.question_licence_accept),
                        ((Activity)game).getString(R.string.question_licence_cancel));
                tofubox.show(fm,"tofu");
                CurrentSubState = 98;
                break;
            } case 98: {
                /* user reaction on disclaimer screen */
                if (tofubox == null) {
                    CurrentSubState = 99;
                } else if (tofubox.isFinished()) {
                    if (tofubox.isAccepted()) {
                        /* user acknowledged disclaimer */
                        SharedPreferences.Editor editor = Assets.getOptionsEditor();
                        editor.putInt("ml", 1957);
                        editor.commit();
                        // Acceptance stores 1957 in "ml", so later starts skip this disclaimer,
                        // and then continues straight to the hand-over timer.
                        CurrentSubState = 3; //--> will continue now
                    } else {
                        /* user cancelled, so end execution */
                        msgbox = null;
                        tofubox = null;
                        CurrentSubState = 99;
                    }
                }
                break;
            } case 99: {
                // wait until a shown message box is closed
                if (    msgbox == null
                        ||  msgbox.IsFinished()) {
                    ((taiderActivity) game).onFinishingGame();
                    ((Activity) game).finish();
                }
                break;
            }
        }
    }

    private void ProcessMapNotInstalled() {
        if (CurrentState != StateNoMapInstalled)
            return;
        switch(CurrentSubState)
        {
            case 0: {
                msgbox = null;
                // Three starting branches: no connection shows an info box and ends; a stored
                // restored licence shows the download notice; otherwise the server is asked for a
                // licence for this device id.
                if ( ! Helper.isConnected(game)) {
                    // a network connection is required first
                    msgbox = MessageBoxFragment.getInfoBox(((Activity)game).getString(R.string.msg_nomap_noconnection, game.getDeviceIdFormatted()));
                    FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                    msgbox.show(fm,"info");
                    CurrentSubState = 99;
                    break;
                } else if (Assets.getIntOption("rpt_reqnr", 0) >0) {
                    // license was restored earlier
                    msgbox = MessageBoxFragment.getInfoBox(((Activity)game).getString(R.string.msg_nomap_download, game.getDeviceIdFormatted()));
                    FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                    msgbox.show(fm,"info");
                    // The download notice is followed by Map.Buy once the box is closed.
                    CurrentSubState = 1;
                } else {
                    // check on server if there already is a license for this device id
                    final String did = game.getDeviceId_2();
                    Call<License> call = MainApiManager.getInstance()
                            .restoreLicense(did);
                    // The Retrofit call runs asynchronously; its callbacks set the message box and
                    // move the substate to 1, which then waits for that box before buying.
                    call.enqueue(new Callback<License>() {
                        @Override
                        public void onResponse(Call<License> call, Response<License> response) {
                            // HTTP 200 means the server has a licence for this device; its set
                            // numbers and product id are stored under the "rpt_" keys and
                            // "rpt_reqnr" is set to 1, which makes later starts take the
                            // restored-licence branch.
                            if (response.code() == 200) {
                                // already paid
                                msgbox = MessageBoxFragment.getInfoBox(((Activity)game).getString(R.string.msg_nomap_download, game.getDeviceIdFormatted()));
                                License license = response.body();
                                // When the body is null the method returns before showing a box or
                                // changing the substate.
                                if (license == null)
                                    return;
                                SharedPreferences.Editor editor = Assets.getOptionsEditor();
                                editor.putInt("rpt_reqnr", 1);
                                editor.putInt("rpt_msnr", license.getMsnr());
                                editor.putInt("rpt_msvnr", license.getMsvnr());
                                editor.putInt("rpt_pcd", license.getProductId());
                                editor.commit();
                            } else {
                                // map can be bought
                                msgbox = MessageBoxFragment.getInfoBox(((Activity)game).getString(R.string.msg_nomap_buy, game.getDeviceIdFormatted()));
                            }
                            FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                            msgbox.show(fm,"info");
                            CurrentSubState = 1;
                        }

                        @Override
                        public void onFailure(Call<License> call, Throwable t) {
                            // map can be bought
                            msgbox = MessageBoxFragment.getInfoBox(((Activity)game).getString(R.string.msg_nomap_buy, game.getDeviceIdFormatted()));
                            FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                            msgbox.show(fm,"info");
                            CurrentSubState = 1;
                        }
                    });
                    // No case handles substate 3, so updates do nothing until a callback sets
                    // substate 1.
                    CurrentSubState = 3; // wait for the server reply
                }
                break;
            } case 1: {
                // Buying starts only after any shown box is closed or when none was created.
                if ( msgbox == null
                        || msgbox.IsFinished()) {
                    Map.Buy(game);
                    CurrentSubState = 2;
                }
                break;
            } case 2: {
                // Each call advances the purchase; BuyState 0 means it has ended, after which a
                // final no-map message is shown before finishing.
                Map.Buying();
                if (Map.BuyState == 0) {
                    msgbox = MessageBoxFragment.getInfoBox(((Activity)game).getString(R.string.msg_nomap, game.getDeviceIdFormatted()));
                    FragmentManager fm = ((FragmentActivity)game).getSupportFragmentManager();
                    msgbox.show(fm,"info");
                    CurrentSubState = 99;
                }
                break;
            } case 99: {
                // As in the map-installed state, the activity finishes only after the final
                // message box is closed.
                if (    msgbox == null
                    ||  msgbox.IsFinished()) {
                    ((taiderActivity) game).onFinishingGame();
                    ((Activity) game).finish();
                }
                break;
            }
        }
    }


}
