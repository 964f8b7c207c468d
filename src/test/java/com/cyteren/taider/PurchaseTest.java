/*
 * Drives the app from a start with no map set through the stub servers' licence and purchase
 * answers, and asserts the dialog texts and the options the app stores. Each test calls
 * useStubServers first. It then sets up its outcome (payByTest, a corrupted header, stored rpt_
 * options or an installed set) before startWithoutMap or launch, so it is in place when the app
 * starts. startWithoutMap fills nomap with the buy message for this device's formatted id, which
 * the refusal tests compare against. The purchase tests press OK on that dialog and go on through
 * pickAndFillDetails.
 */
package com.cyteren.taider;

import com.cyteren.taider.map.Map;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Against the stub servers: the refused licence, the purchase (unpaid through the P24
 * stand-in, paid by this test's code alone), the expiry of a set, and opening the map.
 */
public class PurchaseTest extends AppHost {

    /**
     * Expected buy message. Only startWithoutMap and the expired-set test set it, so it is read
     * only after one of them.
     */
    private String nomap;

    private void startWithoutMap() throws Exception {
        // The int 1958 is written under ml0 and committed before launch, so the app already has it
        // on its first start.
        options().edit().putInt("ml0", 1958).commit();
        launch();
        nomap = activity.getString(R.string.msg_nomap_buy, activity.getDeviceIdFormatted());
    }

    @Test
    public void refusedLicenceLeadsToTheBuyMessage() throws Exception {
        useStubServers();
        startWithoutMap();
        // The dialog text ends with the button's text after a " | " separator, so removing " | OK"
        // leaves only the message.
        assertEquals(nomap, awaitDialog(10000).replace(" | OK", ""));
        // After a refused licence no request number is stored, so rpt_reqnr keeps its default of
        // 0.
        assertEquals(0, options().getInt("rpt_reqnr", 0));
    }

    @Test
    public void unpaidPurchaseEndsWithItsMessageAndInstallsNothing() throws Exception {
        useStubServers();
        startWithoutMap();
        awaitDialog(10000);
        press("OK");
        pickAndFillDetails();
        assertTrue(runUntil(8000, () -> dialogText().startsWith("Once a map set")));
        assertEquals("Jan Kowalski", options().getString("us_payment_name", ""));
        // Version 0 for set 1 and no es option: nothing from the unpaid purchase was installed.
        assertEquals(0, Map.FindMapSetVersion(1));
        assertFalse(options().contains("es"));
        press("OK");
        assertTrue(runUntil(2000, activity::isFinishing));
    }

    @Test
    public void paidPurchaseDownloadsInstallsAndOpensTheSet() throws Exception {
        useStubServers();
        payByTest();
        startWithoutMap();
        awaitDialog(10000);
        press("OK");
        pickAndFillDetails();
        assertTrue(runUntil(15000, () -> Map.FindMapSetVersion(1) == 1 && options().contains("es")));
        // es and ss are divided by 86400 seconds a day. A difference of 2,592,000 gives 30, and
        // integer division still gives 30 up to 2,678,399.
        long days = (options().getLong("es", 0) - options().getLong("ss", 0)) / 86400;
        assertEquals(30, days);
        assertFalse(options().contains("psid"));

        launch(); // the next start opens the set and shows the second disclaimer once
        String text = awaitDialog(10000);
        assertTrue(text, text.contains(activity.getString(R.string.question_licence_title)));
        press(activity.getString(R.string.question_licence_accept));
        assertTrue(runUntil(8000, () -> activity.getCurrentScreen() instanceof RenderMapScreen));
        assertEquals(1957, options().getInt("ml", 0));
        assertTrue(options().getBoolean("idd", false));
    }

    @Test
    public void brokenDownloadIsCaught() throws Exception {
        useStubServers();
        servers.service.corruptHeader = true;
        payByTest();
        startWithoutMap();
        awaitDialog(10000);
        press("OK");
        pickAndFillDetails();
        // The expected text has the header-checksum subresult formatted into error_download_crc,
        // so only the header check that corruptHeader breaks passes this test.
        String error = activity.getString(R.string.error_download_crc, JobActivateProduct.SUBRESULT_HEADERCRC);
        assertTrue(runUntil(15000, () -> dialogText().startsWith(error)));
        assertEquals(0, Map.FindMapSetVersion(1));
        assertFalse(options().contains("es"));
    }

    @Test
    public void storedRestoredLicenceWithoutPaymentIsRefused() throws Exception {
        useStubServers();
        // Four rpt_ values of 1 make the app report a found licence on start; the stub servers
        // then refuse it with the NOOK subresult.
        options().edit().putInt("rpt_reqnr", 1).putInt("rpt_msnr", 1).putInt("rpt_msvnr", 1).putInt("rpt_pcd", 1).commit();
        startWithoutMap();
        assertTrue(awaitDialog(10000).startsWith("A licence for this device was found"));
        press("OK");
        String refused = activity.getString(R.string.error_wrong_server_response, JobActivateProduct.SUBRESULT_NOOK);
        assertTrue(runUntil(15000, () -> dialogText().startsWith(refused)));
        assertEquals(0, Map.FindMapSetVersion(1));
        // Neither ss nor es may be stored after the refusal.
        assertFalse(options().contains("ss") || options().contains("es"));
    }

    @Test
    public void expiredSetIsDeletedAndTheNoMapFlowRuns() throws Exception {
        useStubServers();
        File dir = installExpiredSampleSet();
        launch();
        nomap = activity.getString(R.string.msg_nomap_buy, activity.getDeviceIdFormatted());
        assertEquals(nomap, awaitDialog(10000).replace(" | OK", ""));
        // The expired set's directory is gone by the time the buy message shows.
        assertFalse(dir.exists());
    }

    @Test
    public void setThatCannotBeOpenedShowsItsErrorCodeAndEnds() throws Exception {
        openMapBoughtByTest();
        try (FileOutputStream o = new FileOutputStream(new File(Map.MapDirectoryPath(1, 1), "m.g"))) {
            // 32 zero bytes overwrite m.g of set 1 version 1, so opening the set fails.
            o.write(new byte[32]);
        }
        offline();
        launch();
        String text = awaitDialog(10000);
        // (?s) lets the pattern span line breaks. The dialog must hold "(error " followed by a
        // four-digit code starting with 3.
        assertTrue(text, text.matches("(?s).*\\(error 3\\d{3}\\).*"));
        press("OK");
        assertTrue(runUntil(2000, activity::isFinishing));
    }
}
