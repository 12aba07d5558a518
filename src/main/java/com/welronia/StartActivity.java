/*
 * Drives the launch screen: on create it applies stored or first-run settings, starts two
 * endlessly drifting balloon animations and slides in the logo, and only when that slide-in ends
 * does it show the Home and Info buttons and give them click listeners. The sound icon toggles the
 * key-sound preference through a scale animation whose listener plays a short sound, flips the
 * stored value, redraws the icon and either resumes background sound or calls
 * PlaySuonoBase.abbassaVolume. The lifecycle methods keep the StatoActivities flag for this screen
 * current and use fermaSuono to decide whether a pause calls abbassaVolume.
 */
package com.welronia;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Locale;

public class StartActivity extends Activity {

	/**
	 * The activity itself, passed to the preference manager, sound lookup and MediaPlayer.create.
	 */
	private Context context = this;
	private Animation slide_in_top_delay_logo;
	private Animation up_and_down_mongolfiera;
	private Animation up_and_down_mongolfiera_2;
	private Animation anim_shake_icon_sound;
	private ImageView icon_suono;
	/**
	 * True by default and reset in onResume; vaiAHome and vaiAInfo set it false, so onPause skips
	 * abbassaVolume when the user leaves through those buttons, while any other pause still calls
	 * it.
	 */
	private boolean fermaSuono = true;
	/**
	 * Cached key-sound preference; settaIcone fills it in onCreate before any click can reach
	 * playSuonoThread, which unboxes it.
	 */
	private Boolean suonoAttivo;
	/**
	 * Most recent playback thread; interrompiPendingThreads interrupts it before a new one starts
	 * and in onPause and onStop.
	 */
	private Thread playSuono;
	private Animation button_shake;

	private Button vai_a_home;
	private Button vai_a_info;
	private ImageView mongolfiera;
	private ImageView mongolfiera_2;
	
	private AnimatorSet set;
	
	private ObjectAnimator animation_X;
	private ObjectAnimator animation_Y;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so that, on later launches, the stored language is applied to
		// the resources before the layout is inflated.
		initApp4Kids();
		setContentView(R.layout.start_activity);

		ImageView logo = (ImageView) findViewById(R.id.logo_app4kids);

		mongolfiera = (ImageView) findViewById(R.id.mongolfiera);
		mongolfiera_2 = (ImageView) findViewById(R.id.mongolfiera_2);
		mongolfiera.setVisibility(View.VISIBLE);
		mongolfiera_2.setVisibility(View.VISIBLE);

		icon_suono = (ImageView) findViewById(R.id.icon_suono);

