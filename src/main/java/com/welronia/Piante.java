/*
 * A five-round plant quiz screen. Each round shows a question image that slides in and shakes, and
 * three option images with captions that slide up at different delays; an answer is correct when
 * the tapped option's caption equals the round's solution. onCreate sets up views and animations
 * and plays an intro image, with intro audio 1000 ms after it starts. When the intro ends, the
 * listeners, icons and first round are set up. A tap starts a chain of background sound threads
 * and their completion callbacks, which updates the progress dots and uses 500 ms timers either to
 * swap rounds or, after five correct answers, to celebrate and close. The flags indovinato and
 * animazioneInCorso decide when taps count, and the lifecycle methods cancel the stored timers,
 * threads, popup and particle emitters.
 */
package com.welronia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class Piante extends Activity {
	/**
	 * Kept as a field so anonymous listeners and runnables can pass the activity as a Context
	 * without writing Piante.this.
	 */
	private Context context = this;
	private LayoutInflater inflater = null;
	private View layout = null;
	private PopupWindow pw;
	/**
	 * Holds the four balloon emitters created by festeggiaFine so onDestroy can cancel them; it
	 * stays null until the game is completed.
	 */
	private ParticleSystem[] emettitori;
	/**
	 * Last level number drawn. getNextLivello keeps drawing until it gets a different number, so
	 * the same plant never comes up twice in a row. It starts at 0 together with livelloCorrente,
	 * which forces at least one draw on the first call.
	 */
	private int ultimoLivelloGiocato;
	/**
	 * The three option shakes each load their own instance of the same scale resource, so no
	 * Animation object is shared between option views.
	 */
	private Animation domanda_iniziale,
					  anim_shake,
					  anim_shake_opz_1,
					  anim_shake_opz_2,
					  anim_shake_opz_3,
					  slide_in_top_delay,
					  slide_out_top,
					  slide_in_bottom_delay_1,
					  slide_in_bottom_delay_2,
					  slide_in_bottom_delay_3,
					  slide_out_bottom,
					  shake_error,
					  fade_in,
					  anim_shake_icon_sound,
					  shake_domanda;
	private ImageView domanda,
						opzione_1,
						opzione_2,
						opzione_3,
						livello_1,
						livello_2,
						livello_3,
						livello_4,
						livello_5,
						icon_suono,
						hand_sx,
						hand_dx,
						icon_lingua;
	private Button home;
	private LinearLayout barra_livelli,
			ll_opzione_1,
			ll_opzione_2,
			ll_opzione_3;
	private RelativeLayout schermo;
	/**
	 * True from the moment the current round is answered correctly until cronometroCambioEntrata
	 * clears it before loading the next round; while it is true, option taps are ignored.
	 */
	private boolean indovinato;
	/**
	 * numeroLivelliSuperati counts correct answers and is compared with numeroLivelliDaSuperare to
	 * end the game; livelloCorrente is the level number last drawn.
	 */
	private int numeroLivelliSuperati,
				numeroLivelliDaSuperare,
				livelloCorrente;
	private GameLevel livelli;
	private TextView des_opz_1,
					des_opz_2,
					des_opz_3;
	/**
	 * Stored so fermoCountdown can cancel each timer that has been created.
	 */
	private CountDownTimer count_down_cambio_entrata,
	count_down_cambio_uscita,
	ritardo,
	count_down_festeggia_fine;
	/**
	 * Stored so interrompiPendingThreads can reach the tap-sound threads.
	 */
	private Thread playSuono,
	playSuonoIndovinato,
	playSuonoSbagliato,
	playSuonoIniziale;
	/**
	 * Set true by playSuonoThread when a tap sound starts, and set false only when the follow-up
	 * praise or retry clip finishes; option taps are ignored while it is true.
	 */
	private boolean animazioneInCorso;
	/**
	 * Filled from preferences by settaIcone, which onResume calls before
	 * playOppureRiprendiApplauso reads the flag.
	 */
	private Boolean suonoAttivo;
	/**
	 * Screen size in pixels, used only to size the exit popup.
	 */
	private int altezza, larghezza;
	/**
	 * Set when the last required round is passed. From then on the home and back buttons exit
	 * without a popup, and cambiaSuono, onStop and onDestroy act on the applause sound.
	 */
	private boolean giocoCompletato=false;
	/**
	 * Inclusive bounds of the level numbers passed to Utility.getRandomInteger; they are set in
	 * inizializzaVariabile.
	 */
	private int minimo;
	private int massimo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView, so the language setting is applied
		// before the layout's resources are loaded.
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.piante);
		
		/*
		 * Inizializzo le variabili
		 */
		inizializzaVariabile();

		// Must follow inizializzaVariabile, because it uses the domanda view and the
		// domanda_iniziale animation looked up there.
		domandaIniziale();
	}

	/**
	 * The listener is attached after startAnimation, but the animation only begins on the next
	 * frame draw, so onAnimationStart still reaches it.
	 */
	private void domandaIniziale() {
		/*
		 * Anima la domanda iniziale
		 */
		domanda.setVisibility(View.VISIBLE);
		domanda.setImageResource(R.drawable.xxx);
		domanda.startAnimation(domanda_iniziale);

		/*
		 * Attendo un certo numero di ms dopo l'avvio dell'animazione per dare
		 * il verbale di introduzione
		 */
		domanda_iniziale.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				/*
				 * Attende 1000ms prima dell'audio introduttivo
				 */
				avviaConRitardo(1000, 500);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				/*
				 * Rimuove la domanda dopo l'animazione
				 */
				domanda.setImageResource(0);
				domanda.setVisibility(View.GONE);
				/*
				 * Ora che c'e' il layout posso settare il comportamento
				 */
				settaListener();
				/*
				 * Setto le icone presenti nell'architettura generale
				 */
				settaIcone();
				/*
				 * Far apparire la barra di avanzamento
				 */
				barra_livelli.startAnimation(fade_in);

				/*
				 * Partono i giochini
				 */
				caricaLivelli(getNextLivello());
			}

		});

	}

	/**
	 * Does nothing when sound is off. It first interrupts any tap-sound threads. The player is
	 * released in its own completion callback, and the thread ends right after start(), so
	 * interrupting the thread later does not stop playback.
	 */
	public void playSuonoIniziale() {
		if (suonoAttivo) {
			interrompiPendingThreads();
			playSuonoIniziale = new Thread(new Runnable() {
				public void run() {

					final MediaPlayer mp = MediaPlayer.create(context,
							R.raw.di_quale_pianta_si_tratta);
					mp.start();
					mp.setOnCompletionListener(new OnCompletionListener() {
						public void onCompletion(MediaPlayer m) {
							mp.release();
						}
					});

				}
			}, "playSuonoIniziale");
			playSuonoIniziale.start();
		}
	}

	/**
	 * Only durata matters: after that many milliseconds onFinish plays the intro audio. The timer
	 * is kept in ritardo so fermoCountdown can cancel it if the screen closes first.
	 */
	private void avviaConRitardo(final int durata,
			final int intervallo) {
		ritardo = new CountDownTimer(durata, intervallo) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				playSuonoIniziale();
			}
		}.start();
	}

	/**
	 * Example: if the last level was 42 and the draw gives 42 again, the loop draws once more; a 7
	 * then ends the loop, is stored as the last level, and is returned.
	 */
	private int getNextLivello() {
		while (livelloCorrente == ultimoLivelloGiocato) {
			livelloCorrente = Utility.getRandomInteger(minimo, massimo);
		}
		ultimoLivelloGiocato = livelloCorrente;
		return livelloCorrente;
	}

	private void inizializzaVariabile() {

		/*
		 * Controllo la geometria dello schermo per definire la geometria delle
		 * grafiche
		 */
		schermo = (RelativeLayout) findViewById(R.id.my_frame_piante);
		// Read once here; lanciaPopupUscita derives the popup size from these values.
		altezza = this.getResources().getDisplayMetrics().heightPixels;
		larghezza = this.getResources().getDisplayMetrics().widthPixels;
		//le piante vanno da 1 a 185 mentre nella versione free vanno da 1 a 105
		if (Constants.isFree()) { 
			minimo = 1;
			massimo = 105;
		} else {
			minimo = 1;
			massimo = 185;
		}
		// Reset for a fresh game: no round answered yet, no level drawn, and taps allowed.
		indovinato = false;
		ultimoLivelloGiocato = 0;
		livelloCorrente = 0;

		animazioneInCorso = false;
		numeroLivelliSuperati = 0;
		// Five wins are needed, one for each progress dot, livello_1 to livello_5, that
		// aggiornaProgressBar colours.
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
		// All animations load from the application context. Each field is a separate instance, so
		// a listener set on one does not fire for another.
		domanda_iniziale = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_in_fade_in_scale_out_fade_out);
		anim_shake = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_in_out);
		anim_shake_opz_1 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_in_out);
		anim_shake_opz_2 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_in_out);
		anim_shake_opz_3 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_in_out);
		slide_in_top_delay = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_in_top_delay);
		slide_out_top = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_out_top);
		slide_in_bottom_delay_1 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_in_bottom_delay_1);
		slide_in_bottom_delay_2 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_in_bottom_delay_2);
		slide_in_bottom_delay_3 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_in_bottom_delay_3);
		slide_out_bottom = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_out_bottom);
		fade_in = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.abc_fade_in);
		shake_error = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.shake_error);
		anim_shake_icon_sound = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.scale_in_out);
		shake_domanda = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.shake_domanda);
		icon_lingua = (ImageView) findViewById(R.id.icon_lingua);
		
		
	}
	/**
	 * Only the sound and home buttons are wired here; option listeners are attached per round in
	 * settaImmagini.
	 */
	private void settaListener() {

		icon_suono.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cambiaSuono();
			}
		});
		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lanciaPopupUscita();
			}
		});
	}//fine settaListeners

	/**
	 * The sound setting changes when the icon's shake ends, not at the tap. Each tap sets a new
	 * listener, which replaces the old one on the shared animation object.
	 */
	private void cambiaSuono() {
		icon_suono.startAnimation(anim_shake_icon_sound);
		anim_shake_icon_sound.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The new value is written to preferences and then read back, so the field always
				// matches what is stored. Turning sound off after completion lowers the applause.
				// Turning it on calls playOppureRiprendiApplauso, which acts only if the game is
				// completed and the screen is in the foreground.
				if (suonoAttivo) {
					SharedPreferencesManager.setSuonoTasti(context, false);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
					if (giocoCompletato) {
						PlaySuonoApplauso.abbassaVolume();
					}
				} else {
					SharedPreferencesManager.setSuonoTasti(context, true);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
					playOppureRiprendiApplauso();
				}
				// Redraws the sound icon from the value just stored.
				settaIcone();
			}
		});
	}

	private void settaIcone() {

		// Also refreshes the suonoAttivo field, which is why onResume and the intro's end call
		// this method before anything plays sound.
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
		if (suonoAttivo) {
			icon_suono.setImageResource(R.drawable.sound_on);
		} else {
			icon_suono.setImageResource(R.drawable.sound_off);
		}
		String nomeLingua = SharedPreferencesManager.getCurrentLanguage(context); //il nome mi aspetto che sia it o en
		// The comparison ignores case, so "IT" also gets the Italian flag. Any code other than
		// "en" or "it" falls back to the British flag.
		if(nomeLingua.toLowerCase().equals("en")){
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		}else if(nomeLingua.toLowerCase().equals("it")){
			icon_lingua.setImageResource(R.drawable.bandierina_it);
		}else{
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		}
		

	}

	/**
	 * If getInfoQuadro throws, livelli stays null. settaImmagini then clears the options, and its
	 * own catch logs the resulting exception, so no round appears.
	 */
	private void caricaLivelli(int livello) {
		/*
		 * Carico le informazioni del livello richiesto
		 */
		livelli = null;
		GameCore core = new GameCore(Piante.this);
		try {
			livelli = core.getInfoQuadro(Utility.QuadroPiante, livello);
		} catch (Exception e) {
			Log.e("PIANTE", "caricaLivelli " + e.getMessage());
		}
		settaImmagini(livelli);
	}


	/**
	 * Each round first blanks all option images and captions, so an option whose image id is not
	 * found does not keep the previous round's picture. Only ids greater than 0 are shown and
	 * wired.
	 */
	private void settaImmagini(GameLevel livelli) {
		try {
			opzione_1.setImageResource(0);
			opzione_2.setImageResource(0);
			opzione_3.setImageResource(0);
			des_opz_1.setText("");
			des_opz_2.setText("");
			des_opz_3.setText("");

			/*
			 * Recupero l'id dell'immagine della domanda
			 */
			int idDomanda = Utility.getImmagineId(Piante.this, livelli.domanda);
			if(idDomanda > 0){
				domanda.setImageResource(idDomanda);
				domanda.startAnimation(slide_in_top_delay);
				domanda.setVisibility(View.VISIBLE);
				//shake alla domanda
				slide_in_top_delay.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationEnd(Animation arg0) {
						domanda.startAnimation(shake_domanda);
					}
				});
			}
			 
			int idOpz_1 = Utility.getImmagineId(Piante.this, livelli.opz_1);
			int idOpz_2 = Utility.getImmagineId(Piante.this, livelli.opz_2);
			int idOpz_3 = Utility.getImmagineId(Piante.this, livelli.opz_3);

			if (idOpz_1 > 0) {
				opzione_1.setImageResource(idOpz_1);
				opzione_1.setVisibility(View.VISIBLE);
				des_opz_1.setText(livelli.des_opz_1);
				// The listener goes on the whole option container and is replaced each round. It
				// captures this round's livelli, so a tap always checks against the current
				// solution.
				ll_opzione_1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("###1### "+"livelli.opz_1:" +livelli.opz_1 + " - livelli.sol:" +livelli.sol);
						// A tap counts only when no sound chain is running and the round is still
						// unanswered; rejected taps do not even vibrate.
						if (!animazioneInCorso && !indovinato) {
							final Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					    	vibe.vibrate(50);
							// Correctness compares the caption text with sol, while the sound to
							// play is named after the option's image through pulisciNomeMp3.
							if (livelli.des_opz_1.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1), true);
								opzione_1.startAnimation(anim_shake_opz_1);
								new ParticleSystem(Piante.this, 50, R.drawable.stella, 1000)
										.setFadeOut(1000)
										.setSpeedRange(0.1f, 0.3f)
										.oneShot(opzione_1, 100);
								// Set right after the sound chain starts, so taps made during the
								// praise sequence are ignored until the next round clears the
								// flag.
								indovinato = true;
							} else {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1), false);
								opzione_1.startAnimation(shake_error);
							}
						}
					}
				});
			}

			if (idOpz_2 > 0) {
				opzione_2.setImageResource(idOpz_2);
				opzione_2.setVisibility(View.VISIBLE);
				des_opz_2.setText(livelli.des_opz_2);
				// Same logic as option 1, applied to the second option's image, caption and
				// container.
				ll_opzione_2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("###2### "+"livelli.opz_2:" +livelli.opz_2 + " - livelli.sol:" +livelli.sol);
						if (!animazioneInCorso && !indovinato) {
							final Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					    	vibe.vibrate(50);
							if (livelli.des_opz_2.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2), true);
								opzione_2.startAnimation(anim_shake_opz_2);
								new ParticleSystem(Piante.this, 50, R.drawable.stella, 1000)
										.setFadeOut(1000)
										.setSpeedRange(0.1f, 0.3f)
										.oneShot(opzione_2, 100);
								indovinato = true;
							} else {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2), false);
								opzione_2.startAnimation(shake_error);
							}
						}
					}
				});
			}

			if (idOpz_3 > 0) {
				opzione_3.setImageResource(idOpz_3);
				opzione_3.setVisibility(View.VISIBLE);
				des_opz_3.setText(livelli.des_opz_3);
				// Same logic as option 1, applied to the third option.
				ll_opzione_3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("###3### "+"livelli.opz_3:" +livelli.opz_3 + " - livelli.sol:" +livelli.sol);
						if (!animazioneInCorso && !indovinato) {
							final Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					    	vibe.vibrate(50);
							if (livelli.des_opz_3.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3), true);
								opzione_3.startAnimation(anim_shake_opz_3);
								new ParticleSystem(Piante.this, 50, R.drawable.stella, 1000)
								.setFadeOut(1000)
								.setSpeedRange(0.1f, 0.3f)
								.oneShot(opzione_3, 100);
								indovinato = true;
							} else {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3), false);
								opzione_3.startAnimation(shake_error);
							}
						}
					}
				});
			}

			/*
			 * Le opzioni appaiono con ritardi diversi
			 */
			if (idOpz_1 > 0) {
				// The container is made visible before its slide-in starts. Options with no image
				// stay as cambiaQuadro left them, which is gone after any earlier round.
				ll_opzione_1.setVisibility(View.VISIBLE);
				ll_opzione_1.startAnimation(slide_in_bottom_delay_1);
			}
			if (idOpz_2 > 0) {
				ll_opzione_2.setVisibility(View.VISIBLE);
				ll_opzione_2.startAnimation(slide_in_bottom_delay_2);
			}
			if (idOpz_3 > 0) {
				ll_opzione_3.setVisibility(View.VISIBLE);
				ll_opzione_3.startAnimation(slide_in_bottom_delay_3);
			}
		} catch (Exception e) {
			Log.e("PIANTE", "settaImmagini " + e.getMessage());
		}


	}

	/**
	 * Each branch paints every dot up to the current count, so the display depends only on the
	 * count, and only the newest dot shakes. Example: at 3, dots 1–3 turn green, dot 3 shakes, and
	 * the bar uses barra_grigia_verde_2. A count of 0 or above 5 changes nothing.
	 */
	private void aggiornaProgressBar() {
		if (numeroLivelliSuperati == 1) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_1.startAnimation(anim_shake);
		}
		if (numeroLivelliSuperati == 2) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_2.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_1);
		}
		if (numeroLivelliSuperati == 3) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_3.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_2);
		}
		if (numeroLivelliSuperati == 4) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_4.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_3);
		}

		if (numeroLivelliSuperati == 5) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_5.setImageResource(R.drawable.punto_verde);
			livello_5.startAnimation(anim_shake);
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_4);
		}

	}
	private void cronometroCambioUscita() {
		// Adds a 500 ms pause after the progress update before moving on; the 250 ms ticks do
		// nothing.
		count_down_cambio_uscita = new CountDownTimer(500, 250) {
			@Override
			public void onTick(long arg0) {
			}

			@Override
			public void onFinish() {
				/*
				 * Controllo la condizione di completamento per riavviare il
				 * cronometro all'altro step
				 */
				if (numeroLivelliSuperati == numeroLivelliDaSuperare) {
					giocoCompletato=true;
					festeggiaFine();
				} else {
					cambiaQuadro();
				}
			}
		}.start();
	}
	/**
	 * Runs once, at the end of the game. Tablets use factor 2 for the balloons and 1.5 for the
	 * hands, and phones use 1 for both.
	 */
	private void festeggiaFine() {
		opzione_1.setOnClickListener(null);
		opzione_2.setOnClickListener(null);
		opzione_3.setOnClickListener(null);
		
		float fattore_scala_mani = 1f;
		float fattore_scala = 1f;

		if (Utility.isTablet(this)) {
			fattore_scala = 2f;
			fattore_scala_mani = 1.5f;
		}

		RelativeLayout frameVincitore = (RelativeLayout) findViewById(R.id.footer);
		// Each of the four balloon emitters creates up to 100 particles that live 3000 ms and fade
		// out over 2500 ms. They rise from the footer's bottom edge at 2 per second, within a
		// 20-degree spread of angles.
		ParticleSystem ps1 = new ParticleSystem(this, 100,
				R.drawable.palloncino_verde, 3000);
		ps1.setScaleRange(1f * fattore_scala, 1f * fattore_scala);
		ps1.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps1.setFadeOut(2500);
		ps1.emitWithGravity(frameVincitore, Gravity.BOTTOM, 2);

		ParticleSystem ps2 = new ParticleSystem(this, 100,
				R.drawable.palloncino_arancione, 3000);
		ps2.setScaleRange(1f * fattore_scala, 1f * fattore_scala);
		ps2.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps2.setFadeOut(2500);
		ps2.emitWithGravity(frameVincitore, Gravity.BOTTOM, 2);

		ParticleSystem ps3 = new ParticleSystem(this, 100,
				R.drawable.palloncino_blu, 3000);
		ps3.setScaleRange(1f * fattore_scala, 1f * fattore_scala);
		ps3.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps3.setFadeOut(2500);
		ps3.emitWithGravity(frameVincitore, Gravity.BOTTOM, 2);

		ParticleSystem ps4 = new ParticleSystem(this, 100,
				R.drawable.palloncino_rosso, 3000);
		ps4.setScaleRange(1f * fattore_scala, 1f * fattore_scala);
		ps4.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps4.setFadeOut(2500);
		ps4.emitWithGravity(frameVincitore, Gravity.BOTTOM, 2);
		// Kept so onDestroy can cancel the emitters, which otherwise keep emitting.
		emettitori = new ParticleSystem[] { ps1, ps2, ps3, ps4 };
		
		// Both hands pivot at their own bottom-left corner and pulse every 150 ms, reversing
		// forever. The left hand shrinks from 1.0 to 0.9 times its factor while the right hand
		// grows from 0.9 to 1.0, so they move out of phase; on a tablet, for example, the left
		// goes from 1.5 to 1.35.
		ScaleAnimation scaleAnimationSx = new ScaleAnimation(fattore_scala_mani * 1.0f,
	               fattore_scala_mani * 0.9f,
	              fattore_scala_mani * 1.0f,
	              fattore_scala_mani * 0.9f,
	                Animation.RELATIVE_TO_SELF, 0f,
	                Animation.RELATIVE_TO_SELF, 1.0f
	        );
		scaleAnimationSx.setRepeatMode(Animation.REVERSE);
		scaleAnimationSx.setRepeatCount(Animation.INFINITE);
		scaleAnimationSx.setDuration(150);

		ScaleAnimation scaleAnimationDx = new ScaleAnimation(fattore_scala_mani * 0.9f,
	               fattore_scala_mani *1.0f,
	              fattore_scala_mani *0.9f,
	              fattore_scala_mani *1.0f,
	                Animation.RELATIVE_TO_SELF, 0f,
	                Animation.RELATIVE_TO_SELF, 1.0f
	        );
		scaleAnimationDx.setRepeatMode(Animation.REVERSE);
		scaleAnimationDx.setRepeatCount(Animation.INFINITE);
		scaleAnimationDx.setDuration(150);
		
		
		hand_sx.setVisibility(View.VISIBLE);
		hand_dx.setVisibility(View.VISIBLE);
		// setAnimation rather than startAnimation: each pulse begins when its hand is next drawn,
		// now that it is visible.
		hand_sx.setAnimation(scaleAnimationSx);
		hand_dx.setAnimation(scaleAnimationDx);
		
		// Starts the applause, or raises it if already running, but only when sound is on and the
		// screen is in the foreground; giocoCompletato is already true at this point.
		playOppureRiprendiApplauso();
		
		
		
		// The screen closes itself 7100 ms after the celebration starts; the 1000 ms ticks do
		// nothing.
		count_down_festeggia_fine = new CountDownTimer(7100, 1000) {
												@Override
												public void onTick(long arg0) {
												}
			@Override
			public void onFinish() {
				finish();
			}
		}.start();

	}

	/**
	 * Runs after cambiaQuadro has hidden the board. Clearing indovinato only here means the new
	 * round accepts taps only once its views are loaded again.
	 */
	private void cronometroCambioEntrata() {
		count_down_cambio_entrata = new CountDownTimer(500, 250) {
			@Override
			public void onTick(long arg0) {
			}

			@Override
			public void onFinish() {
				//resetto per i giocatori la variabile di livello indovinato
				indovinato = false;
				// Nuova entrata
				caricaLivelli(getNextLivello());
			}
		}.start();
	}
	private void cambiaQuadro() {
		// The question slides up and the three option containers slide down together.
		domanda.startAnimation(slide_out_top);
		ll_opzione_1.startAnimation(slide_out_bottom);
		ll_opzione_2.startAnimation(slide_out_bottom);
		ll_opzione_3.startAnimation(slide_out_bottom);
		// Only the end of the question's slide-out is watched, and it hides all four views and
		// then starts the 500 ms entry timer.
		slide_out_top.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				//Rendo invisibili gli elementi prima di procedere avviare il cronometro di cambio entrata
				domanda.setVisibility(View.GONE);
				ll_opzione_1.setVisibility(View.GONE);
				ll_opzione_2.setVisibility(View.GONE);
				ll_opzione_3.setVisibility(View.GONE);
				//Cronometro di 500 millisecondi
				cronometroCambioEntrata();
			}
		});
	}

	/**
	 * The parameter indovinato shadows the field of the same name and carries whether this tap was
	 * right. When sound is off, the "silenzio" clip plays instead, so the completion chain, the
	 * counter and the round change still run with sound muted.
	 */
	public void playSuonoThread(final String operazione,
			final boolean indovinato) {
		interrompiPendingThreads();
		animazioneInCorso = true;
		playSuono = new Thread(new Runnable() {
			public void run() {

				int soundId;

				if (suonoAttivo) { // controllo se lo suono va riprodotto
					soundId = Utility.getSoundId(context, operazione);
				} else {
					soundId = Utility.getSoundId(context, "silenzio");
				}
				final MediaPlayer mp = MediaPlayer.create(context, soundId);
				mp.start();
				mp.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer m) {

						mp.release();
						// Once the screen is closing, the chain plays no further sound and starts no timer.
						if (isFinishing() || isDestroyed()) return;

						// Correct branch: the counter goes up, then one of four praise clips
						// plays, chosen by a random number. When that clip ends, taps are
						// unblocked, the progress bar is updated and the exit timer starts.
						if (indovinato) {

							// Incremented before the praise clip, so aggiornaProgressBar sees the
							// new count. Example: on the third correct answer it reads 3.
							numeroLivelliSuperati++;

							interrompiPendingThreads();

							playSuonoIndovinato = new Thread(new Runnable() {
								public void run() {

									int soundId;
									if (suonoAttivo) {
										int risultato_casuale = Utility
												.getRandomInteger(1, 4);
										if (risultato_casuale == 1) {
											soundId = Utility.getSoundId(
													context, "bravissimo");
										} else if (risultato_casuale == 2) {
											soundId = Utility.getSoundId(
													context, "benissimo");
										} else if (risultato_casuale == 3) {
											soundId = Utility.getSoundId(
													context, "ottimo");
										} else {
											soundId = Utility.getSoundId(
													context, "perfetto");
										}
									} else {
										soundId = Utility.getSoundId(context,
												"silenzio");
									}

									final MediaPlayer mp_indovinato = MediaPlayer
											.create(context, soundId);
									mp_indovinato.start();
									mp_indovinato
											.setOnCompletionListener(new OnCompletionListener() {
												public void onCompletion(
														MediaPlayer m) {

													mp_indovinato.release();
													// Same check as above: once the screen is closing,
													// the chain stops here, before the progress bar or
													// timers are touched.
													if (isFinishing() || isDestroyed()) return;
													animazioneInCorso = false;

													/*
													 * Le fasi di successo sono
													 * finite aggiorno la
													 * barretta e provvedo al
													 * cambio quadro
													 */
													aggiornaProgressBar();
													cronometroCambioUscita();

												}
											});

								}
							}, "playSuonoIndovinato");
							playSuonoIndovinato.start();

						} else {
							// Se sei qui significa che hai sbagliato il gioco e
							// dovrai riprovare
							interrompiPendingThreads();
							playSuonoSbagliato = new Thread(new Runnable() {
								public void run() {

									int soundId;
									if (suonoAttivo) {
										int risultato_casuale = Utility
												.getRandomInteger(1, 2);
										if (risultato_casuale == 1) {
											soundId = Utility.getSoundId(
													context, "sbagliato");
										} else {
											soundId = Utility.getSoundId(
													context, "riprova");
										}
									} else {
										soundId = Utility.getSoundId(context,
												"silenzio");
									}

									final MediaPlayer mp_sbagliato = MediaPlayer
											.create(context, soundId);
									mp_sbagliato.start();
									mp_sbagliato
											.setOnCompletionListener(new OnCompletionListener() {
												public void onCompletion(
														MediaPlayer m) {

													mp_sbagliato.release();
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
		playSuono.start(); // Parte la riproduzione dell'audio dinamico

	}
	
	/**
	 * During play, the home button and back both open a confirmation popup. Only the exit button
	 * closes the screen, while the continue button and any other dismissal restore the dimmed
	 * background.
	 */
	private void lanciaPopupUscita() {
		// A gioco completato si esce direttamente senza popup
		if(!giocoCompletato)
		{
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.popup_uscita,
					(ViewGroup) findViewById(R.id.frame_principale));
	
			try {
				pw = new PopupWindow(context);
				pw.setContentView(layout);
				// Tablets get two thirds of the width and three quarters of the height; phones get
				// four fifths and nine tenths. Example: on a 1080×1920 phone the popup is
				// 864×1728.
				if (Utility.isTablet(this)) {
					pw.setWidth(larghezza - larghezza / 3);
					pw.setHeight(altezza - altezza / 4);
				} else {
					pw.setWidth(larghezza - larghezza / 5);
					pw.setHeight(altezza - altezza / 10);
				}
				// Focusable so the popup takes key events, including back, while it is open.
				pw.setFocusable(true);
				pw.setAnimationStyle(R.style.AnimationPopup);
				pw.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));
				pw.update();
			} catch (Exception e) {
				Log.e("PIANTE", "lanciaPopupUscita " + e.getMessage());
			}
	
			Button buttonEsci = (Button) layout
					.findViewById(R.id.popup_menu_button_esci);
			buttonEsci.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts only while the popup is showing: it is dismissed first, then the
					// activity finishes.
					if (pw != null) {
						if (pw.isShowing()) {
							pw.dismiss();
							finish();
						}
					}
				}
			});
	
			Button buttonContinua = (Button) layout
					.findViewById(R.id.popup_menu_button_continua);
			buttonContinua.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pw != null) {
						if (pw.isShowing()) {
							pw.dismiss();
						}
					}
	
				}
			});
	
			pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
			// The screen is dimmed to half opacity while the popup is open; the dismiss listener
			// restores full opacity in every case.
			schermo.setAlpha(0.5f);
			pw.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					schermo.setAlpha(1.0f);
				}
			});
		}
		else
		{
			finish();
		}

	}
	
	/**
	 * Interrupts the three tap-sound threads. Each thread only creates and starts a player and
	 * then returns, so this does not stop a clip that is already playing.
	 */
	private void interrompiPendingThreads() {
		if (playSuono != null) {
			playSuono.interrupt();
		}
		if (playSuonoIndovinato != null) {
			playSuonoIndovinato.interrupt();
		}
		if (playSuonoSbagliato != null) {
			playSuonoSbagliato.interrupt();
		}
	}

	/**
	 * Cancels each timer that has been created, so none can later change round, play the intro or
	 * call finish.
	 */
	private void fermoCountdown() {
		if (count_down_cambio_entrata != null) {
			count_down_cambio_entrata.cancel();
		}
		if (count_down_cambio_uscita != null) {
			count_down_cambio_uscita.cancel();
		}
		if (count_down_festeggia_fine != null) {
			count_down_festeggia_fine.cancel();
		}
		if (ritardo != null) {
			ritardo.cancel();
		}
	}
	/**
	 * The applause acts only when the screen is in the foreground, sound is on and the game is
	 * completed. If the applause has already started it is made louder; otherwise it is started.
	 */
	private void playOppureRiprendiApplauso() {
		// L'applauso parte o riprende solo se l'activity e' in primo piano
		if (StatoActivities.getPianteIsInForeground()) 
		{
			if (suonoAttivo) {
				if (giocoCompletato) {
					if(PlaySuonoApplauso.isGiaAvviato()){
						PlaySuonoApplauso.alzaVolume();
					}else{
						
						PlaySuonoApplauso.playSuonoThreadApplauso(context);
					}
				}
			}
		}
		
	}
	/**
	 * Used by onDestroy to stop both timers and tap threads in one call.
	 */
	private void fermaCoundownEThreads(){
		fermoCountdown();
		interrompiPendingThreads();
	}
	
	@Override
	public void onBackPressed() {
		// Back opens the same exit confirmation as the home button, instead of closing the screen
		// directly.
		lanciaPopupUscita();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// The foreground flag is set before playOppureRiprendiApplauso, which requires it, and
		// settaIcone reloads the sound setting in case it changed while the screen was hidden.
		StatoActivities.setPianteIsInForeground(true);
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
		settaIcone();
		/*
		 * Riprende l'applauso se il gioco e' completato
		 */
		playOppureRiprendiApplauso();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// While this flag is false, playOppureRiprendiApplauso does nothing.
		StatoActivities.setPianteIsInForeground(false);
		super.onPause();
	}


	@Override
	protected void onStop() {
		if (giocoCompletato) {
			// After completion the applause is only turned down here; onResume raises it again
			// through playOppureRiprendiApplauso.
			PlaySuonoApplauso.abbassaVolume();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The applause is stopped only if it can have been started, that is, after completion.
		// Timers are cancelled so none fires finish or loads a round afterwards, the popup is
		// dismissed, and the balloon emitters are cancelled.
		if (giocoCompletato) {
			PlaySuonoApplauso.interrompi();
		}
		fermaCoundownEThreads();
		if (pw != null && pw.isShowing()) pw.dismiss();
		if (emettitori != null) for (ParticleSystem ps : emettitori) ps.cancel();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only delegates to the superclass; this screen starts no activity for a result.
	super.onActivityResult(requestCode, resultCode, data);
	}


}
