package com.cyteren.taider.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyteren.taider.R;
import com.cyteren.taider.taiderApp;

/**
 * The purpose-class of this fragment is to display a message and processes the respond.
 * It provides buttons with titles given by the caller and the appropriate click listeners.
 * Also it provides an functional interface to determine the result of a user interaction.
 */
public class MessageBoxFragment extends DialogFragment {

    /**
     * The result starts as Negative whenever the dialog is built, so a back-key cancel or any
     * dismissal without a button press reads as -1.
     */
    private int result;        // -1 = Negative/NoResponse, 0 = Neutral, +1 = Positive, -2 = Abort
    private boolean finished;
    private boolean cancelled;
    private boolean paused;
    private boolean abortrequested;

    private boolean cancelable;
    private CharSequence message;
    private CharSequence positivebuttontitle;
    private CharSequence negativebuttontitle;
    private CharSequence neutralbuttontitle;
    private Bundle arguments;

    /**
     * Null until onCreateDialog has run.
     */
    private AlertDialog dialog;     // this is the dialog that is processed here; NULL means that the message box is not instantiated yet

    /**
     * Definitions for tags for optional settings within the arguments bundle
     */
    public static final String MSG_BOX_CANCELABLE_KEY = "CANCELABLE";       // can override the cancelable setting
    /**
     * This key is not read anywhere in this class.
     */
    public static final String MSG_BOX_STYLE_KEY = "STYLE";
    private static final String MSG_BOX_TEXTS_KEY = "TEXTS";
    private static final String MSG_BOX_ARGUMENTS_KEY = "ARGUMENTS";

    /**
     * Definitions for results
     */
    public static final int MSG_BOX_RESULT_ABORT = -2;
    public static final int MSG_BOX_RESULT_NEGATIVE = -1;
    public static final int MSG_BOX_RESULT_NEUTRAL = 0;
    public static final int MSG_BOX_RESULT_POSITIVE = 1;


    /**
     * Methods for instantiation of fragments with dialogs for some specific cases
     */
    static public MessageBoxFragment getInfoBox(CharSequence message) {
        // Passing 0 for a button ID leaves that title null, and a null title means the button is
        // never added.
        return getMsgBox(message, false, R.string.but_cap_ok, 0, 0, null);
    }

    static public MessageBoxFragment getWarningBox(CharSequence message) {
        return getMsgBox(message, false, R.string.but_cap_ok, 0, 0, null);
    }

    static public MessageBoxFragment getErrorBox(CharSequence message) {
        return getMsgBox(message, false, R.string.but_cap_ok, 0, 0, null);
    }

    static public MessageBoxFragment getQuestionBox(CharSequence message) {
        return getMsgBox(message, false, R.string.but_cap_yes, R.string.but_cap_no, 0, null);
    }

    static public MessageBoxFragment getQuestionBoxCancel(CharSequence message) {
        return getMsgBox(message, true, R.string.but_cap_yes, R.string.but_cap_no, R.string.but_cap_cancel, null);
    }


    /**
     * Method for instantiation of fragments with dialogs for general cases
     */
    static public MessageBoxFragment getMsgBox(CharSequence message, boolean cancelable, CharSequence positivebuttontitle, CharSequence negativebuttontitle, CharSequence neutralbuttontitle, Bundle arguments) {

        MessageBoxFragment msg = new MessageBoxFragment();
        msg.cancelable = cancelable;

        msg.message = message;
        msg.positivebuttontitle = positivebuttontitle;
        msg.negativebuttontitle = negativebuttontitle;
        msg.neutralbuttontitle = neutralbuttontitle;
        msg.arguments = arguments;

        return msg;
    }

    /**
     * Any ID of 0 or below yields a null title or message instead of a resource lookup.
     */
    static public MessageBoxFragment getMsgBox(int message, boolean cancelable, int positivebuttontitleID, int negativebuttontitleID, int neutralbuttontitleID, Bundle arguments) {

        MessageBoxFragment msg = new MessageBoxFragment();
        msg.cancelable = cancelable;

        msg.message = message > 0 ? taiderApp.getCurrentResources().getString(message) : null;
        msg.positivebuttontitle = positivebuttontitleID > 0 ? taiderApp.getCurrentResources().getString(positivebuttontitleID) : null;
        msg.negativebuttontitle = negativebuttontitleID > 0 ? taiderApp.getCurrentResources().getString(negativebuttontitleID) : null;
        msg.neutralbuttontitle = neutralbuttontitleID > 0 ? taiderApp.getCurrentResources().getString(neutralbuttontitleID) : null;
        msg.arguments = arguments;

        return msg;
    }

