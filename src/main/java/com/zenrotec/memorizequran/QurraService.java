/*
 * Plays a list of recitation audio files from external storage in order and loops back to the
 * start, using two MediaPlayers in turn so the next file is always prepared before the current one
 * ends. Commands arrive as CONTROL_STATE broadcasts whose "state" extra is read, pause, continue
 * or stop, or as direct calls through the binder. Progress goes out as PLAY_STATE broadcasts
 * carrying a state and a file name. File paths are built from the DefaultLocation and QiraatPath
 * preferences, which GetDirs reloads on create and on every start command. An outgoing call stops
 * playback.
 */
package com.zenrotec.memorizequran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class QurraService extends Service {
	/**
	 * File names relative to the recitation folder, in playing order; each "read" command replaces
	 * the whole list.
	 */
	private String[] ayats; 	
	private final String PLAY_STATE = "PlayState";
	private final String CONTROL_STATE = "ControlState";
	private static final String DEBUG_TAG = "QurraService";
	/**
	 * Index into ayats of the file now playing; it wraps to 0 after the last entry, and only
	 * StopQiraat sets it back to 0, so it carries over between reads otherwise.
	 */
	private int currentAyat = 0;
	private String QiraatPath;
	private Helper helper;
	private String DefaultLocation;
	private final IBinder qurraBinder = new QurraBinder(); 
	private boolean IsJB = Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN;
	/**
	 * True only from API 23 through API 32.
	 */
	private boolean IsMarshmallow=Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU;
	private MediaPlayer mp;
	private MediaPlayer mp2;
	/**
	 * Whichever of mp and mp2 is playing now, so that pause and continue act on the right player.
	 */
	public MediaPlayer mpCurrent;
	OutgoingReceiver outgoingReceiver;
	public class QurraBinder extends Binder {    	
		/**
		 * Gives bound clients the service instance, so they can call the playback methods directly
		 * without broadcasts.
		 */
		QurraService getService()
        {
            return QurraService.this;
        }	    		
	}
	/**
	 * Sends "playing" with the current file name, or "stopped" with an empty name; setPackage
	 * limits delivery to this app.
	 */
	private void BroadcastInfo(String state, String file)
	{
		Intent broadcastIntent = new Intent(PLAY_STATE);		
		broadcastIntent.putExtra("state",state);		 
		broadcastIntent.putExtra("file",file);
		broadcastIntent.setPackage("com.zenrotec.memorizequran");
		sendBroadcast(broadcastIntent);		
	}
	// to get directories from settings	
    public void GetDirs(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		QiraatPath= sp.getString("QiraatPath", "/memorize_quran/qiraat/");
		Log.e("Qiraat path:",QiraatPath);		
		Log.e("ext ",Environment.getExternalStorageDirectory().getPath());
    	// Both values are later joined with File.separator, so a leading or trailing slash in
    	// either is harmless after the "//" collapse.
    	DefaultLocation=sp.getString("DefaultLocation", Environment.getExternalStorageDirectory().getPath());
		
    }
    BroadcastReceiver QiraatStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           String tempState=intent.getStringExtra("state");
           // A state other than the four handled ones is ignored.
           if(tempState.equalsIgnoreCase("read"))
            {
        	   ayats = intent.getStringArrayExtra("Ayats");  
        	   StartRecitations(ayats);
            }
            else if(tempState.equalsIgnoreCase("pause"))
        	   PauseQiraat();
            else if (tempState.equalsIgnoreCase("continue"))
        	   ContinueQiraat();
           else if(tempState.equalsIgnoreCase("stop"))
        	   StopQiraat();
        }
    };	
    @Override   	
    public void onCreate()
    {
    	super.onCreate();
    	Log.d(DEBUG_TAG, "In onCreate.");
    	helper=new Helper();
    	GetDirs();
    	// From API 26 the service goes into the foreground as soon as it is created, with
    	// notification id 1.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
    	{
    		Notification foregroundNotification = createForegroundNotification();
    		startForeground(1, foregroundNotification);
    	}
    	outgoingReceiver = new OutgoingReceiver();
    	IntentFilter callFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");
    	registerReceiver(outgoingReceiver, callFilter);
        if (QiraatStatusReceiver!=null) {
            IntentFilter intentFilter = new IntentFilter(CONTROL_STATE);
              // From API 33 a runtime receiver must declare its export state;
              // RECEIVER_NOT_EXPORTED keeps control broadcasts within this app. Below 33 a
              // signature permission that only this app holds does the same.
              if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
            	  registerReceiver(QiraatStatusReceiver, intentFilter,RECEIVER_NOT_EXPORTED);
              else
            	registerReceiver(QiraatStatusReceiver, intentFilter, getPackageName()+".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}
    }
    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "qurra_service_channel";
            String channelName = "Qurra Service";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "qurra_service_channel")
                .setContentTitle("Qurra Service Running")
                .setContentText("Listening to Quranic recitations")
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true);

        return builder.build();
    }
    @Override
    public void onDestroy() {
        // Playback is stopped and the players are released before the receivers are unregistered.
        StopQiraat();
    	unregisterReceiver(outgoingReceiver);
    	unregisterReceiver(QiraatStatusReceiver);
    	super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(DEBUG_TAG, "In onStartCommand.");    	
    	GetDirs();
    	super.onStart(intent, startId);	    	
    	return START_STICKY_COMPATIBILITY;
    }
	public void StartRecitations(String[] tempAyats)
	{
		try
		{			
			if(IsMarshmallow)
				ContextCompat.checkSelfPermission (this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
			// The missing-file check applies only when starting from index 0: if the first file is
			// absent, playback starts at index 1, so with three entries it plays index 1 and
			// prepares index 2; with a single entry, index 1 is out of range and the outer catch
			// logs it.
			if(currentAyat==0)
			{
					String TempPath=String.format("%s%s%s%s%s",
							 DefaultLocation,						 												
							 File.separator,
							 QiraatPath,
							 File.separator,	
							 tempAyats[currentAyat])
							.replace("//","/");
					// skip the first entry when its file is missing
					if(!(new File(TempPath)).exists())
					{
						currentAyat = 1;											
					}		
			}			
			this.ayats=tempAyats;
			// Example: DefaultLocation "/sdcard" and QiraatPath "/memorize_quran/qiraat/" give
			// "/sdcard//memorize_quran/qiraat//name", which the replace turns into
			// "/sdcard/memorize_quran/qiraat/name".
			String fullAddress=String.format("%s%s%s%s%s",
							 DefaultLocation,						 												
							 File.separator,
							 QiraatPath,
							 File.separator,	
							 this.ayats[currentAyat]	
					)
					.replace("//","/");
            File file=new File(fullAddress);
            try{ file.setReadable(true, false); }catch (Exception ex){}
            // A read while an earlier one is loaded or playing replaces its players.
            if(mp!=null) mp.release();
            if(mp2!=null) mp2.release();
            mp = new MediaPlayer();
	        mp2 = new MediaPlayer();
            // The next file is (currentAyat+1) mod length, so with three entries and currentAyat 2
            // it wraps to index 0; a single entry loads the same file into mp2.
            String nextFullAddress=String.format("%s%s%s%s%s",
                        DefaultLocation,
                        File.separator,
                        QiraatPath,
                        File.separator,
                        this.ayats.length>1? this.ayats[(currentAyat+1)%this.ayats.length]:this.ayats[currentAyat]
                )
                    .replace("//","/");
				        Log.e("FullAddress",fullAddress);
				        Log.e("FullAddress2",nextFullAddress);
                // The players are given file descriptors, and the streams are closed once
                // setDataSource has returned.
                FileInputStream inputStream=new FileInputStream(fullAddress);
			          FileInputStream inputStream2=new FileInputStream(nextFullAddress);
		        mp.setDataSource(inputStream.getFD());
		        mp2.setDataSource(inputStream2.getFD());			
		        inputStream.close();
		        inputStream2.close();
                mp.setOnCompletionListener(listener);
                mp2.setOnCompletionListener(listener);		
                // prepare blocks until loading is done, so both players are ready before playback
                // starts.
                mp.prepare(); 
		        mp2.prepare(); 
            	try {
                	// On API 16 and later, the system starts mp2 itself when mp finishes; a
                	// failure here is ignored, and playback still begins.
                	if (IsJB)
                    	mp.setNextMediaPlayer(mp2);				
            	}
            	catch (Exception e){
				      
            	}
            	mpCurrent=mp;
	    		mp.start();
				BroadcastInfo("playing",this.ayats[currentAyat]); 			
		}
		catch (Exception e)
		{
			Log.e("Servicem", e.toString());
			e.printStackTrace();
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
	   return qurraBinder;
	}
	// alternates the two players: start the prepared one, reload the finished one with the following ayat
	MediaPlayer.OnCompletionListener listener =new MediaPlayer.OnCompletionListener() {
	    // The parameter mp shadows the field, so the field is reached as QurraService.this.mp to
	    // tell which player finished.
	    public void onCompletion(MediaPlayer mp) {	        
	        // Example: with four entries, finishing index 3 moves currentAyat to 0.
	        currentAyat=(currentAyat+1)%ayats.length;	        
	        try{
	            MediaPlayer toReset,toPlay;
	            if(mp==QurraService.this.mp)
	            {
	            	toPlay=mp2;
	            	toReset=mp;
	            }
	            else
	            {
		            toPlay=QurraService.this.mp;
		            toReset=mp2;
	            	
	            }
	            // The other player, which is already prepared, is started, and the finished one is
	            // reset so it can be reloaded.
	            mpCurrent=toPlay;
	            mpCurrent.start();
	            toReset.reset();
		            	// fileNumber is one past the new current index, so the reset player is
		            	// loaded with the ayat after the one now playing; with four entries and
		            	// currentAyat now 2, it loads index 3.
		            	int fileNumber=(currentAyat+1)%ayats.length;
		        		// Unlike StartRecitations, this path is not passed through the "//"
		        		// collapse; it is given to setDataSource as a Uri with no scheme.
		        		Uri myUri = Uri.parse(
		        				String.format("%s%s%s%s%s",
		        				DefaultLocation,
		        				File.separator,
		        				QiraatPath,
		        				File.separator,
		        				ayats[fileNumber]
		        				)
		        				);
		        		
	                toReset.setDataSource(QurraService.this,myUri);
		    	        toReset.prepare();
                  	        // Chains the newly loaded player behind the playing one so the switch
                  	        // has no gap; a failure is ignored.
                  	        if (IsJB){
                    	          try{
	                                        mpCurrent.setNextMediaPlayer(toReset);				
                  	          }catch (Exception e)
                                {
				      
                  	          }
				}
				BroadcastInfo("playing",QurraService.this.ayats[currentAyat]); 
	        }  		    		        
			catch (Exception e)
			{
				Log.e("onCompletion",e.toString());
	        	e.printStackTrace();
			}
   		        	

	    }
	};
	/**
	 * Acts only on mpCurrent, which is null until the first read succeeds; errors from an invalid
	 * player state are swallowed.
	 */
	public void PauseQiraat(){
    	try {		
    		if(mpCurrent!=null){
    			mpCurrent.pause();    		 
    		}       	
    	}catch (IllegalArgumentException e){
 
    	}catch (IllegalStateException e){
    	         
    	}catch (Exception e){
    	
    	}            
	}

	/**
	 * start on a paused player resumes it from the paused position.
	 */
	public void ContinueQiraat(){
    	try {		
    		if(mpCurrent!=null){
    			mpCurrent.start(); 
    		}        	
    	}catch (IllegalArgumentException e){
 
    	}catch (IllegalStateException e){
    	         
    	}catch (Exception e){
    	
    	}            
	}
	/**
	 * Releases both players and nulls them, then resets currentAyat to 0, so the next read starts
	 * at the head of the list and repeats the missing-first-file check.
	 */
	public void StopQiraat(){
    	try {		
    		if(mp!=null){
    			mp.stop(); 
    			mp.release();
    			mp=null;
    		}        	
        	if(mp2!=null){
	        	mp2.stop();
	        	mp2.release();
	        	mp2=null;
        	}
        		
			currentAyat = 0; 
			BroadcastInfo("stopped",""); 

    	}catch (IllegalArgumentException e){
 
    	}catch (IllegalStateException e){
    	         
    	}catch (Exception e){
    	
    	}            
	}

	/**
	 * Stops and releases both players, then reports "stopped"; currentAyat keeps its value.
	 */
	public class OutgoingReceiver extends BroadcastReceiver {
	/**
	 * Registered in onCreate for NEW_OUTGOING_CALL; it does nothing when no player is loaded, and
	 * in that case sends no "stopped" broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Stop playback when an outgoing call is received
	    if (mp == null)
	        return;
	    mp.stop();
	    mp.release();
	    mp = null;
	    if (mp2 != null) {
	        mp2.release();
	        mp2 = null;
	    }
	    BroadcastInfo("stopped","");
	}
}
}