		// Balloon path as fractions of the parent: X from 25% to 20% of its width, Y from 40% to
		// 10% of its height, over 5000 ms after a 500 ms delay; INFINITE with REVERSE makes it
		// glide up, then back down, forever.
		up_and_down_mongolfiera = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, .25f,
				Animation.RELATIVE_TO_PARENT, .2f,
				Animation.RELATIVE_TO_PARENT, .4f,
				Animation.RELATIVE_TO_PARENT, .1f);
		up_and_down_mongolfiera.setDuration(5000);
		up_and_down_mongolfiera.setStartOffset(500);
		up_and_down_mongolfiera.setRepeatCount(Animation.INFINITE);
		up_and_down_mongolfiera.setRepeatMode(Animation.REVERSE);
		up_and_down_mongolfiera.setInterpolator(new LinearInterpolator());
		
		// Different path, 6000 ms duration and 1000 ms delay, so the two balloons do not move in
		// step.
		up_and_down_mongolfiera_2 = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, .35f,
				Animation.RELATIVE_TO_PARENT, .42f,
				Animation.RELATIVE_TO_PARENT, .45f,
				Animation.RELATIVE_TO_PARENT, .13f);
		up_and_down_mongolfiera_2.setDuration(6000);
		up_and_down_mongolfiera_2.setStartOffset(1000);
		up_and_down_mongolfiera_2.setRepeatCount(Animation.INFINITE);
		up_and_down_mongolfiera_2.setRepeatMode(Animation.REVERSE);
		up_and_down_mongolfiera_2.setInterpolator(new LinearInterpolator());

		 mongolfiera.setAnimation(up_and_down_mongolfiera);
		 mongolfiera_2.setAnimation(up_and_down_mongolfiera_2);

		slide_in_top_delay_logo = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_in_top_slow_delay);
		anim_shake_icon_sound = AnimationUtils.loadAnimation( 
				getApplicationContext(), R.anim.scale_in_out);

		//settaIcona
		settaIcone();

		logo.startAnimation(slide_in_top_delay_logo);

		vai_a_home = (Button) findViewById(R.id.vai_a_home);
		vai_a_info = (Button) findViewById(R.id.vai_a_info);

		// The buttons are made visible and given their click listeners only in onAnimationEnd, so
		// navigation through this code is possible only after the logo has finished sliding in.
		slide_in_top_delay_logo
				.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {

						vai_a_home.setVisibility(Button.VISIBLE);
						vai_a_home.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								vaiAHome();
							}
						});

						vai_a_info.setVisibility(Button.VISIBLE);
						vai_a_info.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								vaiAInfo();
							}
						});
					}
				});

		// Animazione per attrarre alla pressione
		button_shake = new ScaleAnimation(0.97f, 1.0f, 0.97f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		// Scales the Home button between 97% and 100% around its centre every 500 ms, reversing
		// forever; only vai_a_home receives it.
		button_shake.setFillAfter(true);
		button_shake.setStartOffset(200);
		button_shake.setDuration(500);
		button_shake.setRepeatCount(Animation.INFINITE);
		button_shake.setRepeatMode(Animation.REVERSE);

		vai_a_home.startAnimation(button_shake);

		icon_suono.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cambiaSuono();
			}
		});

		//FREE PREMIUM
		ImageView free_premium = (ImageView) findViewById(R.id.free_premium);
		// The label is set and shown only in the free build; otherwise its visibility is whatever
		// the layout gives it.
		if (Constants.isFree()) {
			free_premium.setImageResource(R.drawable.free_label);
			free_premium.setVisibility(ImageView.VISIBLE);
		}
	}

	/**
	 * Rereads the preference on every call, so both the icon and suonoAttivo follow changes stored
	 * by other screens.
	 */
	private void settaIcone() {
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
		if (suonoAttivo) {
			icon_suono.setImageResource(R.drawable.sound_on);
		} else {
			icon_suono.setImageResource(R.drawable.sound_off);
		}
	}

	/**
	 * Because the bubble plays in onAnimationStart, before the value flips in onAnimationEnd, it
	 * is heard when turning sound off but not when turning it on. Each click installs a fresh
	 * listener on the shared animation.
	 */
	private void cambiaSuono() {
		icon_suono.startAnimation(anim_shake_icon_sound);
		anim_shake_icon_sound.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				//Suona ad ogni animazione del suono
				playSuonoThread("bubble");
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// Writing and then reading back keeps suonoAttivo equal to what is actually
				// stored.
				if (suonoAttivo) {
					SharedPreferencesManager.setSuonoTasti(context, false);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
				} else {
					SharedPreferencesManager.setSuonoTasti(context, true);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
				}
				settaIcone();
				gestisciPausaSuono();
			}
		});
	} 

	/**
	 * Does nothing while suonoAttivo is false. The key is resolved by Utility.getSoundId, which
	 * falls back to the silenzio resource for unknown names, and each player releases itself when
	 * playback completes.
	 */
	public void playSuonoThread(String key){
		if (suonoAttivo) {
			interrompiPendingThreads();
			playSuono = new Thread(new  Runnable() {
				  @Override
				  public void run() {
					    int resid =                                             //ID sound
					    	Utility.getSoundId(context,key);
					    MediaPlayer p = MediaPlayer.create(context,resid);
					    p.start();
					    p.setOnCompletionListener(new OnCompletionListener() {
					        @Override
					        public void onCompletion(MediaPlayer mp) {
					            mp.release();
					        }
					    });
					}
					},"playSuono");
			playSuono.start();
		}
	}

	/**
	 * Relies on suonoAttivo having just been refreshed by the toggle.
	 */
	private void gestisciPausaSuono() {
		if (suonoAttivo) {
			playOppureRiprendiSuonoBase(); 							//RIPRENDO SONORO
		} else {
			PlaySuonoBase.abbassaVolume();							//GESTIONE SUONOBASE
		}
	}

	
	/**
	 * Reads the preference directly rather than suonoAttivo; if already staSuonando nothing
	 * happens, otherwise isGiaAvviato chooses between alzaVolume and starting a new background
	 * thread.
	 */
	private void playOppureRiprendiSuonoBase() {					//GESTIONE SUONOBASE
		if (SharedPreferencesManager.getSuonoTasti(context)) {
			if (!PlaySuonoBase.staSuonando()) {
				if (PlaySuonoBase.isGiaAvviato()) PlaySuonoBase.alzaVolume();
				else PlaySuonoBase.playSuonoThread(context);
			}
		}
	}
   
	
	private void interrompiPendingThreads() {
		if (playSuono != null)
			playSuono.interrupt();
	}

	private void vaiAHome() {
		fermaSuono = false;
		Intent goToHome = new Intent(this, Home.class);
		startActivity(goToHome);
	}

	private void vaiAInfo() {
		fermaSuono = false;
		Intent goToInfo = new Intent(this, Info.class);
		startActivity(goToInfo);
	}

	/**
	 * First run stores defaults: key sound and vibration on, the device language, then the
	 * initialized mark. Later runs rewrite the stored language with its own value and pass it to
	 * settaLingua; the first-run branch does not call settaLingua.
	 */
	private void initApp4Kids() {
		if (!SharedPreferencesManager.getInizializzato( getApplicationContext())) {
			SharedPreferencesManager.setSuonoTasti( getApplicationContext(), true);
			SharedPreferencesManager.setVibrazioneTasti(getApplicationContext(), true);
			SharedPreferencesManager.setCurrentLanguage(getApplicationContext(), Locale.getDefault().getLanguage());
			SharedPreferencesManager.setInizializzato(getApplicationContext(), true);
		} else {
			SharedPreferencesManager.setCurrentLanguage(getApplicationContext(),SharedPreferencesManager.getCurrentLanguage(this));
			Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(this));
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart(); 
	}

	@Override
	public void onBackPressed() {
		System.out.println("XXXXXXX:onBackPressed START ACTIVITY");
		PlaySuonoBase.abbassaVolume();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		// Marks this screen as foreground before resuming sound, and resets fermaSuono so the next
		// pause calls abbassaVolume unless a navigation button clears it first.
		StatoActivities.setStartIsInForeground(true);
		playOppureRiprendiSuonoBase(); //GESTIONE SUONOBASE
		settaIcone();
		fermaSuono = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Clears the flag before the fermaSuono check, so StatoActivities reflects the pause even
		// when the volume is left alone.
		StatoActivities.setStartIsInForeground(false);
		if (fermaSuono)	PlaySuonoBase.abbassaVolume(); //GESTIONE SUONOBASE
		interrompiPendingThreads();
		super.onPause();
	}

	@Override
	protected void onStop() {
		interrompiPendingThreads();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		
		// Asks PlaySuonoBase to interrompi its playback whenever this screen is destroyed.
		PlaySuonoBase.interrompi();
		
		super.onDestroy();
	}

}
