package com.cyteren.gamefrmwrk.impl;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyteren.gamefrmwrk.Audio;
import com.cyteren.gamefrmwrk.FileIO;
import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Graphics;
import com.cyteren.gamefrmwrk.Input;
import com.cyteren.gamefrmwrk.Screen;
import com.cyteren.taider.Helper;
import com.cyteren.taider.R;

/**
 * Activity hosting the game: owns the frame buffer, renderer and services, forwards its lifecycle
 * to the current screen and handles back presses.
 */
public abstract class AndroidGame extends FragmentActivity implements Game {

	private static final String LTAG = AndroidGame.class.getSimpleName();
	/**
	 * Exit window for the second back press, about the length of the short toast shown on the
	 * first.
	 */
	private static final float SHORT_TOAST_SECONDS = 2.0f;

	AndroidFastRenderView renderView;
	Graphics graphics;
	Audio audio;
	Input input;
	FileIO fileIO;
	Screen screen;
	private String SID = null;
	private Runnable Syncer;
	private int synctime;
	Bitmap frameBuffer;
	Toast GlobalToast;
	/**
	 * 1 after a first back press in ASK mode, else 0; BackStartTime holds its System.nanoTime
	 * stamp.
	 */
	int BackCounter;
	long BackStartTime;
	private boolean canShowDialog = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Null first, so newframeBuffer has nothing to recycle on this call.
		frameBuffer = null;
		newframeBuffer();

		final Resources resource = getResources();

		// renderView and graphics must share this same bitmap; CheckScreenDimension swaps it in
		// both.
		renderView = new AndroidFastRenderView(this, frameBuffer);
		graphics = new AndroidGraphics(this, getAssets(), frameBuffer);
		fileIO = new AndroidFileIO(this);
		audio = new AndroidAudio(this);
		input = new AndroidInput(this, renderView, 1, 1);
		BackCounter = 0;
		// Must be set before onResume, which calls screen.resume.
		screen = getStartScreen();
		onStartingGame();
		setContentView(renderView);

