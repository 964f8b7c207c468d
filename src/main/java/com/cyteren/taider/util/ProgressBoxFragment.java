package com.cyteren.taider.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cyteren.taider.R;
import com.cyteren.taider.taiderApp;

/**
 * The purpose-class of this fragment is to display the progress of a job/thread.
 * It shows also spinners for non calculating threads.
 * Subsequently the class provides:
 * A call back to the job thread, if the user clicks a "cancelled"-button/or the back key
 * A function to set the progress bar to a percentual value
 */
public class ProgressBoxFragment extends DialogFragment {

    private static final String LTAG = ProgressBoxFragment.class.getSimpleName();

    private boolean finished;
    private boolean cancelled;
    private boolean paused;
    private boolean abortrequested;

    private boolean spinner;
    private boolean cancelable;
    private CharSequence message;
    private CharSequence neutralbuttontitle;
    private Bundle arguments;

    private ProgressDialog dialog;     // this is the dialog that is processed here; NULL means that the message box is not instantiated yet
    /**
     * Both cancel paths notify the job: the back key through onCancel and the neutral button
     * through ClickListener.
     */
    private Job callingjob;            // is an optional reference to the calling job/thread to notify if a cancel was initiated by the user

    /**
     * Definitions for tags for optional settings within the arguments bundle
     */
    public static final String MSG_BOX_CANCELABLE_KEY = "CANCELABLE";       // can override the cancelable setting
    public static final String MSG_BOX_STYLE_KEY = "STYLE";       // can override the style setting
    private static final String MSG_BOX_TEXTS_KEY = "TEXTS";
    private static final String MSG_BOX_SPINNER_KEY = "SPINNER";
    private static final String MSG_BOX_ARGUMENTS_KEY = "ARGUMENTS";


    /**
     * Methods for instantiation of fragments with dialogs for some specific cases
     */
    static public ProgressBoxFragment getProgressBox(CharSequence message) {
        // A neutral button ID of 0 means no button is added, and cancelable false also blocks the
        // back key. Such a box closes only through RequestAbort or by dismissal.
        return getMsgBox(message, false, false, 0, null);
    }

    static public ProgressBoxFragment getProgressBoxCancel(CharSequence message) {
        return getMsgBox(message, true, false, R.string.but_cap_cancel, null);
    }

    static public ProgressBoxFragment getSpinnerBox(CharSequence message) {
        return getMsgBox(message, false, true, 0, null);
    }

    static public ProgressBoxFragment getSpinnerBoxCancel(CharSequence message) {
        return getMsgBox(message, true, true, R.string.but_cap_cancel, null);
    }


    /**
     * Method for instantiation of fragments with dialogs for general cases
     */
    static public ProgressBoxFragment getMsgBox(CharSequence message, boolean cancelable, boolean spinner, CharSequence neutralbuttontitle, Bundle arguments) {

        ProgressBoxFragment msg = new ProgressBoxFragment();
        msg.spinner = spinner;
        msg.cancelable = cancelable;
        msg.message = message;
        msg.neutralbuttontitle = neutralbuttontitle;
        msg.arguments = arguments;

        return msg;
    }

    static public ProgressBoxFragment getMsgBox(int message, boolean cancelable, boolean spinner, int neutralbuttontitleID, Bundle arguments) {

        ProgressBoxFragment msg = new ProgressBoxFragment();
        msg.spinner = spinner;
        msg.cancelable = cancelable;
        msg.message = message > 0 ? taiderApp.getCurrentResources().getString(message) : null;
        msg.neutralbuttontitle = neutralbuttontitleID > 0 ? taiderApp.getCurrentResources().getString(neutralbuttontitleID) : null;
        msg.arguments = arguments;

        return msg;
    }

    static public ProgressBoxFragment getMsgBox(CharSequence message, boolean cancelable, boolean spinner, int neutralbuttontitleID, Bundle arguments) {

        ProgressBoxFragment msg = new ProgressBoxFragment();
        msg.spinner = spinner;
        msg.cancelable = cancelable;
        msg.message = message;
        msg.neutralbuttontitle = neutralbuttontitleID > 0 ? taiderApp.getCurrentResources().getString(neutralbuttontitleID) : null;
        msg.arguments = arguments;

        return msg;
    }

