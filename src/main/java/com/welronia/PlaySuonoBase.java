/*
 * Controls the app's looping background music, held in one static MediaPlayer so every screen
 * shares it. playSuonoThread creates the player on a background thread and starts it silent. The
 * seek-complete callback then sets giaAvviato and starts a two-second fade-in. Screens later call
 * alzaVolume to restart with a fade-in or abbassaVolume to fade out and pause. They use
 * staSuonando and isGiaAvviato to choose between these, and interrompi to release everything.
 */
package com.welronia;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

public class PlaySuonoBase {
	private static Thread 	 playSuono;
	private static MediaPlayer myMp_thread;
	private static int posizione;
	private static boolean  giaAvviato;
	private static float   volumeMax = 1.0f, volumeMin = 0.0f;
	private static CountDownTimer  fade_in_timer, fade_out_timer;
	private static int 		fade_in = 2000, fade_out = 100;
	private static int		tick    = 50;
	private static int		contatore_in, contatore_out;

	public static void playSuonoThread(final Context context){
		System.out.println("XXXXXX PLAYYYYYYYYYY - getSuonoTasti:" + SharedPreferencesManager.getSuonoTasti(context));
      playSuono = new Thread(new Runnable() {
        public void run() { 
        	int soundId = Utility.getSoundId(context, "bensound_buddy");
					myMp_thread = MediaPlayer.create(context, soundId);
					myMp_thread.setLooping(true);
					myMp_thread.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						public void onSeekComplete(MediaPlayer mp) {			        	
					  	System.out.println("XXXXX Seeeeekeeeeeed");
					  	giaAvviato = true;
					  	fadeIn();
						}
					});
					// posizione is never written here, so each new player starts from 0. The
					// volume starts at 0, so the fade-in begins from silence.
					myMp_thread.seekTo(posizione); 
					myMp_thread.setVolume(volumeMin, volumeMin);
					myMp_thread.start(); 	
        }
      }, "playSuonoBase");
      playSuono.start();               
	}
	
	private static void fadeIn(){
		System.out.println("XXXXX FADE-IN");
		contatore_in = 0;
		fade_in_timer = new CountDownTimer(fade_in, tick){ 
			// 2000/50 = 40 steps of 0.025 each, so ten ticks give 0.25. Since updateVolume ignores
			// a paused player, the fade only takes effect while playing.
			float rapporto = fade_in/tick;
      public void onTick(long millisUntilFinished) {
        contatore_in++;
        float valore = volumeMin + (1/rapporto*contatore_in);
				updateVolume(valore, valore);
      }
      public void onFinish() {
      	updateVolume(volumeMax, volumeMax);
      }
		}.start();
	}
	
	private static void fadeOut(){
		System.out.println("XXXXX FADE-OUT");
		contatore_out = 0;
		fade_out_timer = new CountDownTimer(fade_out, tick){ 
			// 100/50 = 2 steps of 0.5. onFinish drops the volume to 0 and pauses, checking for
			// null in case the player has been released.
			float rapporto = fade_out/tick;
      public void onTick(long millisUntilFinished) {
        contatore_out++;
        float valore = volumeMax - (1/rapporto*contatore_out);
				updateVolume(valore, valore);
      }
      public void onFinish() {
      	updateVolume(volumeMin, volumeMin);
      	if(myMp_thread != null)
      		myMp_thread.pause(); 
      }
		}.start();
	}
	
	public static boolean isGiaAvviato(){
		return giaAvviato;
	}
	
	/**
	 * Waits for a player still being created, then releases it and cancels both fades. Afterwards
	 * volume calls do nothing until playSuonoThread runs again.
	 */
	public static void interrompi(){
		giaAvviato = false;
		if(playSuono != null){
			try{ playSuono.join(); }catch (InterruptedException e){ }
			if(myMp_thread != null){
				if(myMp_thread.isPlaying())
					myMp_thread.stop();    
				myMp_thread.release();
				myMp_thread = null;
				if(fade_in_timer != null) fade_in_timer.cancel();
				if(fade_out_timer != null) fade_out_timer.cancel();
			}
	  	playSuono.interrupt();
		}
		playSuono = null;
	}
	
	public static void updateVolume(float left, float right){
		// Volume changes are ignored unless the player is playing, which is why alzaVolume calls
		// start before fadeIn.
		if(myMp_thread != null && myMp_thread.isPlaying())
			myMp_thread.setVolume(left, right);
	}

	/**
	 * Returns false before the background thread has assigned a player, after interrompi, and
	 * while the player is paused.
	 */
	public static boolean staSuonando(){
		if(myMp_thread == null)
  		return false;
  	return myMp_thread.isPlaying();
	}

	public static void alzaVolume(){
		System.out.println("XXXXXX alza volume");
		try{
			if(myMp_thread != null){
				myMp_thread.start(); 
				fadeIn();
			}
		}catch (IllegalStateException e){			
		}
	}
	
	public static void abbassaVolume(){
		System.out.println("XXXXXX abbassa volume");
		try{
			if(myMp_thread != null){
				fadeOut();
			}
		}catch (IllegalStateException e){			
		}
	}
}