		Syncer = new Runnable() { @Override public void run() { CheckScreenDimension(true); } };
		synctime = resource.getInteger(R.integer.screen_change_delay_ms);
		GlobalToast = null;
		// Keeps re-checking every synctime ms until a resize is applied.
		CheckScreenDimension(true);
	}

	protected void onStartingGame() {

	}

	public void onFinishingGame() {

	}

    protected boolean onFirstBackPress() {

        return(false);
    }

	public boolean canShowDialog() {

		return canShowDialog;
	}

    /**
     * Rebuilds the frame buffer when the visible window size differs from it; sizes of 2 or less
     * are skipped, as 2 is newframeBuffer's fallback for an unmeasured window.
     */
    private void CheckScreenDimension(final boolean recall) {

        final Rect Rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(Rect);
        final int sx = (Rect.right - Rect.left);
        final int sy = (Rect.bottom - Rect.top);

        if((sx > 2) && (sy > 2) && ((sx != frameBuffer.getWidth()) || (sy != frameBuffer.getHeight()))) {
            // Rendering stops and both holders drop the old bitmap before newframeBuffer recycles
            // it.
            renderView.pause();
            renderView.setframeBuffer(null);
            ((AndroidGraphics)graphics).setframeBuffer(null);

            newframeBuffer();

            renderView.setframeBuffer(frameBuffer);
            ((AndroidGraphics)graphics).setframeBuffer(frameBuffer);
            renderView.resume();
            // A successful resize ends the delayed re-checks.
            synctime = 0;
        }

        if(recall && (synctime > 0))
                postDelayed(Syncer, synctime);
    }

    public void onConfigurationChanged(final Configuration newconfig) {

        super.onConfigurationChanged(newconfig);

        final Resources resource = getResources();
        // Zero stops the polling chain; only the single delayed check below follows.
        synctime = 0;
        CheckScreenDimension(false);
        postDelayed(Syncer, resource.getInteger(R.integer.screen_change_delay_ms));
    }

	@Override
    public void onResume() {

        super.onResume();
        // Screen resumes before rendering restarts; onPause stops rendering before pausing the
        // screen.
        screen.resume();
        renderView.resume();
		canShowDialog = true;
    }

	@Override
    public void onPause() {

		super.onPause();
		canShowDialog = false;
		renderView.pause();
		screen.pause();
		// The screen is disposed only when the activity is finishing.
		if(isFinishing())
			screen.dispose();
	}

	@Override
	public void onBackPressed() {
		// Seconda pressione del tasto back entro il tempo del toast?
		if(BackCounter > 0) {
			// Nanoseconds to seconds: 1.5e9 ns gives 1.5, inside the 2 s window, so the game
			// exits.
			if(((System.nanoTime() - BackStartTime) / 1000000000f) < SHORT_TOAST_SECONDS) {
				if (GlobalToast != null)
					GlobalToast.cancel();
				onFinishingGame();
				super.onBackPressed();
			}
			else {
				// Too late; reset so this press is handled as a first press below.
				BackCounter = 0;
			}
		}
		// If onFirstBackPress returns true, it consumes the press and the back mode is not
		// applied.
		if((BackCounter <= 0) && (!onFirstBackPress())) {
			// Tipo di azione per il tasto back
			switch (screen.getBackMode()) {

				case BACK_MODE_ASK:
					BackStartTime = System.nanoTime();
					BackCounter = 1;
					GlobalToast = Toast.makeText(this, screen.getBackToastText(), Toast.LENGTH_SHORT);
					GlobalToast.show();
					break;

				case BACK_MODE_DISABLED:
					break;

				// BACK_MODE_STANDARD and any unknown mode run the normal back action.
				default:
					super.onBackPressed();
					break;
			}
		}
	}

	@Override
	public Input getCurrentInput() {

		return input;
	}

	@Override
	public FileIO getCurrentFileIO() {

		return fileIO;
	}

	@Override
	public Graphics getCurrentGraphics() {

		return graphics;
	}

	@Override
	public Audio getCurrentAudio() {

		return audio;
	}

    @Override
	public void setCurrentScreen(final Screen newScreen) {

		if (newScreen == null) {
			throw new IllegalArgumentException("Screen must not be null");
		}

		// Old screen is paused and disposed before the new one resumes; screen is assigned last.
		screen.pause();
		screen.dispose();
		newScreen.resume();
		// The new screen gets one forced update with zero elapsed time before it becomes current.
		newScreen.update(0, true);
		this.screen = newScreen;
	}

    @Override
    public LocationManager getCurrentLocationManager() {
        return((LocationManager)getSystemService(Context.LOCATION_SERVICE));
    }

    @Override
    public DownloadManager getCurrentDownloadManager() {
        return((DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Override
    public FragmentManager getCurrentFragmentManager() {
        return(getSupportFragmentManager());
    }

    @Override
    public TelephonyManager getCurrentTelephonyManager() {

        return((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
    }

    public Screen getCurrentScreen() {

		return screen;
	}

    public void post(Runnable runnable) {

        // View.post runs the task on the UI thread.
        renderView.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {

        renderView.postDelayed(runnable, delayMillis);
    }

    @Override
    public void ShortToast(final String str)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AndroidGame.this, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void LongToast(final String str)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AndroidGame.this, str, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void ShortToast(final int id)
    {
        // id is a string resource id.
        ShortToast(getString(id));
    }

    @Override
    public void LongToast(final int id)
    {
        LongToast(getString(id));
    }

	@Override
	public String getDeviceId_2() {

		// Looked up once, then cached in SID.
		if(SID == null)
			SID = Helper.getDeviceId(this);

		return SID;
	}

	@Override
	public String getDeviceIdFormatted() {

		if(SID == null)
			SID = getDeviceId_2();

		// SID must hold at least 20 characters or substring throws; "0123456789abcdefghij" becomes
		// "0123-4567-89ab-cdef-ghij", and anything past 20 is dropped.
		return SID.substring(0, 4) + "-" +
				SID.substring(4, 8) + "-" +
				SID.substring(8, 12) + "-" +
				SID.substring(12, 16) + "-" +
				SID.substring(16, 20);
	}

	private void newframeBuffer() {

        final Rect Rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(Rect);
        int sx = (Rect.right - Rect.left);
        int sy = (Rect.bottom - Rect.top);
        // The frame can be empty before layout; 2x2 keeps createBitmap from getting a zero size.
        if (sx <= 0)
            sx = 2;
        if (sy <= 0)
            sy = 2;
        // Callers must detach the old bitmap from the renderer and graphics before this recycles
        // it.
        if (frameBuffer != null)
            frameBuffer.recycle();
        // 4 bytes per pixel: 1080x1920 takes 8,294,400 bytes.
        frameBuffer = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
    }
}