    static public MessageBoxFragment getMsgBox(CharSequence message, boolean cancelable, int positivebuttontitleID, int negativebuttontitleID, int neutralbuttontitleID, Bundle arguments) {

        MessageBoxFragment msg = new MessageBoxFragment();
        msg.cancelable = cancelable;

        msg.message = message;
        msg.positivebuttontitle = positivebuttontitleID > 0 ? taiderApp.getCurrentResources().getString(positivebuttontitleID) : null;
        msg.negativebuttontitle = negativebuttontitleID > 0 ? taiderApp.getCurrentResources().getString(negativebuttontitleID) : null;
        msg.neutralbuttontitle = neutralbuttontitleID > 0 ? taiderApp.getCurrentResources().getString(neutralbuttontitleID) : null;
        msg.arguments = arguments;

        return msg;
    }

    public boolean IsPaused() {
        return paused;
    }

    /**
     * The result is set to Abort at once. A resumed box finishes at once; a paused one finishes
     * when onResume runs. Before onCreateDialog has run there is no dialog to dismiss.
     */
    public void RequestAbort() {
        abortrequested = true;
        result = MSG_BOX_RESULT_ABORT;
        if (dialog != null) {
            if (!paused)
                finished = true;
            dialog.dismiss();
        }
    }

    public boolean IsFinished() {
        return finished;
    }

    public int getResult() {
        return result;
    }

    public boolean IsCancelled() {
        return cancelled;
    }


    /**
     * Here we override the standard handler
     */
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        // A box that the system recreates comes from the no-argument constructor; its message,
        // titles and settings come back from the saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey(MSG_BOX_TEXTS_KEY)) {
            CharSequence[] texts = savedInstanceState.getCharSequenceArray(MSG_BOX_TEXTS_KEY);
            message = texts[0]; positivebuttontitle = texts[1]; negativebuttontitle = texts[2]; neutralbuttontitle = texts[3];
            cancelable = savedInstanceState.getBoolean(MSG_BOX_CANCELABLE_KEY);
            arguments = savedInstanceState.getBundle(MSG_BOX_ARGUMENTS_KEY);
        }

        // All state is reset here, so each time the dialog is rebuilt, the result of an earlier
        // interaction is discarded.
        finished = false;
        paused = false;
        abortrequested = false;
        result = MSG_BOX_RESULT_NEGATIVE;
        cancelled = false;

        dialog = new AlertDialog.Builder(getActivity()).create();

        if(this.message!=null)
            dialog.setMessage(this.message);

        // A value stored under MSG_BOX_CANCELABLE_KEY in the arguments bundle overrides the
        // factory flag. The chosen value is applied to both the dialog and the fragment, so the
        // back key behaves the same on each.
        boolean cancelable = this.cancelable;

        if(this.arguments!=null) {
            cancelable = arguments.getBoolean(MSG_BOX_CANCELABLE_KEY, cancelable);
        }

        dialog.setCancelable(cancelable);
        setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);

        // The listener is created only when at least one button title exists. A box without
        // buttons can then be closed only by cancelling or by RequestAbort.
        ClickListener listener = null;
        if(positivebuttontitle!=null || negativebuttontitle!=null || neutralbuttontitle!=null)
            listener = this.new ClickListener();

        if(positivebuttontitle!=null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positivebuttontitle, listener);

        if(negativebuttontitle!=null)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativebuttontitle, listener);

        if(neutralbuttontitle!=null)
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralbuttontitle, listener);

        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequenceArray(MSG_BOX_TEXTS_KEY, new CharSequence[]{message, positivebuttontitle, negativebuttontitle, neutralbuttontitle});
        outState.putBoolean(MSG_BOX_CANCELABLE_KEY, cancelable);
        outState.putBundle(MSG_BOX_ARGUMENTS_KEY, arguments);
    }


    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // The abort is completed on resume as well, so the result and the finished flag are set
        // even if the abort was requested while paused.
        if(abortrequested) {
            finished = true;
            result = MSG_BOX_RESULT_ABORT;
            dialog.dismiss();
        }
    }


    /**
     * Here we override the standard handler for cancellation by user
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The result is not changed here, so a cancelled box reports Negative (-1) and IsCancelled
        // is true.
        finished = true;
        cancelled = true;
        super.onCancel(dialog);
    }


    /**
     * This is the click listener for the buttons
     */
    class ClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Clicks from any dialog other than the one built in onCreateDialog are ignored.
            if(dialog == MessageBoxFragment.this.dialog) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        result = MSG_BOX_RESULT_POSITIVE;
                        finished = true;
                        MessageBoxFragment.this.dialog.dismiss();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        result = MSG_BOX_RESULT_NEGATIVE;
                        finished = true;
                        MessageBoxFragment.this.dialog.dismiss();
                        break;
                    // Neutral counts both as a result (0) and as a cancellation. IsCancelled alone
                    // therefore cannot tell it apart from a back-key cancel, but getResult can.
                    case AlertDialog.BUTTON_NEUTRAL:
                        result = MSG_BOX_RESULT_NEUTRAL;
                        finished = true;
                        cancelled = true;
                        MessageBoxFragment.this.dialog.dismiss();
                        break;
                }
            }
        }
    }
}
