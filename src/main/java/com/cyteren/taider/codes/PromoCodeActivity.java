/*
 * Asks the user whether to activate the promo code that came with the launching link, sends it
 * with the device id to the codes API, and reports the result before moving on to taiderActivity.
 * onCreate first lets PromoCodeManager read the intent and then shows a question dialog. Yes runs
 * activateCode and no goes straight to taiderActivity. The asynchronous callback turns the HTTP
 * status into one of three messages, shown in a second dialog whose OK button also leads to
 * taiderActivity. Neither dialog can be cancelled, so the user leaves this screen only by a button
 * that ends in showTaiderActivity.
 */
package com.cyteren.taider.codes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyteren.taider.Helper;
import com.cyteren.taider.R;
import com.cyteren.taider.api.CodesApiManager;
import com.cyteren.taider.taiderActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PromoCodeActivity extends Activity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);
        // Must run before the dialog so the code from this launch is stored by the time yes is
        // tapped; an intent without a matching link leaves any earlier stored code in place.
        PromoCodeManager.handleDeeplink(getIntent());
        showPromoCodeDialog();
    }

    private void showPromoCodeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside taps cannot close the question, so the user has to pick yes or
        // no.
        builder.setCancelable(false);
        builder.setMessage(R.string.promo_code_dialog_message);
        builder.setPositiveButton(
                R.string.but_cap_yes,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        activateCode();
                    }
                }
        );
        builder.setNegativeButton(
                R.string.but_cap_no,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        showTaiderActivity();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the stored code with this device's id. Retrofit passes any HTTP reply to onResponse,
     * error statuses included, and calls onFailure only when no reply arrives. Only an exact 200
     * counts as success: 404 gives the not-found text, while 201, 204, 401 or 500 all fall through
     * to the generic failure text.
     */
    private void activateCode()
    {
        // A screen opened without a link has no code to send.
        if (PromoCodeManager.getPromoCode() == null)
        {
            showResponseStatusDialog(getString(R.string.promo_code_dialog_fail));
            return;
        }
        CodesApiManager
                .getInstance()
                .activateCode(
                        PromoCodeManager.getPromoCode().getCode(),
                        Helper.getDeviceId(this))
                .enqueue(
                        new Callback<Void>()
                        {
                            @Override
                            public void onResponse (Call<Void> call, Response<Void> response)
                            {
                                int code = response.code();
                                switch (code)
                                {
                                    case 200:
                                    {
                                        showResponseStatusDialog(getString(R.string.promo_code_dialog_success));
                                        break;
                                    }
                                    case 404:
                                    {
                                        showResponseStatusDialog(getString(R.string.promo_code_dialog_not_found));
                                        break;
                                    }
                                    default:
                                    {
                                        showResponseStatusDialog(getString(R.string.promo_code_dialog_fail));
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onFailure (Call<Void> call, Throwable t)
                            {
                                showResponseStatusDialog(getString(R.string.promo_code_dialog_fail));
                            }
                        }

                );
    }

    private void showResponseStatusDialog (String message)
    {
        // Also not cancelable, so its single OK button is the only way on to the main screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(
                R.string.but_cap_ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        showTaiderActivity();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showTaiderActivity()
    {
        Intent intent = new Intent(this, taiderActivity.class);
        // CLEAR_TOP closes any activities above an existing taiderActivity in the task instead of
        // stacking another copy; finish() then removes this screen so Back does not return to the
        // dialog.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
