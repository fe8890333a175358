/*
 * Connects the native navigation engine to Android through static state and static methods. init
 * must run first: it records display metrics, the asset manager, the location manager, the
 * vibrator and the IMEI, calls jniInit, and starts the audio consumer threads. GPSListener fills
 * the position fields, and UpdateGPSStatus and UpdateGPS pass the provider state to native code as
 * a number. Sound requests go through a MediaPlayer directly or through two bounded queues, and
 * all are skipped while b_is_stopping is true. Dialog, input, download and call requests go to the
 * Papago activity.
 */
package com.pelnevan.M6;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

class PapagoJNI
{
	static Papago mActivity = null;

	static AssetManager asset_manager = null;

	native static boolean jniInit(String sdpath, String upd_prefix_name);
	native static void commandxPaPaGO(int command , String prm1, int prm2, int prm3);
	native static void updateMap();
	native static void updateLocationInfo(int status);
	native static void updateGpsSatellite(int gnss, int num, int prn, int elevation, int azimuth, int snr);
	native static void updateBatteryStatus(int pPercentage);
	native static void setMouseMessage(int action, int x, int y);
	native static void setMouseMove(int x, int y, int dx, int dy);
	native static void jniGetImei(String imei);
	native static void jniExit();
	native static void jniIPCTInit(String Addr, String PassWD);
	native static void cbSysDialogOK();
	native static void cbSysDialogCancel();
	native static void cbDownloadTMCFileHandler(int handle_id);
	native static void cbEditInput(String strInput);
	static MediaPlayer s_mp = null;

	static boolean init = false;

	/**
	 * The IMEI reaches native code through jniGetImei before jniInit runs. If jniInit returns
	 * false, init stays false and no audio thread starts, though the GPS status listener, the
	 * vibrator and mActivity are already set.
	 */
	static boolean init(Papago activity)
	{
		DisplayMetrics dsp = new DisplayMetrics();
		WindowManager manager =(WindowManager)( activity.getSystemService(Context.WINDOW_SERVICE));
		manager.getDefaultDisplay().getMetrics(dsp);

		xdpi = dsp.xdpi;
		ydpi = dsp.ydpi;

		width = dsp.widthPixels;
		height = dsp.heightPixels;
		pixel_format = manager.getDefaultDisplay().getPixelFormat();
		asset_manager = activity.getAssets();

		locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(statusListener);

		mVibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		strIMEI = tm.getDeviceId();

		jniGetImei(strIMEI);

		mActivity = activity;

		// The two consumer threads are started only after success. audioTrackQueue gets a
		// PCMAudioTrack, or a PCMDummy that drains entries unplayed when Build.VERSION.SDK is "2".
		if (jniInit("/sdcard", "R51_09Q204_") == false) {
		    return false;
		}

		// Semaphore Audio
		new Thread(new SemaphoreAudio(soundQueue)).start();

		// AudioTrack
		if (!Build.VERSION.SDK.equals("2"))
	    	new Thread(new PCMAudioTrack(audioTrackQueue)).start();
	    else
	    	new Thread(new PCMDummy(audioTrackQueue)).start();

		init = true;
		return true;
	}


	// global
	public static int width = 0;
	public static int height = 0;
	static float xdpi;
	static float ydpi;
	static int pixel_format = 0;

	static AudioPlayerCompletion audioCompletion = new AudioPlayerCompletion();
	static AudioPlayerPrepared   audioPrepared   = new AudioPlayerPrepared();

	static GPSListener gpsListener = new GPSListener();
	static GPSStatusListener statusListener = new GPSStatusListener();

	static LocationManager locationManager = null;

	//gps
	static Location location = null;
	/**
	 * Holds the last LocationProvider status passed to UpdateGPSStatus; UpdateGPS reads it.
	 */
	static int loc_status = 0;
	static int angle = 0;
	static int sensor_orientation_x = 0;

	/**
	 * Latitude and longitude are in microdegrees and speedkm is in km/h, as GPSListener converts
	 * them.
	 */
	static int latitude = 0;
	static int longitude = 0 ;
	static int altitude =  0;
	static int speedkm = 0;
	static int accuracy = 0;
	static long utctime = 0;
	static Vibrator mVibrator = null;

