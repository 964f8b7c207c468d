package com.cyteren.gamefrmwrk;

import android.app.DownloadManager;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.FragmentManager;

/**
 * Services a screen reaches through its game: input, drawing, audio, files, system managers and
 * posting work to the view.
 */
public interface Game {
    void ShortToast(final String str);

    // Come ShortToast, solo che il periodo di permanenza a schermo è maggiore
    void LongToast(final String str);

    void ShortToast(final int id);

    void LongToast(final int id);

    /**
     * In AndroidGame this is true only between onResume and onPause.
     */
    boolean canShowDialog();

    Input getCurrentInput();

    LocationManager getCurrentLocationManager();

    FileIO getCurrentFileIO();

    Graphics getCurrentGraphics();

    Audio getCurrentAudio();

    void setCurrentScreen(Screen screen);

    Screen getCurrentScreen();

    Screen getStartScreen();

    FragmentManager getCurrentFragmentManager();

    DownloadManager getCurrentDownloadManager();

    TelephonyManager getCurrentTelephonyManager();

    public void post(Runnable runnable);

    public void postDelayed(Runnable runnable, long delay);


    public String getDeviceIdFormatted();

    public String getDeviceId_2();

    // Modalita di comportamento del tasto back
    int BACK_MODE_ASK = 0;
    /**
     * AndroidGame treats any value other than ASK or DISABLED like STANDARD.
     */
    int BACK_MODE_DISABLED = 1;
    int BACK_MODE_STANDARD = 2;
}
