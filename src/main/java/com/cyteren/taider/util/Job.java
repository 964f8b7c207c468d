/*
 * Runs one subclass-defined task on a background thread, with an optional progress box and a state
 * that other threads can poll. execute clears any earlier run and calls onStartJob on the caller's
 * thread. If onStartJob agrees, execute creates the worker thread, may show a progress box, and
 * starts the thread through the UI thread. The worker calls BackgroundRun, then onStopJob, stores
 * the returned state and dismisses the box. Subclasses report progress through publishProgress,
 * check IsRequestAbortPending for cancellation and leave their results in Result, SubResult and
 * SubMessage.
 */
package com.cyteren.taider.util;

import android.app.Activity;
import android.os.Bundle;

import com.cyteren.gamefrmwrk.Game;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Class supposed to have only one runnable job that might include background processing with possible UI or/and view interaction  
 */

public abstract class Job
{
    private static final String LTAG = Job.class.getSimpleName();
    
    // Runnable State
    public static final int STATE_INITIALIZED = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_OK = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_ABORTED = 4;
    //
    public static final int PROGRESS_DISABLED = 0;
    /**
     * The PROGRESS_ types choose the progress box. Only the linear boxes take progress values, and
     * the cancelable types pick the cancel variants.
     */
    public static final int PROGRESS_SPINNER = 1;
    public static final int PROGRESS_LINEAR = 2;
    public static final int PROGRESS_SPINNER_CANCELABLE = 3;
    public static final int PROGRESS_LINEAR_CANCELABLE = 4;
    
    private final String uName;
    protected Game game;
    private Activity activity;
    private int progresstype;
    private ProgressBoxFragment prgbox;
    /**
     * These are atomic because the worker thread writes them while other threads read them.
     */
    private AtomicInteger State;
    private AtomicInteger Progress;
    private AtomicBoolean RequestAbort;
    private AtomicBoolean Aborted;
    private Thread thread;
    /**
     * The latest value from publishProgress, read later on the UI thread.
     */
    private int progressvalue;
    protected int Result;
    protected String SubMessage;
    protected int SubResult;
    protected Bundle arguments;
    
    public Job(Game game, Bundle args)
    {
        this.game = game;
        // The game must also be an Activity, or this cast fails.
        this.activity = (Activity)this.game;
        this.State = new AtomicInteger(STATE_INITIALIZED);
        this.Progress = new AtomicInteger(0);
        this.RequestAbort = new AtomicBoolean(false);
        this.Aborted = new AtomicBoolean(false);
        this.uName = this.getClass().getName();
        this.arguments = args; 
    }
    
    public boolean execute(int progresstype, String progressmessage)
    {
        ClearState();
        this.progresstype = progresstype;
        // Results from the previous run are cleared before the new one starts.
        Result = 0;
        SubResult = 0;
        SubMessage = "";
        
        // call it first !!!
        boolean go = onStartJob();
        if (go)
        {
            thread = new Thread(runnable, uName);
            
            // With a null message or PROGRESS_DISABLED no box is made, and prgbox stays null
            // because ClearState has just cleared it.
            if (progressmessage!=null)
            {
                if (progresstype == PROGRESS_SPINNER)
                    prgbox = ProgressBoxFragment.getSpinnerBox(progressmessage);
                else if (progresstype == PROGRESS_SPINNER_CANCELABLE)
                    prgbox = ProgressBoxFragment.getSpinnerBoxCancel(progressmessage);
                else if (progresstype == PROGRESS_LINEAR)
                    prgbox = ProgressBoxFragment.getProgressBox(progressmessage);
                else if (progresstype == PROGRESS_LINEAR_CANCELABLE)
                    prgbox = ProgressBoxFragment.getProgressBoxCancel(progressmessage);
            }

            // If the game cannot show a dialog now, the box is made but never shown, and the
            // worker still dismisses it at the end.
            if ((prgbox!=null) && game.canShowDialog())
            {
                prgbox.setJob(this);    // DO NOT REMOVE !!!!
                prgbox.show(game.getCurrentFragmentManager(),uName);   
            }
            
            
            // When execute is called off the UI thread, it can return before the worker has
            // started.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    thread.start();                                                        
                }
            });
        }
        
        // false means onStartJob declined and no thread was created.
        return go;
    }
    
    protected boolean onStartJob() { return true; }
    protected void onStopJob() { }
    abstract protected int BackgroundRun();    // MUST return one of the STATEs
    
    private Runnable runnable = new Runnable()
    {
        public void run()
        {
            State.set(STATE_RUNNING);
            // The returned value becomes what getState reports, so it must be one of the STATE_
            // constants.
            int newstate = BackgroundRun();
            // onStopJob runs on the worker thread before the final state is stored.
            onStopJob();
            State.set(newstate);
            // Dismissal happens from the worker thread, also after the activity has saved its
            // state. Any exception is swallowed so it cannot escape the thread.
            try 
            { 
                if (prgbox!=null) 
                    prgbox.dismissAllowingStateLoss(); 
            } 
            catch (Exception e) { }
            prgbox = null;
        }
    };
    
    /**
     * Called from the worker; values are dropped for non-linear types or when there is no box.
     * Each call posts an update that reads the shared field. If 10 and then 20 are published
     * before the UI thread runs, both updates show 20.
     */
    protected void publishProgress(int value)
    {
        if (prgbox!=null)
        {
            if (progresstype == PROGRESS_LINEAR_CANCELABLE || progresstype == PROGRESS_LINEAR)
            {
                this.progressvalue = value;
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (prgbox!=null)
                            prgbox.setProgress(progressvalue);
                    }
                });
            }
        }
    }
    
    private void ClearState()
    {
        // thread is non-null only after an earlier execute, so a fresh job skips this reset.
        if (thread!=null)
        {
            thread = null;
            State.set(STATE_INITIALIZED);
            Progress.set(0);
            RequestAbort.set(false);
            Aborted.set(false);
        }
        if (prgbox!=null)
        {
            // A box still open from an earlier run is closed before a new one may be made.
            prgbox.dismiss();
            prgbox = null;
        }
    }
    
    public void RequestAbort()
    {
        // Abort is cooperative: this only sets a flag that BackgroundRun must poll through
        // IsRequestAbortPending. Before any execute, the request is ignored.
        if (thread!=null)
            RequestAbort.set(true);
    }
    
    public boolean IsRequestAbortPending()
    {
        if (thread!=null)
            return RequestAbort.get();
        else
            return false;
    }
    
    /**
     * This cancel hook only requests an abort.
     */
    public void onProgressCancelled()
    {
        RequestAbort();
    }
    
    public int getState()
    {
        // Before any execute, STATE_INITIALIZED is reported.
        if (thread!=null)
            return State.get();
        else
            return STATE_INITIALIZED;
    }
    public int getResultCode()
    {
        return Result;
    }
    public String getSubMessage()
    {
        return SubMessage;
    }
    public int getSubResult()
    {
        return SubResult;
    }
}
