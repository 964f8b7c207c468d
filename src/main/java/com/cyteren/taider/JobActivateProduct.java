/*
 * Runs in the background to fetch a product's header key and, optionally, its map file. onStartJob
 * copies the request parameters out of the argument bundle. BackgroundRun then either copies test
 * files from external storage or runs two HTTP requests. The first request returns a hex-encoded
 * header checked by CRC, and the second streams the map data into the target file. onStopJob
 * writes the version found, days, header key and map success flag back into the same bundle.
 * BackgroundRun returns 2 with Result 0 on success, 3 with an error Result, and 4 when an abort is
 * pending.
 */
package com.cyteren.taider;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.taider.util.Job;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class JobActivateProduct extends Job {

	/**
	 * These are stored in SubResult on failure. The values 1 and 2 mark a bad HTTP code from the
	 * first or second request, and an exception stores the request counter instead.
	 */
	public static final int	SUBRESULT_HEXERROR		= 100;	// hex header expected but contents not hex format
	public static final int	SUBRESULT_NOOK			= 101;	// "OK" result expected but other result
	public static final int	SUBRESULT_HEADERLEN		= 102;
	public static final int	SUBRESULT_HEADERCRC		= 103;
	public static final int	SUBRESULT_DATALEN		= 104;
	public static final int	SUBRESULT_DATACRC		= 105;
	
	private static final String LTAG = JobActivateProduct.class.getSimpleName();
	
	// results 
	
	private int		Days;
	/**
	 * Holds the decoded header bytes, read from the storage header file or decoded from the
	 * server's hex header. It stays null if neither was obtained.
	 */
	private byte[]	hk;
	private boolean	mapfileok;
	
	// parameters
	
	private int		RequestNr;
	private int		RequestedSetNumber;
	private int		RequestedSetVersionNumber;
	private int		RequestedProductCode;
	private String	P24Info;
	private String	mapfile;
	
	// result which is also written back as parameter "msvnr"
	private int		FoundVersion;
	

	public JobActivateProduct(Game game, Bundle parameters) {
		super(game, parameters);
	}

	@Override
	protected boolean onStartJob() {
		// A missing or non-positive request number becomes -1 before it is put into both request
		// URLs.
		RequestNr = arguments.getInt("rpt_reqnr", 0);
		if ( RequestNr <= 0 )
			RequestNr = -1;	// handling below need -1
		RequestedSetNumber = arguments.getInt("msnr", 1);
		RequestedSetVersionNumber = arguments.getInt("msvnr", 0);
		RequestedProductCode = arguments.getInt("pcd", 0);
		// A missing value becomes "*" and a missing map path becomes "", which later means that
		// only the header is fetched.
		P24Info = arguments.getString("p24i");
		if ( P24Info == null )
			P24Info = "*";
		mapfile = arguments.getString("mfp");
		if ( mapfile == null ) 
			mapfile = "";
		FoundVersion = 0;
		hk = null;
		mapfileok = false;
		return true;
	}


	@Override
	protected void onStopJob() {
		// "msvnr" is the same key onStartJob reads as the requested version, so the version that
		// was found replaces the requested one in the bundle.
		arguments.putInt("msvnr", FoundVersion);
		arguments.putInt("tcnst", Days);			// days left
		arguments.putByteArray("hk", hk);			// header key of product
		arguments.putBoolean("mfok", mapfileok);	// indicator for a successful map download
	}


	@Override
	protected int BackgroundRun() {
		// network access runs in background thread, so we don't have to make another thread here
		BufferedReader reader;
		
    	int typ = 1;
    	Days = 0;	// set by the download, or 1 when loaded from sd
    	Result = R.string.error_unknown_with_number;
    	String versionsfeed;

		// Without a device id, the job fails before any file or network access.
		String deviceId = game.getDeviceId_2();
		if ( deviceId == null ) {
			Result = R.string.error_nodeviceid;
			return 3;
		}
    	
		Resources resources = ((Activity)game).getResources();
		
		// A non-positive requested version is sent as -1 in the URL; otherwise the requested
		// version is sent.
		if ( RequestedSetVersionNumber <= 0 ) {
			versionsfeed = String.format(resources.getString(R.string.server_feed_versions), Assets.getOptionServiceServerAddress(),
					typ, RequestedSetNumber, -1, deviceId, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, taiderApp.versionCode, taiderApp.versionName, RequestedProductCode, P24Info, RequestNr );
		}
		else {
			versionsfeed = String.format(resources.getString(R.string.server_feed_versions), Assets.getOptionServiceServerAddress(),
					typ, RequestedSetNumber, RequestedSetVersionNumber, deviceId, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, taiderApp.versionCode, taiderApp.versionName, RequestedProductCode, P24Info, RequestNr );
		}
		
		boolean mapfoundondev = false;
		
		// In storage-test mode, the version and days are preset to 1, so the expected files are
		// "m_1_1.h" and "m_1_1.b", given that typ is 1.
		if ( Assets.isOptionLoadMapsFromSD() ) {
			// simulate positive result by the server when loading maps from sd card
			FoundVersion = 1;
			Days = 1;
			// hardcoded test file names
			String state = Environment.getExternalStorageState();
			// The helper's storage root is tried first, then the platform's external storage
			// directory, and both files must exist as regular files.
			if ( state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ) {
				String sdpath = "", headerFilepath, dataFilepath = "";
        		File headerFile = null, dataFile = null;
				sdpath = Helper.getSDCardRootPath();
				if ( !sdpath.equals("") ) {
					File sdroot =  new File(sdpath);
					headerFilepath = sdroot.getAbsolutePath() + File.separator + "m_"+typ+"_"+FoundVersion+".h";
					dataFilepath = sdroot.getAbsolutePath() + File.separator + "m_"+typ+"_"+FoundVersion+".b";
					headerFile = new File(headerFilepath);
					dataFile = new File(dataFilepath);
					if ( headerFile.exists() && headerFile.isFile() && dataFile.exists() && dataFile.isFile() )
						mapfoundondev = true;
				}
				if ( !mapfoundondev ) {
					File sdroot =  Environment.getExternalStorageDirectory();
					headerFilepath = sdroot.getAbsolutePath() + File.separator + "m_"+typ+"_"+FoundVersion+".h";
					dataFilepath = sdroot.getAbsolutePath() + File.separator + "m_"+typ+"_"+FoundVersion+".b";
					headerFile = new File(headerFilepath);
					dataFile = new File(dataFilepath);
					if ( headerFile.exists() && headerFile.isFile() && dataFile.exists() && dataFile.isFile() )
						mapfoundondev = true;
				}
				// The whole header file becomes the header key, and the data file is copied to the
				// map path in 8 KB chunks.
				if ( mapfoundondev ) {
					// read the header key from sd and copy the map data to the map file
		            byte[] buffer = new byte[(int)headerFile.length()];
		            try {
						FileInputStream fis = new FileInputStream(headerFile);
						fis.read(buffer);
						fis.close();
						hk = buffer;
						FileInputStream fis2 = new FileInputStream(dataFilepath);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mapfile));
						byte[] buffer2 = new byte[8192];
						int read2;
						while ( ( read2 = fis2.read(buffer2) ) != -1 ) {
							bos.write(buffer2, 0, read2);
						}
						bos.flush();
						bos.close();
						fis2.close();
						mapfileok = true;
		            	// If the copy fails with an exception, execution falls through to the
		            	// server request, with FoundVersion and Days still preset to 1.
		            	Result = 0;
		            	return 2;
					} catch (FileNotFoundException e) {
			            Log.e(LTAG, "FileNotFoundException on SD", e);
						e.printStackTrace();
					} catch (IOException e) {
			            Log.e(LTAG, "IOException on SD", e);
						e.printStackTrace();
					}
				}
			}
		}
		
		if ( !mapfileok ) {

			// Counts which request is in progress when an exception occurs: 0 before the first URL
			// is built, 1 during the first request, and 2 once the second request starts.
			int sub = 0; // sub = parameter for wrong state, as we can't overwrite state while using it
	        
	        try {
	        	// get file header
	        	URL url = new URL(versionsfeed);
	        	sub++;
	        	HttpURLConnection con = (HttpURLConnection)url.openConnection();
	        	con.setConnectTimeout( resources.getInteger(R.integer.server_timeout) );
				publishProgress(1);	// connecting...
				if ( IsRequestAbortPending() )
					return 4;
	        	int returncode = con.getResponseCode();
				// Any status other than 200 ends the job, with the code text kept in SubMessage.
				if ( returncode != 200 ) {
					// only proof of 200, see header return codes below
					Result = R.string.error_server_responsecode;
					SubResult = 1;
					SubMessage = "" + returncode;
					return 3;
				}
	        	String file_result = con.getHeaderField("File-Result");
	        	String file_header_crc = con.getHeaderField("File-Header-CRC");
	        	String file_data_crc = con.getHeaderField("File-Data-CRC");
	        	// The result header must be "OK", and both CRC headers must be present, because
	        	// they are parsed later and build the control line.
	        	if ( file_result == null || !file_result.equals("OK") || file_header_crc == null || file_data_crc == null ) {
					Result = R.string.error_wrong_server_response;
					SubResult = SUBRESULT_NOOK;
					SubMessage = "";
					return 3;
	        	}
	        	String tmp;
	        	
				// Missing length headers count as 0, and a non-numeric value throws
				// NumberFormatException, which the catch below reports.
				int contentlength_header = 0;
				tmp = con.getHeaderField("File-Header-Length");
				if ( tmp != null )
					contentlength_header = Integer.parseInt(tmp);
				
				int contentlength_data = 0;
				tmp = con.getHeaderField("File-Data-Length");
				if ( tmp != null )
					contentlength_data = Integer.parseInt(tmp);
				
				// File-MSNR, File-Type and File-Encr all write typ in that order, so the last one
				// present wins.
				tmp = con.getHeaderField("File-MSNR");
				if ( tmp != null ) {
					typ = Integer.parseInt(tmp);
				}
				
				tmp = con.getHeaderField("File-MSVNR");
				if ( tmp != null ) {
					FoundVersion = Integer.parseInt(tmp);
				}
				else {
					FoundVersion = 0;
				}
				
				tmp = con.getHeaderField("File-Days");
				if ( tmp != null )
					Days = Integer.parseInt(tmp);
				else
					Days = 0;
				
				tmp = con.getHeaderField("File-Type");
				if ( tmp != null )
					typ = Integer.parseInt(tmp);
				
				tmp = con.getHeaderField("File-Encr");
				if ( tmp != null )
					typ = Integer.parseInt(tmp);
				
				// The body starts with lines that are skipped until one equals the header CRC,
				// "taider" and the data CRC joined together.
				String headercontrol = file_header_crc+"taider"+file_data_crc;
	            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            publishProgress(2);	// successfull connected...
	            
	            // first read control information
	            String inputLine;
	            while ( !(inputLine = reader.readLine()).equals(headercontrol) ) {
	            	// skip lines until the control line
	            }
	            publishProgress(3);
				
				// now read header
	            
	            int actsize;      
	            // The header is sent as two hex characters per byte, so the length is doubled, and
	            // this bound keeps that product from overflowing an int.
	            if ( contentlength_header < 0 || contentlength_header > Integer.MAX_VALUE / 2 ) {
					Result = R.string.error_wrong_server_response;
					SubResult = SUBRESULT_HEADERLEN;
					SubMessage = String.format("%d - %d", 0, contentlength_header);
	        		return 3;
	            }
	            int sizeheader = contentlength_header * 2;	// file_header_length;
	    		char[] cbufread = new char[8192];
	    		StringBuilder headerchars = new StringBuilder();
	    		int bytesreadcount = 0;
	    		
	    		// Reads exactly sizeheader characters, sleeping 1.5 s before each read. A read
	    		// that returns 0 or end of stream ends the loop early, and the count check below
	    		// then reports the shortfall.
	    		int paramnumber = sizeheader;
	    		while ( paramnumber > 0 ) {
	    			SystemClock.sleep(1500);		// wait 1,5s for stream data to come			
            		actsize = reader.read(cbufread, 0, Math.min(paramnumber, cbufread.length));
            		if ( actsize < 0 || actsize == 0 )	// 0-length doen't make sense, so this is an exeption from the rule
            			break;
            		headerchars.append(cbufread, 0, actsize);
            		bytesreadcount += actsize;
    	        	paramnumber -= actsize;
	    		}
	    		if ( bytesreadcount != sizeheader ) {
					Result = R.string.error_wrong_server_response;
					SubResult = SUBRESULT_HEADERLEN;
					SubMessage = String.format("%d - %d", bytesreadcount, contentlength_header);
	        		return 3;
	    		}
	    		char[] cbuf = headerchars.toString().toCharArray();
	    		// With a header length of 0, nothing is decoded and hk stays null.
	    		if ( bytesreadcount > 0 ) {
	    			byte[] buffer = new byte[contentlength_header];
					String strbuffer;
	    			
					int hi, lo;
					publishProgress(4);	// now hex header read...
					// Each pair of characters becomes one byte. For example, '7' gives 0x37 minus
					// 0x30, which is 7. 'B' gives 0x12, and subtracting 0x07 makes it 0x0B.
					// Lower-case 'b' gives 0x2B, and subtracting 0x20 also makes it 0x0B. So "7B"
					// decodes to 0x7B, while a character such as 'G' ends up negative and is
					// rejected.
					for( int p = 0; p < bytesreadcount;  ) {
						if ( IsRequestAbortPending() )
							return 4;
						hi = (int)cbuf[p] - 0x30;			// works for 0-9
						lo = (int)cbuf[p+1] - 0x30;
						if ( hi > 0x09 )
							hi = hi - 0x07;			// works for A-F
						if ( lo > 0x09 )
							lo = lo - 0x07;
						if ( hi > 0x0F )
							hi = hi - 0x20;
						if ( lo > 0x0F )
							lo = lo - 0x20;
						if ( hi > 0x0F )
							hi = -1;			// for server error and debug
						if ( lo > 0x0F )
							lo = -1;
						
						// On an invalid digit, the low byte of the bad character is reported as
						// two hex digits in SubMessage.
						if ( hi < 0 || lo < 0 ) {
							
			            	int low, high;
			        		strbuffer = "0123456789ABCDEF";
			        		high = (cbuf[p] & 0xF0)>>4;
			        		low = cbuf[p] & 0xF;
		            		Result = R.string.error_wrong_server_response;
		            		SubResult = SUBRESULT_HEXERROR;
		            		SubMessage = "0x"+strbuffer.substring(high, high+1)+strbuffer.substring(low, low+1);
		            		return 3;
						}
						else {
							buffer[p/2] = (byte)((lo & 0x0F) | (hi << 4));
							p += 2;
						}									
					}
					hk = buffer;
					
					// The CRC16 of the decoded bytes must equal the File-Header-CRC value read as
					// hex.
					if ( Helper.CRC16(hk) != Integer.parseInt(file_header_crc, 16) ) {
						Result = R.string.error_download_crc;
						SubResult = SUBRESULT_HEADERCRC;
						SubMessage = "";
						return 3;
					}
					
					publishProgress(5);	// ...done
				}
	    		// read the rest of the stream
				while ( reader.read(cbufread, 0, cbufread.length) > 0 ) {}
				
				reader.close();
				
				if ( IsRequestAbortPending() )
					return 4;
				
				// no map file requested: stop after the header
				if ( mapfile.equals("") ) {
		        	Result = 0;
		            return 2;
				}
				
				sub++;
	            publishProgress(6);	// next: connecting maps server...
	            // The second request uses type 2 and the version reported by the first response,
	            // not the version that was requested.
	            String demodownload = String.format(resources.getString(R.string.server_feed_versions), Assets.getOptionServiceServerAddress(), 2, RequestedSetNumber, FoundVersion, deviceId, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, taiderApp.versionCode, taiderApp.versionName, RequestedProductCode, P24Info, RequestNr );
	            URL url2 = new URL(demodownload);
	            con = (HttpURLConnection)url2.openConnection();
	        	con.setConnectTimeout( resources.getInteger(R.integer.server_timeout) );
	            publishProgress(7);	// ...map server connected
	        	returncode = con.getResponseCode();
				if ( IsRequestAbortPending() )
					return 4;
				publishProgress(8);	// starting download (if 200)
				if ( returncode != 200 ) {
					Result = R.string.error_server_responsecode;
					SubResult = 2;
					SubMessage = "" + returncode;
					return 3;
				}
				
				// The data CRC comes from the second response and is checked only if that response
				// sends it.
				String data_crc = con.getHeaderField("File-Data-CRC");
				BufferedInputStream bis =  new BufferedInputStream(con.getInputStream());
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mapfile));
				SystemClock.sleep(1500L);
				int read;
				int c_len_downl = 0;
				int downloadsize = contentlength_data;
				byte[] buffer2 = new byte[8192];
				int crc = 0;
				
				publishProgress(10);
				int p = 10;
				// Each chunk is added to the running CRC16 and written out. If an abort is
				// pending, the output is closed and the job returns 4 without setting mapfileok.
				while ( ( read = bis.read(buffer2) ) != -1 ) {
					if ( IsRequestAbortPending() ) {
						bos.close();
						return 4;
					}
					crc = Helper.CRC16part(crc, buffer2, read);
					bos.write(buffer2, 0, read);
					c_len_downl += read;
					if ( c_len_downl > 0 && downloadsize > 0 ) {
						// Progress runs from 10 to 100, is published only at multiples of 5, and
						// only rises. For example, with a size of 1000, after 500 bytes m is 10 +
						// 45 = 55, which is published.
						int m = ( 10 + ( ( c_len_downl * 90 ) / downloadsize ) );
						if ( m % 5 == 0 ) {
							if ( m > p ) {
								if ( m > 100 )
									m = 100;
								p = m;
								publishProgress(p);
							}
						}
					}
				}
				bos.flush();
				bos.close();  
				// If the data CRC header is missing, the file is accepted without a check.
				if ( data_crc != null )
					if ( Integer.parseInt(data_crc, 16) != crc ) {
						Result = R.string.error_download_crc;
						SubResult = JobActivateProduct.SUBRESULT_DATACRC;
						SubMessage = "";
						return 3;										
					}
				mapfileok = true;
            	Result = 0;
            	return 2;
			} catch ( MalformedURLException e ) {
	            Log.e(LTAG, "Malformed URL Exception.", e);
	            Result = R.string.error_ex_malformedurl;
	            SubResult = sub;
	            SubMessage = e.getLocalizedMessage();
	            if ( SubMessage == null )
	            	SubMessage = e.getMessage();
	            if ( SubMessage == null )
	            	SubMessage = "MalformedURLException";
	            return 3;	
	        } catch ( IOException e ) {
	            Log.e(LTAG, "IO Exception.", e);
	            Result = R.string.error_ex_ioexception;
	            SubResult = sub;
	            SubMessage = e.getLocalizedMessage();
	            if ( SubMessage == null )
	            	SubMessage = e.getMessage();
	            if ( SubMessage == null )
	            	SubMessage = "IOException";
	            return 3;
	        } catch ( NumberFormatException e ) {
	            Log.e(LTAG, "NumberFormatException.", e);
	            Result = R.string.error_ex_numberformat;
	            SubResult = sub;
	            SubMessage = e.getLocalizedMessage();
	            if ( SubMessage == null )
	            	SubMessage = e.getMessage();
	            if ( SubMessage == null )
	            	SubMessage = "NumberFormatException";
	            return 3;				
	        } catch ( Exception e ) {
	            Log.e(LTAG, "Exception.", e);
	            Result = R.string.error_ex_general;
	            SubResult = sub;
	            SubMessage = e.getLocalizedMessage();
	            if ( SubMessage == null )
	            	SubMessage = e.getMessage();
	            if ( SubMessage == null )
	            	SubMessage = "Exception";
	            return 3;
	        }
		}
		
		return 3;
	}

}
