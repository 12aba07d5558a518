/*
 * Plays the applause sound, without looping, through one static MediaPlayer shared by the whole
 * app. playSuonoThreadApplauso builds the player on a background thread at volume zero. Once its
 * seek completes, the player is marked as started and faded in by a CountDownTimer. alzaVolume
 * restarts that same player with a fade-in, abbassaVolume fades it out and pauses it, and
 * interrompi tears it down.
 */
package com.welronia;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

public class PlaySuonoApplauso {
	private static Thread 	 playSuono;
	private static MediaPlayer myMp_thread;
	private static int posizione;
	private static boolean  giaAvviato;
	private static float   volumeMax = 1.0f, volumeMin = 0.0f;
	private static CountDownTimer  fade_in_timer, fade_out_timer;
	private static int 		fade_in = 1000, fade_out = 100;
	private static int		tick    = 50;
	private static int		contatore_in, contatore_out;

	public static void playSuonoThreadApplauso(final Context context){
		playSuono = new Thread(new Runnable() {
			public void run() { 
				int soundId = Utility.getSoundId(context, "applauso_lungo");

				myMp_thread = MediaPlayer.create(context, soundId);
				myMp_thread.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					public void onSeekComplete(MediaPlayer mp) {
						giaAvviato = true;
						fadeIn();
					}
				});
				// posizione is never written in this class, so playback always seeks to its
				// default of 0. The seek-complete callback, not start, is what triggers the
				// fade-in.
				myMp_thread.seekTo(posizione); 
				myMp_thread.setVolume(volumeMin, volumeMin);
				myMp_thread.start(); 	
			}
		}, "playSuonoApplauso");
		playSuono.start();
	}
	
	private static void fadeIn(){
		contatore_in = 0;
		fade_in_timer = new CountDownTimer(fade_in, tick){ 
			// Integer division gives 1000/50 = 20 steps, so each tick raises the volume by 1/20 =
			// 0.05, giving 0.5 after ten ticks. onFinish then sets it to 1.0 whatever count was
			// reached.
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
		contatore_out = 0;
		fade_out_timer = new CountDownTimer(fade_out, tick){ 
			// 100/50 = 2 gives steps of 0.5 down from 1.0. onFinish sets the volume to 0 and
			// pauses, which keeps the position for a later alzaVolume.
			float rapporto = fade_out/tick;
      public void onTick(long millisUntilFinished) {
        contatore_out++;
        float valore = volumeMax - (1/rapporto*contatore_out);
				updateVolume(valore, valore);
      }
      public void onFinish() {
      	updateVolume(volumeMin, volumeMin);
				myMp_thread.pause(); 
      }
		}.start();
	}
	
	public static boolean isGiaAvviato(){
		return giaAvviato;
	}
	
	/**
	 * Waits for a player still being created, then releases it and cancels both fades. Afterwards
	 * alzaVolume and abbassaVolume do nothing until a new play call.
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
	
	/**
	 * Unlike PlaySuonoBase, the volume is set even while the player is paused.
	 */
	public static void updateVolume(float left, float right){
		if(myMp_thread != null)
			myMp_thread.setVolume(left, right);
	}
	
	public static void alzaVolume(){
		try{
			if(myMp_thread != null){
				// If start throws IllegalStateException, the fade-in is skipped and the exception
				// is swallowed.
				myMp_thread.start(); 
				fadeIn();
			}
		}catch (IllegalStateException e){			
		}
	}
	
	public static void abbassaVolume(){
		try{
			if(myMp_thread != null){
				fadeOut();
			}
		}catch (IllegalStateException e){			
		}
	}
}
