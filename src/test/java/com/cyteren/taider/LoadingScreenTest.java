/*
 * Each test sets its starting conditions first, then starts the app through launch and reads the
 * permission request, frame pixels, dialog text and stored options. The conditions are the
 * network, cut with offline, and the disclaimer acceptance kept under "ml0". The start path
 * branches on them: the disclaimer box shows until it is accepted, and without a map set or
 * network a box with the device id ends the app. Dialog texts are compared with those after a
 * simulated new process to show that the boxes are rebuilt with the same texts.
 */
package com.cyteren.taider;

import android.Manifest;
import android.graphics.Bitmap;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start with the logo and the permission request, the disclaimer, and the start
 * without a map set and without network.
 */
public class LoadingScreenTest extends AppHost {

    @Test
    public void startShowsLogoAndAsksPermissions() throws Exception {
        launch();
        // containsAll only requires these three permissions in the last request, so further ones
        // may be asked for too.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)));
        // The logo may need several frames, so the check polls for up to 3 s: the centre pixel
        // must have the logo colour and the corner pixel the logo background colour from
        // resources.
        assertTrue(runUntil(3000, () -> {
            Bitmap b = frame();
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == 0xFFF2C94C
                    && b.getPixel(1, 1) == activity.getResources().getColor(R.color.logo_background);
        }));
    }

    @Test
    public void acceptedDisclaimerIsStoredAndNotAskedAgain() throws Exception {
        offline();
        launch();
        assertTrue(awaitDialog(6000).contains(activity.getString(R.string.question_licence_title)));
        press(activity.getString(R.string.question_licence_accept));
        // Accepting must store 1958 under "ml0"; the poll allows for the write landing a little
        // later.
        assertTrue(runUntil(2000, () -> options().getInt("ml0", 0) == 1958));

        // With the acceptance stored, the next start still shows a box, but not the disclaimer.
        launch();
        String text = awaitDialog(6000);
        assertFalse(text.contains(activity.getString(R.string.question_licence_title)));
    }

    @Test
    public void cancelledDisclaimerEndsTheApp() throws Exception {
        launch();
        awaitDialog(6000);
        press(activity.getString(R.string.question_licence_cancel));
        assertTrue(runUntil(2000, activity::isFinishing));
        // Cancelling writes nothing, so the default 0 comes back.
        assertEquals(0, options().getInt("ml0", 0));
    }

    @Test
    public void boxesComeBackWithTheirTextsInANewProcess() throws Exception {
        offline();
        launch();
        String disclaimer = awaitDialog(6000);
        assertEquals(disclaimer, recreatedInANewProcess());
        // Storing the acceptance directly skips the disclaimer, so the next offline start shows
        // the no-network box.
        options().edit().putInt("ml0", 1958).commit();
        launch();
        String noNetwork = awaitDialog(6000);
        assertEquals(noNetwork, recreatedInANewProcess());
    }

    @Test
    public void noMapNoNetworkShowsTheDeviceIdAndEnds() throws Exception {
        options().edit().putInt("ml0", 1958).commit();
        offline();
        launch();
        String text = awaitDialog(6000);
        // (?s) lets .* span line breaks; the id must be five hyphen-joined groups of four
        // uppercase hex digits, as in 0A1B-2C3D-4E5F-6071-8293.
        assertTrue(text, text.matches("(?s).*no network connection.*Device id: [0-9A-F]{4}(-[0-9A-F]{4}){4}\\b.*"));
        press(activity.getString(R.string.but_cap_ok));
        assertTrue(runUntil(2000, activity::isFinishing));
    }
}