	//IMEI
	static String strIMEI = "";


	// Sound
	static BlockingQueue<SemaphorePlayer> soundQueue = new LinkedBlockingQueue<SemaphorePlayer>(3);
	/**
	 * Both sound queues hold at most 3 entries; put in PlaySoundBlock and PlayPCMBlock blocks the
	 * caller while a queue is full.
	 */
	static BlockingQueue<String> audioTrackQueue = new LinkedBlockingQueue<String>(3);


    // variable
    static boolean b_is_stopping = true;

	// GPS satellite
    static boolean m_bEnableReadSatellite = false;

    //SysDialog()
    static String mSysDialog_Title   = null;
    /**
     * SysDialog fills these before requesting dialog 6; a type-1 call leaves the negative text
     * null.
     */
    static String mSysDialog_Content = null;
    static String mSysDialog_PosBtnText = null;
    static String mSysDialog_NegBtnText = null;

    // RGB_565 frame buffer filled by the native map renderer
    static ShortBuffer bmp_buffer = ByteBuffer.allocateDirect(Papago.dsp.widthPixels * Papago.dsp.heightPixels * 2)
            .asShortBuffer();

	/**
	 * OUT_OF_SERVICE clears every position field, so native code never sees a stale fix while the
	 * provider is down.
	 */
	static void UpdateGPSStatus(int status)
	{
		loc_status = status;

		if(status == LocationProvider.OUT_OF_SERVICE)
		{
			accuracy =0;
			angle = 0;
			latitude = 0;
			longitude = 0;
			altitude =  0;
			speedkm = 0;

			// utctime is not cleared. The shared Location is reset in place, and GPSListener's
			// next fix replaces the reference.
			if(location != null)
			{
				location.reset();
			}
		}

		UpdateGPS();
	}
	
	/**
	 * Maps provider status to native codes: OUT_OF_SERVICE to 0, TEMPORARILY_UNAVAILABLE to 86,
	 * AVAILABLE to 65; any other value sends nothing.
	 */
	static void UpdateGPS()
	{
		if (loc_status == LocationProvider.OUT_OF_SERVICE) updateLocationInfo(0);
		if (loc_status == LocationProvider.TEMPORARILY_UNAVAILABLE) updateLocationInfo(86);
		if (loc_status == LocationProvider.AVAILABLE) updateLocationInfo(65);
	}

	/**
	 * Fire-and-forget playback: each call makes a new MediaPlayer, kept in s_mp only until the
	 * next call. AudioPlayerPrepared starts or releases it, and AudioPlayerCompletion releases it
	 * at the end. An exception during setup releases it at once.
	 */
	static void PlaySound(String sndFile) 
	{
		if (PapagoJNI.b_is_stopping)
	    {
			return;
	    }
		
		s_mp = new MediaPlayer();
	    try
	    {
	    	s_mp.setOnPreparedListener(audioPrepared);
	    	s_mp.setOnCompletionListener(audioCompletion);
	       	
	    	s_mp.setDataSource(sndFile);
	        s_mp.prepareAsync();
	    }
	    catch(Exception exception)
	    { 	    	
	    	s_mp.release();
	    }
	}
	
	/**
	 * The player is queued before prepare begins, so SemaphoreAudio sees sounds in call order; its
	 * semaphore is released on prepare and again on completion, or twice at once when it can't be
	 * prepared.
	 */
	static void PlaySoundBlock(String sndFile)
	{
	    if (PapagoJNI.b_is_stopping)
	    {
	        return;
	    }
	  
        //Queue
	   SemaphorePlayer sp = new SemaphorePlayer();
	   sp.sem = new Semaphore(0);
	   
	   try 
	    {
		     // If the put is interrupted, the player is never queued but is still prepared.
		     soundQueue.put(sp);
        }
	    catch(InterruptedException e){}

	    try
	    {
           sp.setOnPreparedListener(new SemaphoreAudioPrepared());
		   sp.setOnCompletionListener(new SemaphoreAudioCompletion());

	       sp.setDataSource(sndFile);

           sp.prepareAsync();
	    }
	    catch(Exception exception)
	    {
	       	// never prepared: both permits at once, so SemaphoreAudio releases it unplayed
	       	sp.sem.release(2);
	    }
	}
	
