/*
 * Runs a colour-matching quiz screen: each round shows a question picture and up to three answer
 * pictures from a level record, and the player taps the answer whose name matches the solution.
 * Control moves through callbacks: the intro animation ends in caricaLivelli, and a tap goes into
 * playSuonoThread, whose sound-completion chain updates the progress dots and starts a timer. That
 * timer either swaps in the next round through cambiaQuadro and cronometroCambioEntrata or, after
 * five correct answers, runs festeggiaFine and closes the screen. The flags indovinato and
 * animazioneInCorso are shared by the tap handlers and the sound callbacks, and they block taps
 * while a sound plays or after the round is solved. Muted play uses a silent clip so the same
 * chain still runs, and the lifecycle methods track foreground state for the applause and tear
 * down timers, popup and emitters.
 */
package com.welronia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;

public class Colori extends Activity {
	
	/**
	 * The activity itself, used as the context for preferences, system services, sound lookups and
	 * media players throughout.
	 */
	private Context context=this;
    private LayoutInflater inflater = null;    
    private View layout = null;
	private PopupWindow pw;
	/**
	 * Balloon emitters created by festeggiaFine, kept only so onDestroy can cancel them; null
	 * until the celebration starts.
	 */
	private ParticleSystem[] emettitori;
	/**
	 * Screen size in pixels, read once in inizializzaVariabile and used to size the exit popup.
	 */
	private int altezza, larghezza;
	/**
	 * ultimoLivelloGiocato and livelloCorrente both start at 0, below minimo, so the first
	 * getNextLivello call always draws; minimo and massimo are the bounds passed to
	 * Utility.getRandomInteger.
	 */
	private int ultimoLivelloGiocato, livelloCorrente, minimo, massimo;
    /**
     * indovinato is set by a correct tap and cleared only when the next round loads;
     * animazioneInCorso is true from an accepted tap until its sound chain finishes;
     * giocoCompletato changes exit and applause behaviour once the game is won.
     */
    private boolean indovinato, animazioneInCorso, giocoCompletato=false;
    /**
     * numeroLivelliSuperati counts correct answers and drives the progress dots; reaching
     * numeroLivelliDaSuperare ends the game.
     */
    private int numeroLivelliSuperati;
    private int numeroLivelliDaSuperare;
	
	//oggetti di tipo layout
	private GameLevel livelli;
    private RelativeLayout schermo;
	private ImageView domanda, opzione_1, opzione_2, opzione_3, livello_1, livello_2, livello_3, livello_4, livello_5, icon_lingua;
	private ImageView icon_suono, hand_sx, hand_dx;
	private TextView des_opz_1, des_opz_2, des_opz_3;
	private Button home;
	private LinearLayout ll_opzione_1, ll_opzione_2, ll_opzione_3, barra_livelli;
		
	//oggetti animazione
	private Animation domanda_iniziale, anim_shake, anim_shake_opz_1, anim_shake_opz_2, anim_shake_opz_3, slide_in_top_delay;
	private Animation slide_in_bottom_delay_1, slide_in_bottom_delay_2, slide_in_bottom_delay_3, slide_out_bottom, slide_out_top;
	private Animation fade_in, shake_error, anim_shake_icon_sound, shake_domanda;
	
	//oggetti di tipo countdown
	private CountDownTimer count_down_cambio_entrata, count_down_cambio_uscita, count_down_festeggia_fine, ritardo;
	
