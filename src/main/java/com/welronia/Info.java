/*
 * Activity for the info screen: it shows the app version and then, depending on Constants.isFree,
 * either an upgrade button with pulsing animations or a pulsing premium logo. It shares the
 * looping background music through PlaySuonoBase's static state: onResume starts it or fades it
 * back in, and onPause fades it out. onBackPressed sets a flag so that leaving by Back keeps the
 * music playing. It also reports its foreground state to StatoActivities.
 */
package com.welronia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Info extends Activity {
	private Context context = this;
	private Animation shaker, shaker_crescita;	
	private Boolean suonoAttivo;
	private boolean fermaSuono = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
		
		TextView Versione = (TextView)findViewById(R.id.info_versione_valore);
		Versione.setText(Utility.getVersioneApp(context));
		Versione.setVisibility(View.VISIBLE);
		
		
		if(Constants.isFree()){	
			// Mostro le righe del footer
			findViewById(R.id.footer_line0).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_line1).setVisibility(View.VISIBLE);
			findViewById(R.id.footer_line2).setVisibility(View.VISIBLE);
			
			Button Aggiorna = (Button)findViewById(R.id.aggiorna);
			Aggiorna.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
			    		startActivity(new Intent(
			      		Intent.ACTION_VIEW,
			      		Uri.parse("market://details?id="
			      				+ getResources().getString(R.string.package_welronia_premium))
			      		));
			    		}catch (ActivityNotFoundException e) {
			    			startActivity(new Intent( 
			      		Intent.ACTION_VIEW,
			      		Uri.parse(getResources().getString(R.string.link_welronia_premium))
			      		));
			    		}		
				}
			});
										
			//Zoom out/in crescita
			ImageView Crescita = (ImageView)findViewById(R.id.crescita);
			// Scales from 70% width and 80% height up to full size around the view's left-bottom
			// corner (pivot 0 and 1, relative to itself), reversing every 1300 ms forever.
			shaker_crescita = new ScaleAnimation( 0.7f, 1.0f, 0.8f, 1.f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1);
			shaker_crescita.setFillAfter(true);
			shaker_crescita.setStartOffset(0);
			shaker_crescita.setDuration(1300);
			shaker_crescita.setRepeatCount(Animation.INFINITE);
			shaker_crescita.setRepeatMode(Animation.REVERSE);
			Crescita.startAnimation(shaker_crescita);					

			//Shake orizzontale (zoom out/in) Aggiorna
			shaker = new ScaleAnimation( 0.97f, 1.0f, 0.97f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// A centre pivot and a 0.97 starting scale make a 3% pulse every 500 ms, with a 200 ms
			// start offset.
			shaker.setFillAfter(true);
			shaker.setStartOffset(200);
			shaker.setDuration(500);
			shaker.setRepeatCount(Animation.INFINITE);
			shaker.setRepeatMode(Animation.REVERSE);
			Aggiorna.startAnimation(shaker); 
		} else {
			ImageView premium = (ImageView)findViewById(R.id.logo_app4kids_premium);
			premium.setImageResource(R.drawable.logo_app4kids_premium);
			premium.setVisibility(View.VISIBLE);
			// setPadding takes pixels, so the logo is pushed down 100 pixels whatever the screen
			// density.
			premium.setPadding(0, 100, 0, 0);
			
			findViewById(R.id.footer_gruppo_1).setVisibility(View.GONE);
			
			shaker = new ScaleAnimation( 0.95f, 1.0f, 0.95f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			shaker.setFillAfter(true);
			shaker.setStartOffset(0);
			shaker.setDuration(500);
			shaker.setRepeatCount(Animation.INFINITE);
			shaker.setRepeatMode(Animation.REVERSE);
			premium.startAnimation(shaker);				
		}	
	}

  /**
   * Acts only when getSuonoTasti is true and the music is not already playing. If a player was
   * already started, it is restarted with a fade-in; otherwise a new one is created on its own
   * thread.
   */
  private void playOppureRiprendiSuonoBase(){
  	if(SharedPreferencesManager.getSuonoTasti(context)){
  		if(!PlaySuonoBase.staSuonando()){
  			if(PlaySuonoBase.isGiaAvviato())
  				PlaySuonoBase.alzaVolume();
  			else 
  				PlaySuonoBase.playSuonoThread(context);
  		}
  	}
  }
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onBackPressed(){
		// Clearing fermaSuono before finishing stops onPause from fading the music out, so leaving
		// by Back keeps it playing.
		fermaSuono = false;
		finish();
		super.onBackPressed();
	}

	protected void onResume() {	
		StatoActivities.setInfoIsInForeground(true);
		playOppureRiprendiSuonoBase();
	 	super.onResume();
	}
	
	protected void onPause() {
  	StatoActivities.setInfoIsInForeground(false);
  	// Fades the shared music out unless the activity is leaving through Back.
  	if(fermaSuono)
  		PlaySuonoBase.abbassaVolume();
	 	super.onPause();
	}
	
	protected void onStop() {
	 	super.onStop();
	}
	
	protected void onDestroy() {
  	super.onDestroy();
	}
	
}
