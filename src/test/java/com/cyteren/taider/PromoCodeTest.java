/*
 * activate opens PromoCodeActivity with a view intent whose path ends in /code/ and the code,
 * answers yes to the confirmation, and waits for the result box. It then dismisses that box and
 * checks that the main activity follows. The activation runs against the codes server set up with
 * useStubServers. Without a link, the cleared PromoCodeManager instance holds no code, and the
 * answer is the fail message.
 */
package com.cyteren.taider;

import android.content.Intent;
import android.net.Uri;

import com.cyteren.taider.codes.PromoCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A link ending in /code/XYZ opens PromoCodeActivity, which activates the code at the codes
 * stub server and says how it went.
 */
public class PromoCodeTest extends AppHost {

    private String activate(String code) throws Exception {
        // StartApp.main is set to the promo controller, so the StartApp helpers run against this
        // activity.
        StartApp.main = Robolectric.buildActivity(PromoCodeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://k.app.example/code/" + code))).setup();
        android.app.Activity promo = StartApp.main.get();
        // The confirmation box comes first, and answering yes starts the activation.
        assertTrue(StartApp.runUntil(promo, 3000, () -> StartApp.topDialog() != null));
        assertTrue(StartApp.answer(promo.getString(R.string.but_cap_yes)));
        String[] text = new String[1];
        // Polls until the box text is non-empty and no longer the confirmation message; that text
        // is the result.
        assertTrue(StartApp.runUntil(promo, 8000, () -> {
            text[0] = dialogText();
            return !text[0].isEmpty() && !text[0].startsWith(promo.getString(R.string.promo_code_dialog_message));
        }));
        StartApp.answer(promo.getString(R.string.but_cap_ok));
        goesOnToTheApp(promo);
        // Drops the " | OK" part of the box text, leaving the message to compare with the string
        // resources.
        return text[0].replace(" | OK", "");
    }

    /**
     * Every answer ends in the app's main activity.
     */
    private void goesOnToTheApp(android.app.Activity promo) throws Exception {
        // The main activity is started as StartApp.child; it is left, taken through its lifecycle,
        // and child is cleared so the next activation starts afresh.
        assertTrue(StartApp.runUntil(promo, 3000, () -> StartApp.child != null && StartApp.child.get() instanceof taiderActivity));
        StartApp.leave((taiderActivity) StartApp.child.get());
        StartApp.child.pause().stop().destroy();
        StartApp.child = null;
    }

    @Test
    public void knownCodeIsActivatedOnceAndUnknownIsNotFound() throws Exception {
        useStubServers("SUMMER24");
        // The same code twice: the first use succeeds and the second fails; a code the server does
        // not know is not found.
        assertEquals(app.getString(R.string.promo_code_dialog_success), activate("SUMMER24"));
        assertEquals(app.getString(R.string.promo_code_dialog_fail), activate("SUMMER24"));
        assertEquals(app.getString(R.string.promo_code_dialog_not_found), activate("WINTER99"));
    }

    @Test
    public void screenOpenedWithoutALinkHasNoCodeToActivate() throws Exception {
        // The PromoCodeManager's static instance is cleared by reflection.
        java.lang.reflect.Field stored = com.cyteren.taider.codes.PromoCodeManager.class.getDeclaredField("instance");
        stored.setAccessible(true);
        stored.set(null, null); // a new process: no link has stored a code
        StartApp.main = Robolectric.buildActivity(PromoCodeActivity.class, new Intent(app, PromoCodeActivity.class)).setup();
        android.app.Activity promo = StartApp.main.get();
        assertTrue(StartApp.runUntil(promo, 3000, () -> StartApp.topDialog() != null));
        assertTrue(StartApp.answer(promo.getString(R.string.but_cap_yes)));
        // With no code stored, the answer is the fail message.
        assertTrue(StartApp.runUntil(promo, 3000, () -> dialogText().startsWith(promo.getString(R.string.promo_code_dialog_fail))));
        assertTrue(StartApp.answer(promo.getString(R.string.but_cap_ok)));
        goesOnToTheApp(promo);
    }
}
