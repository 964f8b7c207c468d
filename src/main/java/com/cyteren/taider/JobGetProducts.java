/*
 * Fetches from the server the list of products on offer for this device, sending four extra P24
 * values from the job's bundle along in the URL. onStartJob reads those inputs and clears the
 * outputs, BackgroundRun reads a header and then four lines per product into parallel arrays, and
 * onStopJob writes the count, key, state and arrays back into the same bundle. Each product's name
 * line is turned into a plurals resource id by reflection. Return codes follow the same pattern: 2
 * on success, 4 on a pending abort, 3 on failure with Result, SubResult and SubMessage set.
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
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class JobGetProducts extends Job {
	public static final int SUBRESULT_NOOK = 101;

	private static final String LTAG = JobGetProducts.class.getSimpleName();
	// <<< class Job
	@Override
	protected boolean onStartJob() {
		RequestedSetNumber = arguments.getInt("msnr", 1);
		// Defaults are "?" for the session value and 0 for the three numbers.
		P24_sid = arguments.getString("psid","?");
		P24_amount = arguments.getInt("pkwt",0);
		P24_hours = arguments.getInt("phrs",0);
		P24_hoursmax = arguments.getInt("phrsm",0);
		
		// Null arrays are what onStopJob hands back when no reply was parsed.
		productid = null;
		productdays = null;
		productprice = null;
		productstringid = null;
		P24_state = "";
		

		return true;
	}

	@Override
	protected int BackgroundRun() {
		URL u;
		HttpURLConnection uc = null;
		// 0 while the URL is being built, 1 afterwards; reported as SubResult on exceptions
		int stage = 0;
		// Reset here so that a run failing before the count line reports zero products.
		ProductsCount = 0;

		Result = R.string.error_unknown_with_number;
		String deviceid = game.getDeviceId_2();
		if (deviceid== null){
			Result = R.string.error_nodeviceid;
			return 3;
		}

		Resources res = ((Activity) game).getResources();
		// Sixteen positional arguments for server_feed_versions_p24, the last four being the P24
		// inputs, and their order must match that format string.
		String serverurl = String.format(res.getString(R.string.server_feed_versions_p24), Assets.getOptionServiceServerAddress(), 6, RequestedSetNumber, -1, deviceid, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, taiderApp.versionCode, taiderApp.versionName, -1, "*", -1, P24_sid, P24_amount, P24_hours, P24_hoursmax);
		
		try {
			u = new URL (serverurl);
			stage = 1;
			uc = (HttpURLConnection) u.openConnection();
			uc.setConnectTimeout(res.getInteger(R.integer.server_timeout));
			publishProgress(1);

			// Checked before getResponseCode, which sends the request and blocks.
			if (IsRequestAbortPending()) return 4;

			int responsecode = uc.getResponseCode();
			if (responsecode == HttpURLConnection.HTTP_OK)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
				String line;
				int z;
				
				line = br.readLine();
				publishProgress(2);

				// The layout after "OK" is the product count, key, state, then four lines per
				// product: id, days, price, plural name. For a count of 2 that is 3 + 2 × 4 = 11
				// more lines. A missing line gives null from readLine, and the call on it throws
				// NullPointerException, which falls to the general Exception handler.
				if (line.equals("OK")) {
					publishProgress(3);

					line = br.readLine();
					// Unlike the text lines, numeric lines here are not trimmed, so surrounding
					// spaces make parseInt throw NumberFormatException. A negative count makes the
					// array allocation below throw, which the general handler catches.
					ProductsCount = Integer.parseInt(line);
					
					line = br.readLine();
					P24CrcKey = line.trim();
					
					line = br.readLine();
					P24_state = line.trim();
					
					// The four arrays are parallel: index z describes the same product in each.
					productid = new int[ProductsCount];
					productdays = new int[ProductsCount];
					productprice = new int[ProductsCount];
					productstringid = new int[ProductsCount];
					for (z=0; z< ProductsCount; z++) {
						line = br.readLine();
						productid[z] = Integer.parseInt(line);
						
						line = br.readLine();
						productdays[z] = Integer.parseInt(line);
						
						line = br.readLine();
						productprice[z] = Integer.parseInt(line);

						line = br.readLine();
						String strname = line.trim();
						try {
							// Looks up a public static field of the generated R.plurals class by
							// the name sent, and getInt(null) reads its static value.
							Field strIDField = R.plurals.class.getField(strname);
							int i = strIDField.getInt(null);
							productstringid[z] = i;
						} catch (Exception e) {
							Log.e(LTAG, String.format("StringID - exception (string== %s) : %s", strname, e.getMessage() ));
							e.printStackTrace();
							// An unknown name is only logged and stored as 0, so one bad name does
							// not fail the job.
							productstringid[z] = 0;
						}
					}

					// An abort requested during parsing discards the list and returns 4.
					if (IsRequestAbortPending()) return 4;
					Result = 0;
					return 2;

				} else {
					// Some error jet
					Result = R.string.error_wrong_server_response;
					SubResult = SUBRESULT_NOOK;
					// The server's first line becomes the message shown with the error.
					SubMessage = line.trim();
					return 3;
				}
			} else {
				// Some error jet
				Result = R.string.error_server_responsecode;
				SubResult = 1;
				SubMessage = ""+responsecode;
				return 3;
			}
		} catch (MalformedURLException e) {
			Log.e(LTAG, "Malformed URL Exception.", e);
			Result = R.string.error_ex_malformedurl;
			// 0 means the failure came before the URL was parsed, 1 means after.
			SubResult = stage;
			SubMessage = e.getLocalizedMessage();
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
		// Arrays and the key may be null here when the reply was not fully parsed.
		arguments.putInt("count", ProductsCount);
		arguments.putString("ckey", P24CrcKey);
		arguments.putIntArray("id", productid);
		arguments.putIntArray("days", productdays);
		arguments.putIntArray("price", productprice);
		arguments.putIntArray("stringname", productstringid);
		arguments.putString("p24state", P24_state);
	}

	public JobGetProducts(Game game, Bundle arguments) {
		super(game, arguments);
	}

	// Input -----
	private int RequestedSetNumber;
	
	private String P24_sid;
	private int P24_amount;
	private int P24_hours;
	private int P24_hoursmax;

	// Output ----
	private int ProductsCount;
	private String P24CrcKey;
	private String P24_state;
	
	private int[] productid;
	private int[] productdays;
	private int[] productprice;
	private int[] productstringid;
	
}
