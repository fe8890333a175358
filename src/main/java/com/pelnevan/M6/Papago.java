/*
 * Runs a full-screen activity that hosts a native engine and feeds it GPS, touch, key, battery,
 * orientation and destination data. onCreate first checks for the Navi folder on external storage.
 * It then picks and loads the newest valid copy of the native library, starts a helper process and
 * initialises PapagoJNI. Native code asks for text input or dialogs through the static ShowDialog
 * and ShowInput, which mostly just record the request in static fields; checkJob, run after each
 * touch, turns a pending request into a dialog or editor activity. DownloadFile fetches one file
 * over HTTP and reports a result code back to native code.
 */
package com.pelnevan.M6;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Papago extends Activity implements SensorListener {
	/**
	 * Dialog ids passed to showDialog and kept in mUEditStyle; EDIT_IME_TEXT and HIDE_IME are
	 * styles handled by checkJob and UpdateInputView rather than dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_MSG_GPSSETTING		= 4;
	private static final int DIALOG_MSG_EXITAPP			= 5;
	private static final int DIALOG_IME_NUM				= 6;
	private static final int DIALOG_IME_TEXT			= 7;
	private static final int EDIT_IME_TEXT				= 8;
	private static final int HIDE_IME					= 10;
	private static final int DIALOG_DL_DEBUGMSG			= 9;
	private static final int DIALOG_DL_NOTSUPPORT		= 10;
	private static final int DIALOG_MSG_FROM_NATIVE		= 11;

	/**
	 * Turns each battery broadcast into one state code for native code. Dead or over-voltage
	 * health gives 0. Good health gives 0 below level 20, 1 below 50 and 2 otherwise. Any other
	 * health keeps 4, and an AC or USB charger gives 3, overriding the rest. Example: good health
	 * at level 35 gives 1, but the same reading on USB gives 3.
	 */
	private BroadcastReceiver 	mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) 
            {
                int battery_status = BatteryManager.BATTERY_HEALTH_UNKNOWN;
                int plugged_status = 0;
        		int battery_level = 0;
        		int battery_state = 4;
        		
                battery_status = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
               	battery_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                plugged_status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

           		switch(battery_status)
           		{                            		
           			case BatteryManager.BATTERY_HEALTH_DEAD:
           				battery_state = 0;
           				break;
           			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
           				battery_state = 0;
           				break;
           			case BatteryManager.BATTERY_HEALTH_GOOD:
           				battery_state = 0;
           				if(battery_level<20)
           					battery_state = 0;
           				else if(battery_level<50)
           					battery_state = 1;
           				else
           					battery_state = 2;
           				break;
           		}
           		
           		// Runs after the health switch so a plugged charger always wins.
           		switch(plugged_status)
           		{
           			case BatteryManager.BATTERY_PLUGGED_AC:
           				battery_state = 3;
           				break;
           			case BatteryManager.BATTERY_PLUGGED_USB:
           				battery_state = 3;
           				break;
           		} 
           		PapagoJNI.updateBatteryStatus(battery_state);
            }                            
        }
    };

	/**
	 * App private files directory, set in onCreate before startTServer and the library lookup,
	 * which both build paths from it.
	 */
	static File parent_file = null;
	/**
	 * External-storage folder whose existence decides gb_systemRun and which holds the fallback
	 * copies of the library and helper binary.
	 */
	public static final String NAVI_FOLDER = "/sdcard/Navi" + File.separator;
    public static final String PAPAGO_LIB = "libpapago.so";
    public static final String PAPAGO_IPC_T_SERVER = "tserver";
    public static final String PAPAGO_IPC_T_TUNNEL = "ttunnel";
    public static final String PAPAGO_IPC_T_DATA = "CNPackage.dat";

	private BitmapView bmp;
	
	/**
	 * Filled in onCreate from the default display, along with the pixel format and refresh rate
	 * below.
	 */
	static DisplayMetrics dsp = new DisplayMetrics();
	static int px_format = 0;
	static float refresh_rate = 0;

	/**
	 * False when the storage folder is missing; onResume, onPause and onStop then skip their work
	 * and only the exit dialog is shown.
	 */
	static boolean gb_systemRun = false;
	
    /**
     * 1 while a request recorded by ShowDialog waits for checkJob; reset to 0 by checkJob and by
     * the dialog buttons.
     */
    private static int mUShowEditDialog = 0;
    /**
     * Current request kind, one of the ids above; read by checkJob, UpdateInputView and the text
     * watcher.
     */
    private static int mUEditStyle = 0;
    /**
     * Default text for edit dialogs, or the message text for the download debug dialog.
     */
    private static String mUStrResult;
    private static String mUStrEditTitle;
    /**
     * Maximum input length for the length filters; onPrepareDialog treats 0 as 15.
     */
    private static int mUStrLen = 15;
	private static final int PAPAGO_NOTIFICATION = 54;

	private static EditText mUserDialogText;
	private static EditText mUserText;
	private ViewGroup mRoot;
	private String mStoreFilePath_Folder;
	private String mStoreFilePath_Name;
	private float initTouch_X	;		
	private float initTouch_Y	;		
	private SensorManager mSensorManager;
	/**
	 * Progress marker of DownloadFile, shown in failure messages; -10 until a download step is
	 * reached.
	 */
	private int nRetCode = -10;
	
	
	public Papago() {
		super();
	}
	
	/**
	 * Sets up the window, the input field and, when storage is present, the native side in a fixed
	 * order: parent_file before startTServer, library load before PapagoJNI.init, and init before
	 * the bitmap is sized. If the library cannot be found or loaded, the notification is removed
	 * and the process ends.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		gb_systemRun = true;
		if (hasSDCard()==false)
		{        		
			gb_systemRun = false;
		}
		
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);          

        // Ongoing notification posted while starting; onResume cancels it and onPause posts it
        // again, so it shows only while the screen is in the background.
        if(gb_systemRun){
        	Notification n = new Notification(R.drawable.m6, "PAPAGO! initial ...", System.currentTimeMillis());
        	PendingIntent contentIntent = PendingIntent.getActivity(Papago.this, 0, new Intent(Papago.this, Papago.class), 0); 
        	n.flags = Notification.FLAG_NO_CLEAR;  
        	n.setLatestEventInfo(Papago.this, "PAPAGO!", "restore", contentIntent);        	
        	nm.notify(PAPAGO_NOTIFICATION, n);
        }
          
        // Window features must be requested before setContentView below, which the platform
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 		
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);         
		manager.getDefaultDisplay().getMetrics(dsp);		
		
		px_format = manager.getDefaultDisplay().getPixelFormat();
        refresh_rate = manager.getDefaultDisplay().getRefreshRate();
	      
		LayoutInflater inflater = LayoutInflater.from(this);
        mRoot = (ViewGroup)inflater.inflate(R.layout.edittext_ime, null);

        if(gb_systemRun)
        {
        	bmp = new BitmapView(this);         	
         	mRoot.addView(bmp);        	        	
        }
 
    	// mUserText is static so the static ShowInput and UpdateInputView can reach it; it starts
    	// hidden unless mUEditStyle is EDIT_IME_TEXT.
    	mUserText = mRoot.findViewById(R.id.input_edit);
      	UpdateInputView();

      	// Reports every text change to native code, but only for the inline editor style and while
      	// the field is shown; setText calls from ShowInput also pass through here.
      	mUserText.addTextChangedListener(new TextWatcher() {
 		      public void afterTextChanged(Editable s) {
 		        if(mUEditStyle == EDIT_IME_TEXT){
 		        	if(mUserText.getVisibility() == View.VISIBLE)
 		        	{
 		        		PapagoJNI.cbEditInput(mUserText.getText().toString());		 		        		
 		        	}
 		        }
 		      }
 		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
 		      }
 		      public void onTextChanged(CharSequence s, int start, int before, int count) {
 		      }  
 		    });
    	
        setContentView(mRoot);  
        
        // Without the storage folder nothing native is started; the exit dialog ends the process
        // when confirmed.
        if(gb_systemRun==false)
        {
   			mUEditStyle = DIALOG_MSG_EXITAPP;            		
   			mUStrResult = "test";
   			mUStrLen = 32;    			
   			showDialog(mUEditStyle);           	
        }
        else
        {        	        
			parent_file = getFileStreamPath("parent").getParentFile();    				 
			if(!parent_file.exists())
			{
				parent_file.mkdirs();
			}
			
			mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			Papago.startTServer();

			// Three candidate library copies: app private, external storage and /data/local; each
			// FileUtility exposes is_valid, has_info and a major/minor version used below.
			FileUtility privateSo 	= new FileUtility( parent_file.getAbsolutePath() + File.separator + PAPAGO_LIB);
			FileUtility sdcardSo 	= new FileUtility( NAVI_FOLDER + PAPAGO_LIB);
			FileUtility localSo 	= new FileUtility( "/data/local/" + PAPAGO_LIB);

			privateSo.print();
			sdcardSo.print();
			localSo.print();
			
			// Calls FileUtility.copy with the private and card paths when the private copy is
			// unusable, or when the card copy has version info and the private one has none or a
			// lower version. Example: private 2.3 with card 2.4 or 3.0 copies, while card 2.3 or
			// 2.2 does not. With neither copy valid the process exits.
			if(privateSo.is_valid==false)
			{
				if(sdcardSo.is_valid==false)
				{
	    			nm.cancel(PAPAGO_NOTIFICATION);	    		
	    			System.exit(0);  				
				}
				else
				{
					FileUtility.copy(privateSo.fileName, sdcardSo.fileName);
					// Rereads the private file so the load step below sees its state after the
					// copy.
					privateSo.readInfo();					
				}
			}
			else
			{							  
				if(sdcardSo.is_valid==true)
				{
					if(privateSo.has_info==false)
					{
						if(sdcardSo.has_info==true)
						{
							FileUtility.copy(privateSo.fileName, sdcardSo.fileName);
							privateSo.readInfo();
						}
					}
					else		
					{
						if(sdcardSo.has_info==true)
						{	
							if(sdcardSo.major>privateSo.major)
							{			
								FileUtility.copy(privateSo.fileName, sdcardSo.fileName);	
								privateSo.readInfo();
							}
							else if(sdcardSo.major==privateSo.major){
								if(sdcardSo.minor>privateSo.minor)
								{
									FileUtility.copy(privateSo.fileName, sdcardSo.fileName);	
									privateSo.readInfo();									
								}
							}
						}
					}
				}
			}
						
			// Chooses one library to load. The /data/local copy wins when its version is equal or
			// newer, when only it has version info, or when neither has info. The private copy is
			// used when the local one is invalid, older, or lacks info the private one has.
			// Example: local 2.3 against private 2.3 loads local, and local 2.2 against private
			// 2.3 loads private.
			try{
				if(localSo.is_valid==false)
				{
		    		System.load(privateSo.fileName);				
				}
				else			
				{
					if(localSo.has_info==true)
					{
						if(privateSo.has_info==false)
						{			
			    			System.load(localSo.fileName); 	
						}
						else		
						{							
							if(localSo.major>privateSo.major)
							{
				    			System.load(localSo.fileName); 	
							}
							else if(localSo.major==privateSo.major){
								if(localSo.minor>=privateSo.minor)
								{
					    			System.load(localSo.fileName); 			
								}
								else
								{	
						    		System.load(privateSo.fileName);									
								}
							}
							else{
					    		System.load(privateSo.fileName); 	
							}
						}
					}
					else
					{
						if(privateSo.has_info==true)
						{
				    		System.load(privateSo.fileName); 									
						}
						else
						{
				    		System.load(localSo.fileName); 				    			
						}
					}						
				}
            }
            catch(SecurityException | UnsatisfiedLinkError e)
            {    		
    			nm.cancel(PAPAGO_NOTIFICATION);	    		
    			System.exit(0);
            }
            
	        // A false result from init shows the unsupported-device dialog, whose message is built
	        // from PapagoJNI.width and height.
	        if (PapagoJNI.init(this)){
		        // The bitmap is sized from the dimensions init reports, so this must follow init.
		        bmp.initBitmapBody(PapagoJNI.width, PapagoJNI.height);
		        bmp.Resume();
		          
		        PapagoJNI.jniIPCTInit(parent_file.getAbsolutePath(), PAPAGO_IPC_T_TUNNEL);
		        PapagoJNI.b_is_stopping = false;
		        long NaviTo_Lon	= 0;
		        long NaviTo_Lat	= 0;
		        String NaviTo_Name = null;

		        // A destination in the launch extras is sent only when name, lat and lon are all
		        // present and lat and lon are nonzero; the longs are cast to int. Each extra is
		        // removed, so a later read of this intent finds no destination.
		        Bundle bd = getIntent().getExtras();
		        if(bd != null){
		        	if(bd.containsKey("name"))
		        	{
		        		NaviTo_Name = getIntent().getStringExtra("name");
		        		getIntent().removeExtra("name");
		        	}
		        	if(bd.containsKey("lat"))
		        	{
		        		NaviTo_Lat = getIntent().getLongExtra("lat", 0);
		        		getIntent().removeExtra("lat");
		        	}
		        	if(bd.containsKey("lon"))
		        	{
		        		NaviTo_Lon = getIntent().getLongExtra("lon", 0);
		        		getIntent().removeExtra("lon");
		        	}
		        	
		        	if(NaviTo_Name != null && NaviTo_Lat != 0 && NaviTo_Lon != 0)
		        		PapagoJNI.commandxPaPaGO(0, NaviTo_Name, (int)NaviTo_Lon, (int)NaviTo_Lat);
    			}  
		              
		        // Offers the location settings screen when GPS is off.
		        if (PapagoJNI.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)==false){
		        	mUEditStyle = DIALOG_MSG_GPSSETTING;            		
		        	mUStrResult = "test";
		        	mUStrLen = 32;    			
		        	showDialog(mUEditStyle);           	
		        }
	        }
	        else{
        		mUEditStyle = DIALOG_DL_NOTSUPPORT;                    		
           		mUStrResult = getResources().getString(R.string.alert_dialog_tmcdlfailed) + nRetCode;
           		mUStrLen = 32;    			
           		showDialog(mUEditStyle);           	
	        }
        }
    }
		
	/**
	 * Counterpart of onPause: restarts GPS updates, rendering and the battery receiver, clears the
	 * background notification and starts orientation updates at game rate. Registering for the
	 * sticky battery broadcast delivers the current status at once.
	 */
	@Override
	public void onResume(){
		super.onResume();	
		
		if(gb_systemRun){
	        PapagoJNI.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, PapagoJNI.gpsListener);				
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(PAPAGO_NOTIFICATION);			
			bmp.Resume();
			PapagoJNI.b_is_stopping = false;
			IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBroadcastReceiver, filter);
            mSensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME);            
		}
	}

	/**
	 * Stops the orientation updates started in onResume.
	 */
	@Override
	public void onStop(){
		super.onStop();	
		
		if(gb_systemRun){
			mSensorManager.unregisterListener(this);			
		}
	}
	
	/**
	 * Stops GPS updates and rendering, and sets b_is_stopping for native code. It reposts the
	 * ongoing notification, whose tap reopens this activity, and unregisters the battery receiver
	 * registered in onResume.
	 */
	@Override
	public void onPause(){
		super.onPause();	
		if(gb_systemRun){
			PapagoJNI.locationManager.removeUpdates(PapagoJNI.gpsListener);				
	        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);          
	    	Notification n = new Notification(R.drawable.m6, "PAPAGO! still running ...", System.currentTimeMillis());
	    	PendingIntent contentIntent = PendingIntent.getActivity(Papago.this, 0, new Intent(Papago.this, Papago.class), 0); 
	    	n.flags = Notification.FLAG_NO_CLEAR;
	    	n.setLatestEventInfo(Papago.this, "PAPAGO!", "restore", contentIntent);        	
	    	nm.notify(PAPAGO_NOTIFICATION, n); 
	    	bmp.Stop();		
			PapagoJNI.b_is_stopping = true;
			unregisterReceiver(mBroadcastReceiver);			
			
		}

	}
	
	/**
	 * Runs whether or not gb_systemRun was set, removing the notification and shutting down native
	 * code.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PAPAGO_NOTIFICATION);			
        PapagoJNI.jniExit();
	}
    
	/**
	 * Volume keys adjust the music stream with on-screen feedback and a sound. Back moves the
	 * whole task behind other apps instead of finishing, so the activity and native state stay
	 * alive. Other keys get the default handling.
	 */
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event){  
		boolean handled=false;  
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) { 
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,   
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);  
            handled=true;  
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){  
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,   
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);  
            handled=true;  
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)){
        	this.moveTaskToBack(true);
            handled=true;  
		} else {
			handled=super.onKeyDown(keyCode, event);
		}
 		return handled; 
	}

	/**
	 * Consumes Back on release too, so the default key-up handling of Back does not run.
	 */
	@Override  
	public boolean onKeyUp(int keyCode, KeyEvent event){  
		boolean handled=false;  
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	handled = true;
        }
        else
        	handled = super.onKeyUp(keyCode, event);

        return handled;
    }
	/**
	 * Sends raw screen coordinates to native code as action 0 for down, 1 for up and 2 for move,
	 * with fractions truncated. After each, checkJob acts on any input request pending by then.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		float currentX;
		float currentY;		
		boolean handled=false;  
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			currentX = event.getRawX();
			currentY = event.getRawY();
			PapagoJNI.setMouseMessage(0, (int)(currentX), (int)(currentY));
			initTouch_X = currentX;			
			initTouch_Y = currentY;			
			checkJob();			
			handled = true;  
		 	break;
		case MotionEvent.ACTION_UP:
			currentX = event.getRawX();
			currentY = event.getRawY();
			PapagoJNI.setMouseMessage(1, (int)(currentX), (int)(currentY));			
			initTouch_X = currentX;			
			initTouch_Y = currentY;			
			checkJob();
			handled = true;  
		 	break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getRawX();
			currentY = event.getRawY();
			PapagoJNI.setMouseMessage(2, (int)(currentX), (int)(currentY));			
			initTouch_X = currentX;			
			initTouch_Y = currentY;			
			checkJob();
			handled = true;  
		 	break;
		default:
			handled = super.onTouchEvent(event);  			
			break;
		}
		 return handled;
	}

	/**
	 * Trackball events are left unhandled.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event){
		 return false;
	}
	
    /**
     * Runs before every showing, so a reused edit dialog gets the current title, length limit and
     * default text, with the cursor at its end. mUserDialogText was set when onCreateDialog built
     * that dialog. A length of 0 falls back to 15.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    
        if (mUStrLen==0) mUStrLen = 15;
    	switch (id) {
    	case DIALOG_IME_NUM:    		
    	case DIALOG_IME_TEXT:
    		dialog.setTitle(mUStrEditTitle);
    		mUserDialogText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(mUStrLen) }); 
    		mUserDialogText.setSingleLine();       		
    		mUserDialogText.setText(mUStrResult);
    		mUserDialogText.setSelection(mUserDialogText.length());
    		break;
    	}
    	
    };
    
    /**
     * Builds each dialog once per id until removeDialog is called. The debug and native dialogs
     * take their text at build time, which is why their callers remove them before showing again.
     */
    @SuppressWarnings("static-access")
	@Override    
    protected Dialog onCreateDialog(int id) {
    	LayoutInflater factory;
    	View textEntryView;
        
    	switch (id) {
            case DIALOG_MSG_GPSSETTING:
            	return new AlertDialog.Builder(this)
                .setIcon(R.drawable.m6)
                .setTitle(R.string.app_name)
                .setMessage(R.string.alert_dialog_gpssetting)                
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	cmdOpenSetting();
                    	mUShowEditDialog = 0;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	mUShowEditDialog = 0;
                    	dialog.dismiss();
                    }
                })                .create();
        	
            // Shown when the storage folder is missing; OK ends the process.
            case DIALOG_MSG_EXITAPP:
            	return new AlertDialog.Builder(this)
                .setIcon(R.drawable.m6)
                .setTitle(R.string.app_name)
                .setMessage(R.string.alert_dialog_nosdcard)                
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();
                    	System.exit(0);
                    }
                })
                .create();
                
        	// Number and text input share one layout; OK sends the typed text to native code,
        	// while Cancel sends the fixed string "**1**" instead.
        	case DIALOG_IME_NUM:
			case DIALOG_IME_TEXT:        	
	       		factory = LayoutInflater.from(this);
	       		textEntryView = factory.inflate(R.layout.alert_dialog_ime_text, null);               
	       		mUserDialogText = 
	       			textEntryView.findViewById(R.id.username_edit);

	       		return new AlertDialog.Builder(this)
	            .setIcon(R.drawable.edit_icon)
	            .setTitle(R.string.alert_dialog_ime_text)
	            .setView(textEntryView)
	
	            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	PapagoJNI.cbEditInput(mUserDialogText.getText().toString());
	                	dialog.dismiss();
	                	mUShowEditDialog = 0;
	                }
	            })
	            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mUShowEditDialog = 0;
	                	PapagoJNI.cbEditInput("**1**");
	                	dialog.dismiss();
	                }
	            })
	            .create();
           		
            // OK passes the current nRetCode to native code, so a failed download reports its code
            // as well.
            case DIALOG_DL_DEBUGMSG:
            	return new AlertDialog.Builder(this)
                .setIcon(R.drawable.m6)
                .setTitle(R.string.app_name)
                .setMessage(mUStrResult)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		dialog.dismiss();
                		PapagoJNI.cbDownloadTMCFileHandler(nRetCode);
                	}
                })                
                .create();
            	
            // Shown when native init failed; OK ends the process.
            case DIALOG_DL_NOTSUPPORT:
            	return new AlertDialog.Builder(this)
                .setIcon(R.drawable.m6)
                .setTitle(R.string.app_name)
                .setMessage(getResources().getString(R.string.alert_dialog_nonsupportdev1) + PapagoJNI.width + "x" + PapagoJNI.height + getResources().getString(R.string.alert_dialog_nonsupportdev2))                
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();
                    	System.exit(0);
                    }
                })
                .create();
            // Title, message and button labels are read from PapagoJNI fields at build time, and
            // checkJob removes the dialog first so each request uses the current values. The
            // Cancel button exists only when a negative label is set.
            case DIALOG_MSG_FROM_NATIVE:
            	AlertDialog.Builder nativeDialogBuilder = new AlertDialog.Builder(this);   
            	nativeDialogBuilder.setIcon(R.drawable.m6);
            	nativeDialogBuilder.setTitle(PapagoJNI.mSysDialog_Title);
            	nativeDialogBuilder.setMessage(PapagoJNI.mSysDialog_Content);
            	nativeDialogBuilder.setPositiveButton(PapagoJNI.mSysDialog_PosBtnText, new DialogInterface.OnClickListener() {   
            		public void onClick(DialogInterface dialog, int which) {
            			PapagoJNI.cbSysDialogOK();
           	    	   	mUShowEditDialog = 0;
            			dialog.dismiss();
            		}   
            	});
            	if(PapagoJNI.mSysDialog_NegBtnText!=null){
            		nativeDialogBuilder.setNegativeButton(PapagoJNI.mSysDialog_NegBtnText, new DialogInterface.OnClickListener() {   
            		public void onClick(DialogInterface dialog, int which) {  
            			PapagoJNI.cbSysDialogCancel();
            			mUShowEditDialog = 0;
            			dialog.dismiss();
            		}   
            		});
            	}  
            	return nativeDialogBuilder.create();
        }
        
    	return null;
    }	
    
	/**
	 * Storage counts as present when the Navi folder exists; any exception counts as absent.
	 */
	public static boolean hasSDCard() {
		try {
			File MTK = new File(NAVI_FOLDER);
			return MTK.exists();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		return false;
	}
			
	/**
	 * Turns a pending request into UI: the inline editor style opens EditInputView, HIDE_IME needs
	 * nothing, and every other style rebuilds and shows its dialog. The flag is cleared in all
	 * cases, so each request is acted on at most once.
	 */
	@SuppressWarnings ("deprecation")
	public void checkJob() {
		
		if(mUShowEditDialog == 1){
	    	switch (mUEditStyle){
	    	case EDIT_IME_TEXT:
				Intent intent = new Intent();
				intent.setClass(this, EditInputView.class);
				startActivity(intent);
	    		break;
	    	case HIDE_IME:
	    		break;
	    	default:
	    		// built anew for each request: a kept dialog would show the last request's content
	    		removeDialog(mUEditStyle);
	    		showDialog(mUEditStyle);
	    		break;
	    	}
		}
		
		mUShowEditDialog = 0;				
    }
	
	/**
	 * Shows and focuses the inline field only for EDIT_IME_TEXT; any other style clears focus and
	 * hides it.
	 */
	public static void UpdateInputView() {
		switch (mUEditStyle) {
		case EDIT_IME_TEXT:
    		mUserText.setVisibility(View.VISIBLE);         			    			
    		mUserText.requestFocus();
			break;
		default:
    		mUserText.clearFocus();    		
    		mUserText.setVisibility(View.GONE);
			break;
		}
	}

	public static void SetEditDialogTitle(String strTitle) {
		mUStrEditTitle = strTitle;
	}
	
	/**
	 * Records a request for checkJob: style 1 is a text dialog, 2 a number dialog, 3 the inline
	 * field (configured and shown here), 5 hides the field and 6 a dialog built from native
	 * fields. Other styles still set the pending flag but keep the previous mUEditStyle, so
	 * checkJob repeats that kind. Example: style 4 after a text dialog shows the text dialog
	 * again.
	 */
	public static void ShowDialog(String strDefault, int nStrLen, int nStyle) {
    	mUShowEditDialog = 1;
    	
		switch(nStyle) {
		case 1:
			mUEditStyle = DIALOG_IME_TEXT;
			mUStrResult = strDefault;
			mUStrLen = nStrLen;
			break;
		case 2:
			mUEditStyle = DIALOG_IME_NUM;
			mUStrResult = strDefault;
			mUStrLen = nStrLen;
			break;			
		case 3:
			mUEditStyle = EDIT_IME_TEXT;
			mUStrResult = strDefault;
			mUStrLen = nStrLen;
			mUserText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(mUStrLen) }); 
			mUserText.setSingleLine();       		
			mUserText.setText(mUStrResult);									
	   		mUserText.setVisibility(View.VISIBLE);         			    			
			break;		
		case 5:
			mUEditStyle = HIDE_IME;
    		mUserText.setVisibility(View.GONE);
			break;		
		case 6:
			mUEditStyle = DIALOG_MSG_FROM_NATIVE;
			break;		
		}
	}
	
	/**
	 * Acts on the inline field at once instead of through checkJob. Style 0 selects HIDE_IME, so
	 * UpdateInputView hides the field. Style 1 applies the limit and single-line mode only when
	 * the field is not yet visible, then replaces the text and moves the cursor to the end. If the
	 * field was already visible, setText fires the text watcher and reports the default text to
	 * native code.
	 */
	public static void ShowInput(String strDefault, int nStrLen, int nStyle) {		
		switch(nStyle){
		case 0:
			mUEditStyle = HIDE_IME;
			mUserText.requestFocus();
			break;
		case 1:
			mUEditStyle = EDIT_IME_TEXT;
			mUStrResult = strDefault;
			mUStrLen = nStrLen;
        	if(mUserText.getVisibility() != View.VISIBLE){
    			mUserText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(mUStrLen) }); 
    			mUserText.setSingleLine();       			
        	}
    		mUserText.setText(mUStrResult);
    		mUserText.setSelection(mUserText.length());
			break;
		}
		
		UpdateInputView();
	}

	/**
	 * Passes only the first orientation value (azimuth), truncated to int, to native code; 123.7
	 * becomes 123.
	 */
	public void onSensorChanged(int sensor, float[] values) {
		synchronized(this){
			if(sensor == SensorManager.SENSOR_ORIENTATION){
				PapagoJNI.sensor_orientation_x = (int)(values[SensorManager.DATA_X]);
			}
		}
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}
	
	/**
	 * Needs parent_file set first. If the helper binary is missing from the private directory, it
	 * is copied from the card copy when that copy is valid. It is then made readable and
	 * executable for all with chmod 555. Finally it is started in the private directory, with that
	 * directory, the tunnel name and the card data path as arguments. Failures of chmod or start
	 * are ignored, so the app carries on without the helper.
	 */
	@SuppressWarnings("deprecation")
	public static void startTServer() {	
		String str_cmd;

		FileUtility host_ipc 	= new FileUtility( parent_file.getAbsolutePath() + File.separator + PAPAGO_IPC_T_SERVER);
		if(!host_ipc.is_valid)
		{
			FileUtility sd_ipc 		= new FileUtility( NAVI_FOLDER + PAPAGO_IPC_T_SERVER);
			if(sd_ipc.is_valid){						
	    		FileUtility.copy(host_ipc.fileName, sd_ipc.fileName);
			}
		}
		// Rereads after a possible copy so the check below sees the file as it is now.
		host_ipc.readInfo();
		if(host_ipc.is_valid )
		{
			str_cmd = "chmod 555 " + host_ipc.fileName;
		    try {
	            Process process = Runtime.getRuntime().exec(str_cmd);
	            process.waitFor();
	        } catch (Exception e) {
	        }
		    
		    ProcessBuilder pb = new ProcessBuilder(
					    		host_ipc.fileName,
					    		parent_file.getAbsolutePath(),
					    		PAPAGO_IPC_T_TUNNEL,
					    		NAVI_FOLDER + PAPAGO_IPC_T_DATA);
	
		    pb.directory(parent_file);
		    
			try {
				pb.start();
	        } catch (Exception e) {
	        }		    
		}		
	}    

	/**
	 * setIntent comes first, so the getIntent calls below read the new intent; the same
	 * destination rules as in onCreate apply.
	 */
	@Override  
	public void onNewIntent(Intent intent){ 

       setIntent(intent);
		 long NaviTo_Lon	= 0;
		 long NaviTo_Lat	= 0;
		 String NaviTo_Name = null;

		 Bundle bd = getIntent().getExtras();
		 if(bd != null){
			 if(bd.containsKey("name")){
				 NaviTo_Name = getIntent().getStringExtra("name");
				 getIntent().removeExtra("name");
			 }
			 if(bd.containsKey("lat")){
				 NaviTo_Lat = getIntent().getLongExtra("lat", 0);
				 getIntent().removeExtra("lat");
			 }
			 if(bd.containsKey("lon")){
				 NaviTo_Lon = getIntent().getLongExtra("lon", 0);
				 getIntent().removeExtra("lon");
			 }
			 
			 if(NaviTo_Name != null && NaviTo_Lat != 0 && NaviTo_Lon != 0)
				 PapagoJNI.commandxPaPaGO(0, NaviTo_Name, (int)NaviTo_Lon, (int)NaviTo_Lat);
			 
		 }
    }
	
	/**
	 * Opens the system location source settings screen.
	 */
	public void cmdOpenSetting() {        
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);			
	}

	/**
	 * Downloads one file by HTTP GET into the given folder and name, with the address taken from
	 * system property tmc.url or a built-in default. nRetCode changes after each step, so on
	 * failure it names the last step reached. Success sets 0 and tells native code directly.
	 * Example: a 404 reply sets -4, and the failure dialog shows its message with -4 appended.
	 */
	public void DownloadFile(String strStoreFilePath_Folder, String strStoreFilePath_Name) {
    	mStoreFilePath_Folder = strStoreFilePath_Folder;
    	mStoreFilePath_Name = strStoreFilePath_Name;

		Log.d("Papago", "Papago.Download...");
		nRetCode = -10;
		try {
			URL url = new URL(System.getProperty("tmc.url", "http://tmc.download.example/PRS_MTMC8A.bin"));
			nRetCode = -9;
	       	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			nRetCode = -8;
	       	connection.setDoInput(true);
			nRetCode = -7;
	       	connection.setDoOutput(false);
			nRetCode = -6;
	       	connection.setRequestMethod("GET");
			nRetCode = -5;
	       	
	       	if(HttpURLConnection.HTTP_OK == connection.getResponseCode()){
	    		InputStream in = connection.getInputStream();
				nRetCode = -3;
	    		File outFile = new File(mStoreFilePath_Folder, mStoreFilePath_Name);       		
				nRetCode = -2;
	    		OutputStream out = new FileOutputStream(outFile);
				nRetCode = -1;
			    // Copies in 1024-byte chunks until read returns no more data.
			    byte[] buffer = new byte[1024];
			    int len = -1;

				while ((len = in.read(buffer)) > 0) {
		    		out.write(buffer, 0, len);
				}
				in.close();
				out.close();
				nRetCode = 0;
				PapagoJNI.cbDownloadTMCFileHandler(nRetCode);
			   
			} else {
				nRetCode = -4;
				throw new IOException("HTTP " + connection.getResponseCode());
			}
	   } catch (MalformedURLException e) {
    		mUEditStyle = DIALOG_DL_DEBUGMSG;                    		
       		mUStrResult = getResources().getString(R.string.alert_dialog_tmcdlfailed) + nRetCode;
       		mUStrLen = 32;    			
       		removeDialog(mUEditStyle);
       		showDialog(mUEditStyle);           	
	   } catch (IOException e) {
    		mUEditStyle = DIALOG_DL_DEBUGMSG;                    		
       		mUStrResult = getResources().getString(R.string.alert_dialog_tmcdlfailed) + nRetCode;
       		mUStrLen = 32;    			
       		removeDialog(mUEditStyle);
       		showDialog(mUEditStyle);           	
	   }
    }
	
	/**
	 * Only logs the call.
	 */
	public void StopDownloading() {
		Log.d("Papago", "Papago.StopDownloading...");
	}	
}