    public void setJob(Job job) {
        this.callingjob = job;
    }

    public boolean IsPaused() {
        return paused;
    }

    /**
     * Unlike MessageBoxFragment, this leaves cancelled false and does not notify the job, because
     * no cancel was initiated by the user. A resumed box finishes at once; a paused one finishes
     * when onResume runs. Before onCreateDialog has run there is no dialog to dismiss.
     */
    public void RequestAbort() {
        abortrequested = true;
        if (dialog != null) {
            if (!paused)
                finished = true;
            dialog.dismiss();
        }
    }

    public boolean IsFinished() {
        return finished;
    }

    public boolean IsCancelled() {
        return cancelled;
    }


    /**
     * Here we override the standard handler
     */
    @Override
    public ProgressDialog onCreateDialog(Bundle savedInstanceState) {

        // A box that the system recreates comes from the no-argument constructor; its message,
        // button and settings come back from the saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey(MSG_BOX_TEXTS_KEY)) {
            CharSequence[] texts = savedInstanceState.getCharSequenceArray(MSG_BOX_TEXTS_KEY);
            message = texts[0]; neutralbuttontitle = texts[1];
            spinner = savedInstanceState.getBoolean(MSG_BOX_SPINNER_KEY);
            cancelable = savedInstanceState.getBoolean(MSG_BOX_CANCELABLE_KEY);
            arguments = savedInstanceState.getBundle(MSG_BOX_ARGUMENTS_KEY);
        }

        finished = false;
        paused = false;
        abortrequested = false;
        cancelled = false;

        dialog = new ProgressDialog(getActivity());

        // The style under MSG_BOX_STYLE_KEY may override this choice. Indeterminate mode still
        // follows the spinner flag alone.
        int style = spinner ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL;
        dialog.setIndeterminate(spinner);

        if(this.message!=null)
            dialog.setMessage(this.message);

        boolean cancelable = this.cancelable;

        if(this.arguments!=null) {
            cancelable = arguments.getBoolean(MSG_BOX_CANCELABLE_KEY, cancelable);
            style = arguments.getInt(MSG_BOX_STYLE_KEY, style);
        }

        dialog.setCancelable(cancelable);
        setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(style);
        // With a maximum of 100, setProgress takes a percentage directly. For example, 45 fills
        // 45% of the bar.
        dialog.setMax(100);
        dialog.setProgress(0);

        ClickListener listener = null;
        if(neutralbuttontitle!=null)
            listener = this.new ClickListener();

        if(neutralbuttontitle!=null)
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralbuttontitle, listener);

        return dialog;
    }

    public void setProgress(int percent) {

        // Updates are dropped before the dialog exists, after the box has finished, and while the
        // fragment is paused. Callers may therefore call this from their loop without checking
        // state.
        if(dialog!=null && !finished && !paused)
            dialog.setProgress(percent);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequenceArray(MSG_BOX_TEXTS_KEY, new CharSequence[]{message, neutralbuttontitle});
        outState.putBoolean(MSG_BOX_SPINNER_KEY, spinner);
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
        if(abortrequested) {
            finished = true;
            dialog.dismiss();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Here we override the standard handler for cancellation by user
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finished = true;
        cancelled = true;
        if(callingjob!=null)
            callingjob.onProgressCancelled();
        super.onCancel(dialog);
    }


    /**
     * This is the click listener for the buttons
     */
    class ClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Only the neutral button is ever registered, so this is the single case to handle.
            if(dialog == ProgressBoxFragment.this.dialog) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        finished = true;
                        cancelled = true;
                        if(callingjob!=null)
                            callingjob.onProgressCancelled();
                        ProgressBoxFragment.this.dialog.dismiss();
                        break;
                }
            }
        }
    }

}