	//varibili audio
	private Boolean suonoAttivo;
	/**
	 * The sound threads are remembered so interrompiPendingThreads can reach the previous ones
	 * before a new sound starts.
	 */
	private Thread playSuonoIniziale, playSuono, playSuonoIndovinato, playSuonoSbagliato;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    // The locale is applied before setContentView, so the inflated layout resolves its strings
	    // in the saved language.
	    Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.colori);
	        
	    // Views and animations must be bound before domandaIniziale uses domanda and
	    // domanda_iniziale.
	    inizializzaVariabile();
	    
	    domandaIniziale();
		
	}
	

	// Animazione iniziale..........................................................................................

	private void domandaIniziale() {
		
		domanda.setVisibility(View.VISIBLE);
		domanda.setImageResource(R.drawable.xxx);
		domanda.startAnimation(domanda_iniziale);
		
		// The listener is set after startAnimation; this still works because the animation only
		// begins on the next drawn frame, so onAnimationStart is not missed.
		domanda_iniziale.setAnimationListener(new AnimationListener(){

			public void onAnimationEnd(Animation arg0) {

				// When the intro ends, its picture is cleared and hidden, the tap handlers and
				// icons are set, and the first round loads; the home button does nothing before
				// this point.
				domanda.setImageResource(0);
				domanda.setVisibility(View.GONE);
				
				settaListener();
				settaIcone();
				
				barra_livelli.startAnimation(fade_in);
				
				caricaLivelli(getNextLivello());

			}

			public void onAnimationRepeat(Animation arg0) {
				
			}

			public void onAnimationStart(Animation arg0) {

				// The spoken prompt starts 1000 ms after the intro begins; the 500 ms tick
				// interval has no effect because onTick is empty.
				avviaConRitardo(1000, 500);
				
			}});
		
	}
	

	// Audio iniziale..........................................................................................
	
	public void playSuonoIniziale() {

    	// When muted, nothing plays here at all, unlike the answer sounds, which play a silent
    	// clip.
    	if(suonoAttivo){

	    	interrompiPendingThreads();

	    	playSuonoIniziale = new Thread(new Runnable() {

	        	public void run() {
	                    	
		    		// MediaPlayer.create prepares the clip before returning; this thread has no
		    		// Looper, so the completion callback arrives on the main thread, where the
		    		// player is released.
		    		final MediaPlayer m = MediaPlayer.create(context, R.raw.di_che_colore);
			        m.start();
		    		
		    		m.setOnCompletionListener(new OnCompletionListener(){

		    			public void onCompletion(MediaPlayer mp) {
				   
				            m.release();

		    			}
		    		});
	                    	
	        	}
	    	}, "playSuonoIniziale");

	    	playSuonoIniziale.start();

	    }

	}
	

	// Avvia con un certo ritardo..........................................................................................

	private void avviaConRitardo(int tempoDaAttendere, int frequenzaControllo) {

		// Stored in ritardo so fermoCountdown can cancel the pending prompt when the screen is
		// destroyed.
		ritardo = new CountDownTimer(tempoDaAttendere, frequenzaControllo) {
			
			public void onFinish() {

				playSuonoIniziale();
			}

			public void onTick(long millisUntilFinished) {
				
			}
		}.start();
		
	}

	
	// Recupera la prossima domanda e fa si che non si ripeta...........................................
	
	private int getNextLivello(){

		// Redraws until the id differs from the last one played; since the method ends with both
		// fields equal, every later call draws at least once. Example: last round 12, draws 12
		// then 30, returns 30. Only back-to-back repeats are avoided, so an id can return two
		// rounds later.
		while (livelloCorrente == ultimoLivelloGiocato){
			
			livelloCorrente = Utility.getRandomInteger(minimo, massimo);

		}
		
		ultimoLivelloGiocato = livelloCorrente;
		
		return livelloCorrente;
		
	}
	

	// Inizializzazione delle variabili..........................................................................................

	private void inizializzaVariabile(){
		
		schermo = (RelativeLayout) findViewById(R.id.my_frame_colori);
		altezza = getResources().getDisplayMetrics().heightPixels;
		larghezza = getResources().getDisplayMetrics().widthPixels;

		// The free build passes the bounds 1 and 36 to the level draw, the full build 1 and 96.
		if(Constants.isFree()){
			minimo = 1;
			massimo = 36;
		}
		else{
			minimo = 1;
			massimo = 96;
		}
		
		indovinato = false;

		ultimoLivelloGiocato = 0;
		livelloCorrente = 0;
		
		animazioneInCorso = false;
		
		numeroLivelliSuperati = 0;
		// Five matches the five progress dots livello_1 to livello_5 that aggiornaProgressBar
		// fills.
		numeroLivelliDaSuperare = 5;
		
		icon_suono = (ImageView) findViewById(R.id.icon_suono);
		
		home = (Button) findViewById(R.id.home);
		
		barra_livelli = (LinearLayout) findViewById(R.id.barra_livelli);
		
		ll_opzione_1 = (LinearLayout) findViewById(R.id.ll_opzione_1);
		ll_opzione_2 = (LinearLayout) findViewById(R.id.ll_opzione_2);
		ll_opzione_3 = (LinearLayout) findViewById(R.id.ll_opzione_3);
		
		livello_1 = (ImageView) findViewById(R.id.livello_1);
		livello_2 = (ImageView) findViewById(R.id.livello_2);
		livello_3 = (ImageView) findViewById(R.id.livello_3);
		livello_4 = (ImageView) findViewById(R.id.livello_4);
		livello_5 = (ImageView) findViewById(R.id.livello_5);
		hand_sx = (ImageView) findViewById(R.id.hand_sx);
		hand_dx = (ImageView) findViewById(R.id.hand_dx);

		
		domanda = (ImageView) findViewById(R.id.domanda);
		
		opzione_1 = (ImageView) findViewById(R.id.opzione_1);
		opzione_2 = (ImageView) findViewById(R.id.opzione_2);
		opzione_3 = (ImageView) findViewById(R.id.opzione_3);
		
		des_opz_1 = (TextView) findViewById(R.id.opzione_1_desc);
		des_opz_2 = (TextView) findViewById(R.id.opzione_2_desc);
		des_opz_3 = (TextView) findViewById(R.id.opzione_3_desc);

		domanda_iniziale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_fade_in_scale_out_fade_out);
		anim_shake = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		// Each option gets its own Animation instance from the same resource, so the three options
		// and the progress dots (anim_shake) never share one animation object.
		anim_shake_opz_1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		anim_shake_opz_2 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		anim_shake_opz_3 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		slide_in_top_delay = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top_delay);
		slide_out_top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);

		slide_in_bottom_delay_1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom_delay_1);
		slide_in_bottom_delay_2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom_delay_2);
		slide_in_bottom_delay_3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom_delay_3);
		slide_out_bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
		fade_in = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.abc_fade_in);
		shake_error = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_error);
		// The sound icon also has its own instance, because cambiaSuono attaches a listener to it.
		anim_shake_icon_sound = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		shake_domanda = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_domanda);
		
		icon_lingua = (ImageView) findViewById(R.id.icon_lingua);
		
	}

	
	
	// Setta i Listener ..........................................................................................

	private void settaListener(){
		
		icon_suono.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {

				cambiaSuono();
			}
			
		});
		
		// Home and the back key both lead to lanciaPopupUscita.
		home.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {

				lanciaPopupUscita();

			}});
		
	}
	

	// Cambia stato al suono...................................................................................................
    
	private void cambiaSuono(){

		// The toggle waits for the icon animation to end; the listener is replaced on each tap, so
		// only the latest one runs.
		icon_suono.startAnimation(anim_shake_icon_sound);
		
		anim_shake_icon_sound.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation arg0) {}

			@Override
			public void onAnimationEnd(Animation arg0) {

				//Se attivo lo disattivo e viceversa
	    		if(suonoAttivo){
	    			
	    			// The preference is written and then read back, so suonoAttivo mirrors what is
	    			// stored. After a win, muting only lowers the applause volume rather than
	    			// stopping it.
	    			SharedPreferencesManager.setSuonoTasti(context, false);
	    			suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
	    			
	    			if(giocoCompletato){
	    				PlaySuonoApplauso.abbassaVolume();
	    			}
	
	    		}
	    		else{
	    			
	    			SharedPreferencesManager.setSuonoTasti(context, true);
	    			suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
	    			
	    			// Unmuting resumes or starts the applause; playOppureRiprendiApplauso does
	    			// nothing unless the game is won and the screen is in front.
	    			playOppureRiprendiApplauso();
		    		
	    		}

	    		// Reloads suonoAttivo once more and swaps the icon to match.
	    		settaIcone();
	    		
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}});
		
	}
	

	// Setta le icone in base allo stato salvato nelle preferenze ..........................................................................................

	private void settaIcone(){

		//recupero il suono da SharedPreferencesManager
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
		
		if(suonoAttivo){
			icon_suono.setImageResource(R.drawable.sound_on);
		}
		else
		{
			icon_suono.setImageResource(R.drawable.sound_off);
		}
		
		
		String currentLanguage = SharedPreferencesManager.getCurrentLanguage(context);	
		
		// Case is ignored, so "EN" and "en" both match; any language other than en or it falls
		// back to the British flag.
		if(currentLanguage.toLowerCase().equals("en")){
			
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
			
		}
		else if(currentLanguage.toLowerCase().equals("it")){

			icon_lingua.setImageResource(R.drawable.bandierina_it);
			
		}
		else{
			
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
			
		}
		

	}

	
	
	// Recupera i dati del livello e li assegna alle variabili per il layout..........................................................................................

	private void caricaLivelli(int idPosizione){
		
		// Cleared first, so a failed lookup leaves null rather than the previous round's data.
		livelli = null;
		
		// A fresh GameCore is built for each round and asked for the colours board entry with the
		// drawn id.
		GameCore gameCore = new GameCore(this);
		
		try {

				livelli = gameCore.getInfoQuadro(Utility.QuadroColori, idPosizione);

		} catch (Exception e) {

			Log.e("COLORI", "caricaLivelli " + e.getMessage()); 

		}
	
		// Called even when the lookup failed; settaImmagini then meets the null inside its own try
		// and logs instead of showing a round.
		settaImmagini(livelli);

	}


	// Assegna le immagini ..........................................................................................

	private void settaImmagini(final GameLevel livelli){

		try{

			// All three slots are blanked first, so a slot missing from this level does not keep
			// the previous round's picture or caption.
			opzione_1.setImageResource(0);
			opzione_2.setImageResource(0);
			opzione_3.setImageResource(0);

			des_opz_1.setText("");
			des_opz_2.setText("");
			des_opz_3.setText("");

			//recupero la domanda in base al livello
			int idDomanda = Utility.getImmagineId(this, livelli.domanda);

			// An id of 0 means the name resolved to no drawable, and the question step is skipped.
			if(idDomanda > 0){

				//impostiamo l'immagine
				domanda.setImageResource(idDomanda);
				// After sliding in from the top, the question plays shake_domanda once; the
				// listener is replaced each round.
				domanda.startAnimation(slide_in_top_delay);
				domanda.setVisibility(View.VISIBLE);

				slide_in_top_delay.setAnimationListener(new AnimationListener(){

					public void onAnimationStart(Animation arg0) {}

					public void onAnimationEnd(Animation arg0) {

						domanda.startAnimation(shake_domanda);
						
					}

					public void onAnimationRepeat(Animation arg0) {}});

			}

			//recupero la risposta 1 in base al livello
			int id1 = Utility.getImmagineId(this, livelli.opz_1);

			//recupero la risposta 2 in base al livello
			int id2 = Utility.getImmagineId(this, livelli.opz_2);

			//recupero la risposta 3 in base al livello
			int id3 = Utility.getImmagineId(this, livelli.opz_3);

			if(id1 > 0){

				opzione_1.setImageResource(id1);
				opzione_1.setVisibility(View.VISIBLE);
				des_opz_1.setText(livelli.des_opz_1);

				// The tap target is the whole option container, not just its image. The handler
				// captures this round's livelli, and the listener set next round replaces it.
				ll_opzione_1.setOnClickListener(new OnClickListener(){

					public void onClick(View v) {

						System.out.println("###1### livelli.opz_1:"+livelli.opz_1+" - livelli.sol:"+livelli.sol);
						
						// Taps count only while no answer sound chain is running and the round is
						// not yet solved; a wrong answer leaves indovinato false, so the player
						// can try again once the feedback sound ends.
						if (animazioneInCorso == false && indovinato == false){

							Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
							// A 50 ms vibration confirms every accepted tap, right or wrong.
							vibrator.vibrate(50);

							// An answer is right when its name equals the level's solution string
							// exactly, case included.
							if (livelli.opz_1.equals(livelli.sol)){
								//indovinato
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1),true);
								opzione_1.startAnimation(anim_shake_opz_1);

								// A burst of star particles from the tapped option, each fading
								// over 1000 ms.
								ParticleSystem ps = new ParticleSystem(Colori.this, 50, R.drawable.stella, 1000);
								ps.setFadeOut(1000).setSpeedRange(0.1f, 0.3f).oneShot(opzione_1, 100);	
								// Locks further taps until cronometroCambioEntrata loads the next
								// round.
								indovinato = true;
								
							}
							else{
								//sbagliato
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1),false);
								opzione_1.startAnimation(shake_error);
								
							}
						}
					}});

			}

			if(id2 > 0){

				opzione_2.setImageResource(id2);
				opzione_2.setVisibility(View.VISIBLE);
				des_opz_2.setText(livelli.des_opz_2);

				ll_opzione_2.setOnClickListener(new OnClickListener(){

					public void onClick(View v) {

						System.out.println("###2### livelli.opz_2:"+livelli.opz_2+" - livelli.sol:"+livelli.sol);
						
						// Same gate and flow as the first slot, for the second option.
						if (animazioneInCorso == false && indovinato == false){

							Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(50);


							if (livelli.opz_2.equals(livelli.sol)){

								//indovinato
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2),true);
								opzione_2.startAnimation(anim_shake_opz_2);

								ParticleSystem ps = new ParticleSystem(Colori.this, 50, R.drawable.stella, 1000);
								ps.setFadeOut(1000).setSpeedRange(0.1f, 0.3f).oneShot(opzione_2, 100);	
								indovinato = true;
								
							}
							else{
								//sbagliato
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2),false);
								opzione_2.startAnimation(shake_error);

								
							}
						}
					}});

			}


			if(id3 > 0){

				opzione_3.setImageResource(id3);
				opzione_3.setVisibility(View.VISIBLE);
				des_opz_3.setText(livelli.des_opz_3);

				ll_opzione_3.setOnClickListener(new OnClickListener(){

					public void onClick(View v) {
						
						System.out.println("###3### livelli.opz_3:"+livelli.opz_3+" - livelli.sol:"+livelli.sol);
						
						// Same gate and flow as the first slot, for the third option.
						if (animazioneInCorso == false && indovinato == false){

							Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(50);


							if (livelli.opz_3.equals(livelli.sol)){

								//indovinato
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3),true);
								opzione_3.startAnimation(anim_shake_opz_3);

								ParticleSystem ps = new ParticleSystem(Colori.this, 50, R.drawable.stella, 1000);
								ps.setFadeOut(1000).setSpeedRange(0.1f, 0.3f).oneShot(opzione_3, 100);	
								indovinato = true;								
								
							}
							else{
								//sbagliato
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3),false);
								opzione_3.startAnimation(shake_error);

							}
						}
					}});

			}

			// The slide-ins start only after all three slots are filled, each with its own
			// animation resource.
			if(id1 > 0){
				
				ll_opzione_1.setVisibility(View.VISIBLE);
				ll_opzione_1.startAnimation(slide_in_bottom_delay_1);
				
			}

			if(id2 > 0){

				ll_opzione_2.setVisibility(View.VISIBLE);
				ll_opzione_2.startAnimation(slide_in_bottom_delay_2);
				
			}

			if(id3 > 0){
				
				ll_opzione_3.setVisibility(View.VISIBLE);
				ll_opzione_3.startAnimation(slide_in_bottom_delay_3);			
				
			}

		} 
		catch (Exception e) {

			// Any failure, including a null level, ends here: only the log is written, and the
			// round stays as far as it got.
			Log.e("COLORI", "settaImmagini " + e.getMessage()); 

        }

	}
	
	
	// Aggiornamento barra..........................................................................................
	
	private void aggiornaProgressBar(){
		
		// Rebuilds the dots from the count alone: count n turns dots 1 to n green and shakes dot
		// n, and from 2 on the bar background changes too. Example: count 3 gives dots 1 to 3
		// green, dot 3 shaking and background barra_grigia_verde_2. A count of 0 or above 5
		// changes nothing.
		if(numeroLivelliSuperati == 1){
			
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_1.startAnimation(anim_shake);
			
		}
		
		if(numeroLivelliSuperati == 2){

			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_2.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_1);
			
		}
		
		if(numeroLivelliSuperati == 3){

			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_3.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_2);
			
		}

		if(numeroLivelliSuperati == 4){	
			
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_4.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_3);
			
		}
		
		if(numeroLivelliSuperati == 5){	

			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_5.setImageResource(R.drawable.punto_verde);
			livello_5.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_4);
			
		}
		
	}
	
	
	// Anim cronometro..........................................................................................
	
	private void cronometroCambioUscita(){
		
		// A half-second pause after the praise sound; the 250 ms ticks are unused.
		count_down_cambio_uscita = new CountDownTimer(500, 250) {
			
			public void onFinish() {
				
				// Example: after the fifth correct answer the count is 5, equal to
				// numeroLivelliDaSuperare, so the game ends instead of swapping rounds.
				if(numeroLivelliSuperati == numeroLivelliDaSuperare){
					
					giocoCompletato = true;
					
					festeggiaFine();
					
				}
				else{

					cambiaQuadro();

				}
				

			}

			public void onTick(long millisUntilFinished) {
				
			}
		}.start();
		
	}
	
	
	// Anim festa..........................................................................................
	
	private void festeggiaFine(){
		
	    opzione_1.setOnClickListener(null);
	    opzione_2.setOnClickListener(null);
	    opzione_3.setOnClickListener(null);
	    
		float fator = 1;
		float fator_hand = 1;

		
		// On tablets the balloons are drawn twice as large and the hands one and a half times as
		// large.
		if(Utility.isTablet(this)){
			
			fator = 2;
			fator_hand = (float) 1.5;
			
		}

		RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);

		// The four emitters differ only in balloon colour. Each holds up to 100 particles that
		// live 3000 ms and fade over the last 2500, moving at speeds 0.1 to 0.2 at angles of 260
		// to 280 degrees, a 20-degree spread around straight up in screen coordinates. They are
		// emitted at 2 per second along the footer's bottom edge.
		ParticleSystem ps = new ParticleSystem(this, 100, R.drawable.palloncino_verde, 3000);
		ps.setScaleRange( (1.0f * fator), (1.0f * fator));
		ps.setSpeedModuleAndAngleRange( 0.1f, 0.2f, 260, 280 );
		ps.setFadeOut(2500);
		ps.emitWithGravity(footer, Gravity.BOTTOM, 2 /*Emission rate*/);

		
		ParticleSystem ps2 = new ParticleSystem(this, 100, R.drawable.palloncino_arancione, 3000);
		ps2.setScaleRange( (1.0f * fator), (1.0f * fator));
		ps2.setSpeedModuleAndAngleRange( 0.1f, 0.2f, 260, 280 );
		ps2.setFadeOut(2500);
		ps2.emitWithGravity(footer, Gravity.BOTTOM, 2 /*Emission rate*/);
		
		ParticleSystem ps3 = new ParticleSystem(this, 100, R.drawable.palloncino_blu, 3000);
		ps3.setScaleRange( (1.0f * fator), (1.0f * fator));
		ps3.setSpeedModuleAndAngleRange( 0.1f, 0.2f, 260, 280 );
		ps3.setFadeOut(2500);
		ps3.emitWithGravity(footer, Gravity.BOTTOM, 2 /*Emission rate*/);
		
		ParticleSystem ps4 = new ParticleSystem(this, 100, R.drawable.palloncino_rosso, 3000);
		ps4.setScaleRange( (1.0f * fator), (1.0f * fator));
		ps4.setSpeedModuleAndAngleRange( 0.1f, 0.2f, 260, 280 );
		ps4.setFadeOut(2500);
		ps4.emitWithGravity(footer, Gravity.BOTTOM, 2 /*Emission rate*/);
		// Kept so onDestroy can cancel the emitters.
		emettitori = new ParticleSystem[] { ps, ps2, ps3, ps4 };
		
		int velocita = 150;
		
		// The hands pulse between full and 90% size, pivoting on their bottom-left corner and
		// reversing every 150 ms forever; the right hand starts shrunk, so the two move in
		// opposite phase.
		Animation sinistra = new ScaleAnimation(1.0f * fator_hand, 0.9f * fator_hand, 1.0f * fator_hand, 0.9f * fator_hand, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f);
		sinistra.setRepeatMode(Animation.REVERSE);
		sinistra.setRepeatCount(Animation.INFINITE);
		sinistra.setDuration(velocita);
		
		Animation destra = new ScaleAnimation(0.9f * fator_hand, 1.0f * fator_hand, 0.9f * fator_hand, 1.0f * fator_hand, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f);
		destra.setRepeatMode(Animation.REVERSE);
		destra.setRepeatCount(Animation.INFINITE);
		destra.setDuration(velocita);

		hand_sx.setVisibility(View.VISIBLE);
		hand_dx.setVisibility(View.VISIBLE);

		hand_sx.setAnimation(sinistra);
		hand_dx.setAnimation(destra);

		// Starts the applause when sound is on; giocoCompletato is already true because
		// cronometroCambioUscita sets it before calling here.
		playOppureRiprendiApplauso();
		
		// The screen closes itself 7100 ms after the celebration starts.
		count_down_festeggia_fine = new CountDownTimer(7100, 1000) {
			
			public void onFinish() {
				
				finish();
				
			}

			public void onTick(long millisUntilFinished) {
				
			}
		}.start();
		
	}
	
	
	// Anim cronometro..........................................................................................
	
	private void cronometroCambioEntrata(){
		
		count_down_cambio_entrata = new CountDownTimer(500, 250) {
			
			public void onFinish() {
				
				// Cleared before loading, so the new round's taps are accepted.
				indovinato = false;
				
				caricaLivelli(getNextLivello());

			}

			public void onTick(long millisUntilFinished) {
				
			}
		}.start();
		
	}

		
	// Scambio immagine...................................................................................................
	
	private void cambiaQuadro(){
		
		// Only slide_out_top has a listener, so the swap continues when the question's slide-out
		// ends; the three options share one slide_out_bottom instance.
		domanda.startAnimation(slide_out_top);

		ll_opzione_1.startAnimation(slide_out_bottom);				
		ll_opzione_2.startAnimation(slide_out_bottom);
		ll_opzione_3.startAnimation(slide_out_bottom);
		
		slide_out_top.setAnimationListener(new AnimationListener(){

			public void onAnimationStart(Animation animation) {}

			public void onAnimationEnd(Animation arg0) {
				
				// Everything is hidden before the half-second entrance timer, so slots without a
				// picture in the next level stay hidden.
				domanda.setVisibility(View.GONE);

				ll_opzione_1.setVisibility(View.GONE);
				ll_opzione_2.setVisibility(View.GONE);
				ll_opzione_3.setVisibility(View.GONE);

				cronometroCambioEntrata();

			}

			public void onAnimationRepeat(Animation animation) {}});
		
	}
	
	
	// Avvia la gestione del sonoro...................................................................................................
    
	public void playSuonoThread(final String operazione, final boolean indovinato) {

    	//il suono associato alla risposta all'operazione
    	interrompiPendingThreads();
    	
    	//Blocco la possibilità di cliccare su più risposte
    	animazioneInCorso = true;
    	
    	// Inside this method, the name indovinato means the parameter, not the field. The clip
    	// plays on a new thread; when muted, a silent clip plays instead, so unlocking and round
    	// progress still follow the same completion chain.
    	playSuono = new Thread(new Runnable() {

        	public void run() {

        		int xmp3 = 0;
        		
        		if(suonoAttivo){
        			xmp3 = Utility.getSoundId(context, operazione);
        		}
        		else{
            		xmp3 = Utility.getSoundId(context, "silenzio");
        		}
            		
	    		// The player is created on a thread without a Looper, so MediaPlayer posts its
	    		// completion callback to the main thread, which lets the callback touch views and
	    		// timers.
	    		final MediaPlayer m = MediaPlayer.create(context, xmp3);
		        m.start();
	    		
	    		m.setOnCompletionListener(new OnCompletionListener(){

	    			public void onCompletion(MediaPlayer mp) {
			   
			            m.release();
			            // Once the screen is closing, the chain plays no further sound and starts no timer.
			            if(isFinishing() || isDestroyed()) return;

			            if(indovinato){
			
			            	// The count rises only after the colour name has finished playing.
			            	// Example: count 2 becomes 3, the bar shows three green dots, and
			            	// since 3 is less than 5 the round swaps.
			            	numeroLivelliSuperati++;
	
			            	interrompiPendingThreads();
			            	
				        	playSuonoIndovinato = new Thread(new Runnable() {
	
				            	public void run() {

				            		int xmp3_2 = 0;
				            		
				            		if(suonoAttivo){		            		
					            		
					            		//randomizzo il suono
						            	int numero = Utility.getRandomInteger(1, 4);
						        		
						        		// Ora in base al numero randomico recupero il relativo suono
						        		if(numero == 1){
						        		
						        			xmp3_2 = Utility.getSoundId(context, "bravissimo");
	
						        		}
						        		else if(numero == 2){
	
						        			xmp3_2 = Utility.getSoundId(context, "benissimo");
	
						        		}		        		
						        		else if(numero == 3){
	
						        			xmp3_2 = Utility.getSoundId(context, "ottimo");
	
						        		}		        		
						        		else{
	
						        			xmp3_2 = Utility.getSoundId(context, "perfetto");
	
						        		}
			
					            	}
					            	else{
					            		xmp3_2 = Utility.getSoundId(context, "silenzio");
					            	}
				            		
						    		final MediaPlayer m2 = MediaPlayer.create(context, xmp3_2);
							        m2.start();
						    		
						    		m2.setOnCompletionListener(new OnCompletionListener(){

						    			public void onCompletion(MediaPlayer mp) {
								            m2.release();
								            if(isFinishing() || isDestroyed()) return;
								            
							                //Faccio comparire le domande
							                animazioneInCorso = false;
							                
							                // Taps are unlocked first, then the dots update and
							                // the exit timer starts; indovinato stays true, so the
							                // old round cannot be answered again.
							                aggiornaProgressBar();
							                
							                cronometroCambioUscita();
				
						    			}
						    		});
	
				            	}
				        	}, "playSuonoIndovinato");
	
				        	playSuonoIndovinato.start();
	
			            }
			            else{

				            interrompiPendingThreads();

				        	playSuonoSbagliato = new Thread(new Runnable() {

				            	public void run() {
				            		
				            		int xmp3_2 = 0;
				            		
				            		
				            		if(suonoAttivo){
				            			
				            			// A value of 1 picks sbagliato, and any other value picks
				            			// riprova.
				            			int numero = Utility.getRandomInteger(1, 2);
				            			
				            			if(numero == 1){
				            				xmp3_2 = Utility.getSoundId(context, "sbagliato");
				            			}
				            			else{
				            				xmp3_2 = Utility.getSoundId(context, "riprova");
				            			}
				            				
				            		}
				            		else{
					            		xmp3_2 = Utility.getSoundId(context, "silenzio");
					            	} 

						    		final MediaPlayer m3 = MediaPlayer.create(context, xmp3_2);
							        m3.start();
						    		
						    		m3.setOnCompletionListener(new OnCompletionListener(){

						    			public void onCompletion(MediaPlayer mp) {
								            // Only the tap lock is released here; the round and
								            // the count stay as they were.
								            m3.release();
								            
							                //Sblocco i click sulle risposte
							                animazioneInCorso = false;
				
						    			}
						    		});
	
				            	}
				        	}, "playSuonoSbagliato");
	
				        	playSuonoSbagliato.start();
				        	
			            }

	    			}
	    		});
	                    	
	        }
    	}, "playSuono");

    	playSuono.start();

	}

	
	// Lancia il popup menu di uscita...................................................................................................

	private void lanciaPopupUscita() {

		// After a win, home or back closes the screen at once without asking.
		if(giocoCompletato){
			
			
			finish();
			
		}
		else{

			//recupero l'oggetto layout inflater
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

	        // Inflate the view from a predefined XML layout
	        layout = inflater.inflate(R.layout.popup_uscita, (ViewGroup) findViewById(R.id.frame_principale));

	        //carico il popup;
	        try {

	            pw = new PopupWindow(context);
	            pw.setContentView(layout);
	            
	    		// Tablets leave a third of the width and a quarter of the height free, phones a
	    		// fifth and a tenth, using integer division. Example: a 1080 by 1920 phone gets a
	    		// popup 864 wide and 1728 tall.
	    		if(Utility.isTablet(this)){
	        
	                pw.setWidth(larghezza - larghezza / 3);
	                pw.setHeight(altezza - altezza / 4);
	    			
	    		}
	    		else{
	
	                pw.setWidth(larghezza - larghezza / 5);
	                pw.setHeight(altezza - altezza / 10);
	    			
	    		}

	            // Focusable, so the popup receives key and touch input ahead of the activity; the
	            // transparent drawable leaves the layout's own look.
	            pw.setFocusable(true);
	            pw.setAnimationStyle(R.style.AnimationPopup);
	            pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	            pw.update();

	        }
	        catch (Exception e) {
	            Log.e("COLORI", "lanciaPopupUscita " + e.getMessage()); 
	        }  

	        //Intercetto il click sul tasto Esci del menu popup 
	        Button buttonEsci = (Button) layout.findViewById(R.id.popup_menu_button_esci);
	        buttonEsci.setOnClickListener(new OnClickListener() {

	            public void onClick(View v) {

	            	// Both buttons act only while the popup is still showing, which ignores a
	            	// second tap after dismissal.
	            	if (pw != null && pw.isShowing()){

	            		pw.dismiss();
	            		// Dismissing first runs the listener that restores full opacity, before
	            		// the activity finishes.
	            		finish();
	            		
	            	}           	
	            }         

	        });
	
	        //Intercetto il click sul tasto Continua del menu popup
	        Button buttonContinua = (Button) layout.findViewById(R.id.popup_menu_button_continua);
	        buttonContinua.setOnClickListener(new OnClickListener() {

	            public void onClick(View v) {

	            	if (pw != null && pw.isShowing()){

	            		// Continue only closes the popup; timers and sounds were never paused, so
	            		// play simply goes on.
	            		pw.dismiss();
	            		
	            	}           	
	            }         

	        });
	
	        // The game screen is dimmed to half opacity while the popup shows; onDismiss restores
	        // it however the popup closes.
	        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
	        schermo.setAlpha((float) 0.5);
			
			pw.setOnDismissListener(new OnDismissListener(){
				
				public void onDismiss() {
					
					schermo.setAlpha((float) 1);
	
				}});
		
		}
        
	}

	
	
	
	// Interrompe i thread presenti...................................................................................................

	private void interrompiPendingThreads() {

    	// interrupt only sets each thread's flag. None of these run bodies check it, so a sound
    	// that has already started keeps playing, and its completion chain runs on unless the
    	// screen is closing.
    	if(playSuono != null){
    		playSuono.interrupt();
    	}
    	
    	if(playSuonoIndovinato != null){
    		playSuonoIndovinato.interrupt();
    	}
    	
    	if(playSuonoSbagliato != null){
    		playSuonoSbagliato.interrupt();
    	}
		
	}
	
	
	// Ferma tutti i timer attivi...................................................................................................

	private void fermoCountdown(){
		
		// Each timer exists only once its phase has started, hence the null checks.
		if(count_down_cambio_entrata != null){
			count_down_cambio_entrata.cancel();
		}

		if(count_down_cambio_uscita != null){
			count_down_cambio_uscita.cancel();
		}
		
		if(count_down_festeggia_fine != null){
			count_down_festeggia_fine.cancel();
		}

		if(ritardo != null){
			ritardo.cancel();
		}
		
	}

	// Avvio / riprendo l'applauso...................................................................................................

	private void playOppureRiprendiApplauso(){

		// The applause plays only when all three conditions hold: the screen is in front, sound is
		// on and the game is won. An applause that has already started is just turned back up,
		// undoing the abbassaVolume calls made on mute and in onStop.
		if(StatoActivities.getColoriIsInForeground() && suonoAttivo && giocoCompletato){
			
		    if(PlaySuonoApplauso.isGiaAvviato()){
		    	
		    	PlaySuonoApplauso.alzaVolume();
		    	
		    }
		    else{

		    	PlaySuonoApplauso.playSuonoThreadApplauso(context);
		    	
		    }    		
		}

	}
	

	// Stoppa i timer e i threads...................................................................................................
	
	private void fermaCoundownEThreads(){

		fermoCountdown();
		interrompiPendingThreads();
		
	}
	
	
	// Riscrittura dell'evento onBackPressed...................................................................................................

	@Override
	public void onBackPressed() {

		// Back never leaves directly; it goes through the same confirmation as the home button.
		lanciaPopupUscita();

	}
	
	
	@Override
	protected void onRestart() {

		super.onRestart();

	}

	
	@Override
	protected void onResume() {
		
		// The foreground flag is set before playOppureRiprendiApplauso, which checks it;
		// settaIcone also refreshes suonoAttivo in case the preference changed while the screen
		// was away.
		StatoActivities.setColoriIsInForeground(true);
		
	    Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
	    settaIcone();
	    playOppureRiprendiApplauso();
		super.onResume();
		
	}

	
	@Override
	protected void onPause() {
		
		// Cleared so that a sound toggle while the screen is in the background does not start the
		// applause.
		StatoActivities.setColoriIsInForeground(false);
		super.onPause();
		
	}


	@Override
	protected void onStop() {
		
		// Leaving the screen after a win only turns the applause down; onResume turns it back up.
		if(giocoCompletato){
		
			PlaySuonoApplauso.abbassaVolume();
		
		}

		super.onStop();
		
	}


	@Override
	protected void onDestroy() {
		
		// The applause is stopped only when the game was won; after that, timers, threads, the
		// popup and the balloon emitters are shut down.
		if(giocoCompletato){
			
			PlaySuonoApplauso.interrompi();
			
		}

		fermaCoundownEThreads();
		if(pw != null && pw.isShowing()) pw.dismiss();
		if(emettitori != null) for(ParticleSystem ps : emettitori) ps.cancel();
		super.onDestroy();
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	
}