	/**
	 * Only enqueues the file name; the consumer thread started in init handles it, and under
	 * PCMDummy it is dropped.
	 */
	static void PlayPCMBlock(String sndFile)
	{
	    if (PapagoJNI.b_is_stopping)
	    {
	        return;
	    }
	  //Queue
	  try 
	    {
		  audioTrackQueue.put(sndFile);
      }
	    catch(InterruptedException e){

	    }
	    
	}

	static void AppExit()
	{
        // Ends the process at once with status 0.
        System.exit(0);
	}
	
	/**
	 * Any nonzero status enables satellite reading; the location status is then sent to native
	 * code again.
	 */
	static void EnableGpsSatellite(int nStatus)
	{
		if (nStatus == 0)
			m_bEnableReadSatellite = false;
		else
			m_bEnableReadSatellite = true;
		
		UpdateGPS();
	}
	
	static void SimulateButtonVibrate()
	{
		 // Durations in milliseconds alternate off and on: wait 1, vibrate 1, wait 40, vibrate 41.
		 // Repeat index -1 plays the pattern once.
		 long[] pattern = {1, 1, 40, 41}; // OFF/ON/OFF/ON...
		 PapagoJNI.mVibrator.vibrate(pattern, -1);
	}
	
	// IME Editor
	static void SetEditTitle(String strTitle)
	{
		Papago.SetEditDialogTitle(strTitle);
	}
	
	/**
	 * EditInput and EditNumber differ only in the mode passed to ShowDialog, 1 or 2.
	 */
	static void EditInput(String strDefault, int nStrLen)
	{
		 Papago.ShowDialog(strDefault, nStrLen, 1);
	}
	
	static void EditNumber(String strDefault, int nStrLen)
	{
		 Papago.ShowDialog(strDefault, nStrLen, 2);
	}
	
	static void ShowInput(String strDefault, int nStrLen)
	{
		 Papago.ShowInput(strDefault, nStrLen, 1);
	}
	
	/**
	 * Calls ShowInput with mode 0 and a zero length; the text argument is a fixed string.
	 */
	static void HideInput()
	{
		 Papago.ShowInput("discard", 0, 0);
	}
	
	// IPCT
	static void StartDownloadTMCFile(String strStoreFilePath_Folder, String strStoreFilePath_Name)
	{
		mActivity.DownloadFile(strStoreFilePath_Folder, strStoreFilePath_Name);
	}
	
	static void StopDownloadTMCFile()
	{
		 mActivity.StopDownloading();
	}

	// Call
	static void MakeCall(String strPhoneNo)
	{
		Log.d("Papago", "MakeCall" + strPhoneNo + " ..." );
		// ACTION_CALL places the call directly rather than opening the dialer, and it needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL);
		  intent.setData(Uri.parse("tel:" + strPhoneNo));
		  mActivity.startActivity(intent);
	}
	
	// SysDialog()
	static void SysDialog(String strTitle, String strMessage, int nType)
	{
		 mSysDialog_Title   = strTitle;
		 mSysDialog_Content = strMessage;

		  // Type 1 sets only an OK text, and type 2 sets OK and Cancel. Any other type keeps the
		  // button texts from the previous call.
		  switch (nType)
		  {
		     case 1: //ok button.
		        mSysDialog_PosBtnText = (String) mActivity.getResources().getText(R.string.alert_dialog_ok);
		        mSysDialog_NegBtnText = null;
		        break;
		     case 2: //ok/cancel button
		        mSysDialog_PosBtnText = (String) mActivity.getResources().getText(R.string.alert_dialog_ok);
		        mSysDialog_NegBtnText = (String) mActivity.getResources().getText(R.string.alert_dialog_cancel);
		        break;
		     default:
		        break;
		  }
		  Papago.ShowDialog (null, 0, 6);

		  mActivity.checkJob();
	}

}
