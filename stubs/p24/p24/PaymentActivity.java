package p24;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the P24 payment service's payment screen, which cannot be had here. The app starts
 * it for a result with the payment's details as extras (EXTRA_SESSION_ID, EXTRA_AMOUNT,
 * EXTRA_EMAIL, EXTRA_DESCRIPTION, EXTRA_CRC); the real service answers RESULT_OK once paid. This
 * stand-in takes no payment: it answers unpaid (RESULT_CANCELED) at once.
 */
public class PaymentActivity extends Activity {

    public static final String EXTRA_SESSION_ID = "p24.session_id";
    public static final String EXTRA_AMOUNT = "p24.amount";
    public static final String EXTRA_EMAIL = "p24.email";
    public static final String EXTRA_DESCRIPTION = "p24.description";
    public static final String EXTRA_CRC = "p24.crc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
