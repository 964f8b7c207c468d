/*
 * Asks the server over HTTP for this device's flags and the newest program and map versions.
 * onStartJob reads the requested set number from the job's bundle and clears the outputs,
 * BackgroundRun builds the request URL, reads a line-based reply into the output fields, and
 * onStopJob writes those fields back into the same bundle under short keys. BackgroundRun returns
 * 2 on success, 4 when an abort is pending, and 3 on any failure, with Result, SubResult and
 * SubMessage describing that failure.
 */
package com.cyteren.taider;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.taider.util.Job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class JobGetInfo extends Job {
	public static final int SUBRESULT_NOOK = 101;

	private static final String LTAG = JobGetInfo.class.getSimpleName();
	// <<< class Job
	@Override
	protected boolean onStartJob() {
		// "msnr" falls back to 1 when the bundle lacks it.
		RequestedSetNumber = arguments.getInt("msnr", 1);
		// Outputs are cleared so that a failed run hands back zeros and empty strings through
		// onStopJob.
		DeviceFlags = 0;
		isDevelopementDevice = false;
		LastProgVersionInt = 0;
		LastProgVersion = "";
		LastMapVersionInt = 0;
		LastMapVersion = "";

		return true;
	}

	@Override
	protected int BackgroundRun() {
		URL u;
		HttpURLConnection uc = null;
		// 0 while the URL is being built, 1 afterwards; reported as SubResult on exceptions
		int stage = 0;

		// Stays in place unless the reply is fully read, when it becomes 0.
		Result = R.string.error_unknown_with_number;
		String deviceid = game.getDeviceId_2();
		// Without a device id no request is made at all.
		if (deviceid== null){
			Result = R.string.error_nodeviceid;
			return 3;
		}

		Resources res = ((Activity) game).getResources();
		// The arguments are positional and must keep this order to match the placeholders in
		// server_feed_versions.
		String serverurl = String.format(res.getString(R.string.server_feed_versions), Assets.getOptionServiceServerAddress(), 4, RequestedSetNumber, -1, deviceid, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, taiderApp.versionCode, taiderApp.versionName, -1, "*", -1);
		
		try {
			u = new URL (serverurl);
			stage = 1;
			uc = (HttpURLConnection) u.openConnection();
			uc.setConnectTimeout(res.getInteger(R.integer.server_timeout));
			publishProgress(1);

			// Checked before getResponseCode, which sends the request and blocks until the reply
			// starts.
			if (IsRequestAbortPending()) return 4;

			int responsecode = uc.getResponseCode();
			if (responsecode == HttpURLConnection.HTTP_OK)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
				String line;
				int itmp;
				
				line = br.readLine();
				publishProgress(2);

				// The first line must be exactly "OK", followed by six lines in fixed order:
				// device flags, development flag, program version number, program version text,
				// map version number, map version text. If the reply ends early, readLine returns
				// null and the call on it throws NullPointerException, which falls to the general
				// Exception handler.
				if (line.equals("OK")) {
					publishProgress(3);

					line = br.readLine();
					DeviceFlags = Integer.parseInt(line.trim());

					line = br.readLine();
					itmp = Integer.parseInt(line.trim());
					// Any nonzero number counts as true, e.g. "2" gives true and "0" false.
					isDevelopementDevice = (itmp!=0);

					line = br.readLine();
					LastProgVersionInt = Integer.parseInt(line.trim());
					
					line = br.readLine();
					LastProgVersion = line.trim();

					line = br.readLine();
					LastMapVersionInt = Integer.parseInt(line.trim());

					line = br.readLine();
					LastMapVersion = line.trim();
					
						// An abort requested while parsing discards the parsed reply and returns 4
						// with Result left at its default.
						if (IsRequestAbortPending()) return 4;
						Result = 0;
						return 2;

				} else {
					// Some error jet
					Result = R.string.error_wrong_server_response;
					SubResult = SUBRESULT_NOOK;
					// The server's own first line becomes the message shown with the error.
					SubMessage = line.trim();
					return 3;
				}
			} else {
				// Some error jet
				Result = R.string.error_server_responsecode;
				SubResult = 1;
				// The HTTP status as text, e.g. "404".
				SubMessage = ""+responsecode;
				return 3;
			}
		} catch (MalformedURLException e) {
			Log.e(LTAG, "Malformed URL Exception.", e);
			Result = R.string.error_ex_malformedurl;
			SubResult = stage;
			SubMessage = e.getLocalizedMessage();
			// Falls back from the localized message to the plain one and then to the exception's
			// name, so SubMessage ends up non-null.
			if (SubMessage == null) SubMessage = e.getMessage();
			if (SubMessage == null) SubMessage = "MalformedURLException";
			return 3;
		} catch (IOException e) {
			Log.e(LTAG, "IO Exception.", e);
			Result = R.string.error_ex_ioexception;
			SubResult = stage;
			SubMessage = e.getLocalizedMessage();
			if (SubMessage == null) SubMessage = e.getMessage();
			if (SubMessage == null) SubMessage = "IOException";
			return 3;
		} catch (NumberFormatException e) {
			Log.e(LTAG, "NumberFormatException.", e);
			Result = R.string.error_ex_numberformat;
			SubResult = stage;
			SubMessage = e.getLocalizedMessage();
			if (SubMessage == null) SubMessage = e.getMessage();
			if (SubMessage == null) SubMessage = "NumberFormatException";
			return 3;
		}
		catch (Exception e) {
			Log.e(LTAG, "Exception.", e);
			Result = R.string.error_ex_general;
			SubResult = stage;
			SubMessage = e.getLocalizedMessage();
			if (SubMessage == null) SubMessage = e.getMessage();
			if (SubMessage == null) SubMessage = "Exception";
			return 3;
		}
		finally {
			// closes the reply's stream and gives back the connection on every path
			if (uc != null) uc.disconnect();
		}

	}

	@Override
	protected void onStopJob() {
		// The bundle given to the constructor carries the results back to the caller.
		arguments.putInt("df", DeviceFlags);
		arguments.putBoolean("idd", isDevelopementDevice);
		arguments.putInt("lpvi", LastProgVersionInt);
		arguments.putString("lpv", LastProgVersion);
		arguments.putInt("lmvi", LastMapVersionInt);
		arguments.putString("lmv", LastMapVersion);
	}


	public JobGetInfo(Game game, Bundle arguments) {
		super(game, arguments);
	}

	// Input -----
	private int RequestedSetNumber;

	// Output ----
	private int DeviceFlags;
	private boolean isDevelopementDevice;
	private int LastProgVersionInt;
	private String LastProgVersion;
	private int LastMapVersionInt;
	private String LastMapVersion;
}
