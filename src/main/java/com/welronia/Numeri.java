/*
 * Runs a five-round picture quiz. After an intro image animates, each round loads a randomly drawn
 * level from GameCore's numbers board and shows a question image with up to three option panels. A
 * tap is judged by comparing the tapped option's description with the level's solution. Each tap
 * plays a clip on a worker thread, and its completion callbacks chain into a praise or retry clip.
 * A correct answer advances the progress bar and then, through short CountDownTimers, either swaps
 * in the next level or, after the fifth, starts a balloon-and-applause finale that closes the
 * screen. Lifecycle callbacks track foreground state, adjust the applause and cancel timers,
 * threads, the popup and emitters.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;

/**
 * All game state lives in fields shared by the UI callbacks, timer callbacks and MediaPlayer
 * completion callbacks. The flags animazioneInCorso and indovinato are what stop taps from
 * overlapping a clip or a finished round.
 */
public class Numeri extends Activity {

	private CountDownTimer count_down_cambio_entrata;
	private CountDownTimer count_down_festeggia_fine;
	private CountDownTimer count_down_cambio_uscita;
	/**
	 * One-shot delay that starts the intro voice; it is kept so fermoCountdown can cancel it
	 * together with the other three timers.
	 */
	private CountDownTimer ritardo;

	/**
	 * Each field holds the most recently created thread of its kind, so interrompiPendingThreads
	 * has something to interrupt.
	 */
	private Thread playSuonoIniziale;
	private Thread playSuono;

	private Thread playSuonoIndovinato;
	private Thread playSuonoSbagliato;

	/**
	 * Four scale_in_out instances are loaded separately from the same resource, so each view gets
	 * its own Animation object.
	 */
	private Animation shake_domanda;
	private Animation anim_shake;
	private Animation anim_shake_opz_1;
	private Animation anim_shake_opz_2;
	private Animation anim_shake_opz_3;
	private Animation anim_shake_icon_sound;

	private Animation slide_in_top_delay;
	private Animation slide_out_top;

	private Animation slide_in_bottom_delay_1;
	private Animation slide_in_bottom_delay_2;
	private Animation slide_in_bottom_delay_3;
	private Animation slide_out_bottom;
	private Animation fade_in;

	private Animation domanda_iniziale;

	private Animation shake_error;

	private RelativeLayout schermo;

	/**
	 * Both start at 0. getNextLivello redraws while they are equal, so two consecutive rounds
	 * never use the same level, though a level may come back later.
	 */
	private int livelloCorrente;
	private int ultimoLivelloGiocato;
	
	private ImageView hand_sx;
	private ImageView hand_dx;
	
	/**
	 * Counts correct rounds; when it equals numeroLivelliDaSuperare (5), the game ends.
	 */
	private int numeroLivelliSuperati;
	private int numeroLivelliDaSuperare;

	private ImageView livello_1;
	private ImageView livello_2;
	private ImageView livello_3;
	private ImageView livello_4;
	private ImageView livello_5;

	private PopupWindow pw;
	private ParticleSystem[] emettitori;
	private LinearLayout barra_livelli;
	private LinearLayout ll_opzione_1;
	private LinearLayout ll_opzione_2;
	private LinearLayout ll_opzione_3;

	private Button home;
	
	/**
	 * Reloaded from preferences on every settaIcone call, which runs from onResume before any
	 * sound can play.
	 */
	private Boolean suonoAttivo;
	private Context context = this;
	private LayoutInflater inflater = null;
	private View layout = null;
	/**
	 * Screen size in pixels, read once and used only to size the exit popup.
	 */
	private int altezza;
	private int larghezza;

	private ImageView icon_suono;
	private ImageView icon_lingua;

	/**
	 * Bounds passed to Utility.getRandomInteger when drawing a level; they are set in
	 * inizializzaVariabile according to Constants.isFree().
	 */
	private int minimo;
	private int massimo;

	private GameLevel livelli;
	private ImageView domanda;
	private ImageView opzione_1;
	private ImageView opzione_2;
	private ImageView opzione_3;
	private TextView des_opz_1;
	private TextView des_opz_2;
	private TextView des_opz_3;
	/**
	 * Set on a correct tap. It is cleared only in cronometroCambioEntrata, so taps stay blocked
	 * through the whole transition to the next level.
	 */
	private boolean indovinato;

	/**
	 * True from the moment an answer clip starts until the following praise or retry clip
	 * completes.
	 */
	private boolean animazioneInCorso;
	/**
	 * Once true, home and back finish immediately, and onStop, onDestroy and the sound toggle
	 * control the applause.
	 */
	private boolean giocoCompletato = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The stored language is applied before setContentView inflates the layout.
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.numeri);
		
		// Views and animations must be looked up first, because domandaIniziale uses domanda and
		// domanda_iniziale right away.
		inizializzaVariabile();
		domandaIniziale();
		
 	
	}

	
	
	/**
	 * Plays the intro animation on the question view. When it starts, the intro voice is
	 * scheduled; when it ends, the intro is hidden, the buttons get their handlers, the level bar
	 * fades in and the first level loads. Because the handlers are attached only at this point,
	 * home and sound do nothing during the intro.
	 */
	private void domandaIniziale() {

		domanda.setVisibility(View.VISIBLE);
		domanda.setImageResource(R.drawable.xxx);
		domanda.startAnimation(this.domanda_iniziale);

		// The listener is attached after startAnimation and still receives onAnimationStart,
		// because a view animation begins only on the next drawn frame.
		this.domanda_iniziale.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				avviaConRitardo(1000, 500);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				domanda.setImageResource(0);
				domanda.setVisibility(View.GONE);
				settaListener();
				settaIcone();
				barra_livelli.startAnimation(fade_in);
				caricaLivelli(getNextLivello());

			}
		});

	}

	/**
	 * Plays the intro clip only when sound is on. The MediaPlayer is created on a new thread and
	 * releases itself when the clip completes.
	 */
	public void playSuonoIniziale() {
		
		if (suonoAttivo){

			interrompiPendingThreads();

			playSuonoIniziale = new Thread(new Runnable() {
				public void run() {
					MediaPlayer mp = MediaPlayer.create(context, R.raw.quanti_sono);
					mp.start();
					mp.setOnCompletionListener(new OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
				}

			}
					, "playSuonoIniziale"
			);

			playSuonoIniziale.start();
			
		}

	}
	
	/**
	 * The CountDownTimer serves only as a delay: onTick is empty, so only durata matters. With
	 * (1000, 500), the intro voice starts about one second after the intro animation begins.
	 */
	private void avviaConRitardo(int durata, int intervallo) {

		ritardo = new CountDownTimer(durata, intervallo) {

			@Override
			public void onFinish() {
				playSuonoIniziale();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			}

		}.start();

	}

	/**
	 * Example: if the last level was 7 and the draw gives 7, the loop draws again; a 12 ends the
	 * loop, is stored as ultimoLivelloGiocato and is returned.
	 */
	private int getNextLivello() {

		while (livelloCorrente == ultimoLivelloGiocato) {
			livelloCorrente = Utility.getRandomInteger(minimo, massimo);
		}
		
		ultimoLivelloGiocato = livelloCorrente;
		return livelloCorrente;
	}

	/**
	 * Caches every view, loads every animation and resets the round counters. It must run before
	 * any handler or timer touches these fields.
	 */
	private void inizializzaVariabile() {

		schermo = (RelativeLayout) this.findViewById(R.id.my_frame_numeri);

		altezza = getResources().getDisplayMetrics().heightPixels;
		larghezza = getResources().getDisplayMetrics().widthPixels;

		// Free builds draw levels from 1 to 50; other builds draw from 1 to 60.
		if (Constants.isFree()) {
			minimo = 1;
			massimo = 50;
		} else {
			minimo = 1;
			massimo = 60;
		}

		indovinato = false;
		ultimoLivelloGiocato = 0;
		livelloCorrente = 0;
		animazioneInCorso = false;
		numeroLivelliSuperati = 0;
		numeroLivelliDaSuperare = 5;
		
		icon_suono = (ImageView) this.findViewById(R.id.icon_suono);

		home = (Button) this.findViewById(R.id.home);

		barra_livelli = (LinearLayout) this.findViewById(R.id.barra_livelli);

		ll_opzione_1 = (LinearLayout) this.findViewById(R.id.ll_opzione_1);
		ll_opzione_2 = (LinearLayout) this.findViewById(R.id.ll_opzione_2);
		ll_opzione_3 = (LinearLayout) this.findViewById(R.id.ll_opzione_3);

		livello_1 = (ImageView) this.findViewById(R.id.livello_1);
		livello_2 = (ImageView) this.findViewById(R.id.livello_2);
		livello_3 = (ImageView) this.findViewById(R.id.livello_3);
		livello_4 = (ImageView) this.findViewById(R.id.livello_4);
		livello_5 = (ImageView) this.findViewById(R.id.livello_5);

		hand_sx = (ImageView) this.findViewById(R.id.hand_sx);
		hand_dx = (ImageView) this.findViewById(R.id.hand_dx);

		
		domanda = (ImageView) this.findViewById(R.id.domanda);
		opzione_1 = (ImageView) this.findViewById(R.id.opzione_1);
		opzione_2 = (ImageView) this.findViewById(R.id.opzione_2);
		opzione_3 = (ImageView) this.findViewById(R.id.opzione_3);
		des_opz_1 = (TextView) this.findViewById(R.id.opzione_1_desc);
		des_opz_2 = (TextView) this.findViewById(R.id.opzione_2_desc);
		des_opz_3 = (TextView) this.findViewById(R.id.opzione_3_desc);

		domanda_iniziale = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_in_fade_in_scale_out_fade_out);

		// anim_shake is shared by all five progress dots. Only the newest dot runs it at any one
		// time.
		anim_shake = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_in_out);
		anim_shake_opz_1 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_in_out);
		anim_shake_opz_2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_in_out);
		anim_shake_opz_3 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_in_out);

		slide_in_top_delay = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_top_delay);
		slide_out_top = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out_top);

		slide_in_bottom_delay_1 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_bottom_delay_1);
		slide_in_bottom_delay_2 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_bottom_delay_2);
		slide_in_bottom_delay_3 = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_bottom_delay_3);
		slide_out_bottom = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out_bottom);
		fade_in = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.abc_fade_in);

		shake_error = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.shake_error);
		anim_shake_icon_sound = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_in_out);

		shake_domanda = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.shake_domanda);
		
		icon_lingua = (ImageView) this.findViewById(R.id.icon_lingua);

	}

	/**
	 * Only the sound icon and the home button get click handlers; the language icon only displays
	 * a flag.
	 */
	private void settaListener() {

		icon_suono.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cambiaSuono();
			}

		});

		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lanciaPopupUscita();
			}
		});
		
		
		

	}	
	/**
	 * The setting flips only when the icon's pulse animation ends. The new value is written to
	 * preferences and read back into suonoAttivo. The listener is replaced on every click.
	 */
	private void cambiaSuono() {
		icon_suono.startAnimation(anim_shake_icon_sound);

		anim_shake_icon_sound.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				if (suonoAttivo) {
					SharedPreferencesManager.setSuonoTasti(context, false);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);	
					// Turning sound off after the game is completed only lowers the applause; it
					// does not stop it.
					if (giocoCompletato) {
						PlaySuonoApplauso.abbassaVolume();
					}
				} else {
					SharedPreferencesManager.setSuonoTasti(context, true);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
					// Turning sound on resumes or starts the applause, but
					// playOppureRiprendiApplauso acts only after completion while the screen is in
					// the foreground.
					playOppureRiprendiApplauso();
				}

				settaIcone();

			}

		});

	}
	/**
	 * Keeps suonoAttivo in sync with the stored preference and shows the matching sound icon and
	 * flag.
	 */
	private void settaIcone() {

		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);

		if (suonoAttivo) {
			icon_suono.setImageResource(R.drawable.sound_on);
		} else {
			icon_suono.setImageResource(R.drawable.sound_off);
		}

		String lingua = SharedPreferencesManager.getCurrentLanguage(context);
		// The comparison ignores case: "it" shows the Italian flag, and "en" or any other code
		// shows the British one.
		if (lingua.toLowerCase().equals("en")) {
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		}else if (lingua.toLowerCase().equals("it")) {
			icon_lingua.setImageResource(R.drawable.bandierina_it);
		}else {
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		}


	}
	/**
	 * If GameCore throws, livelli stays null. The first field access in settaImmagini then throws,
	 * its catch logs the error, and the options remain cleared.
	 */
	private void caricaLivelli(int livelloCorrente) {
		livelli = null;
		GameCore gameCore = new GameCore(this);
		try {
			livelli = gameCore.getInfoQuadro(Utility.QuadroNumeri, livelloCorrente);
		} catch (Exception e) {
			Log.e("NUMERI", "caricaLivelli " + e.getMessage());
		}
		settaImmagini(livelli);
	}
	/**
	 * Clears the previous options, then resolves each image name to a resource id; a non-positive
	 * id skips that item. The question slides in from the top and then shakes. Each option panel
	 * gets a handler bound to this level, and the panels are shown only after every handler is
	 * set.
	 */
	private void settaImmagini(final GameLevel livelli) {

		try {

			opzione_1.setImageResource(0);
			opzione_2.setImageResource(0);
			opzione_3.setImageResource(0);

			des_opz_1.setText("");
			des_opz_2.setText("");
			des_opz_3.setText("");

			int domanda_id = Utility.getImmagineId(this, livelli.domanda);

			if (domanda_id > 0) {

				domanda.setImageResource(domanda_id);
				domanda.startAnimation(slide_in_top_delay);
				domanda.setVisibility(View.VISIBLE);

				// This listener is replaced on every level, so the shake always follows the
				// current question's slide-in.
				slide_in_top_delay.setAnimationListener(new AnimationListener() {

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

			final int opzione1Id = Utility.getImmagineId(this, livelli.opz_1);
			final int opzione2ID = Utility.getImmagineId(this, livelli.opz_2);
			final int opzione3ID = Utility.getImmagineId(this, livelli.opz_3);

			if (opzione1Id > 0) {
				opzione_1.setImageResource(opzione1Id);
				opzione_1.setVisibility(View.VISIBLE);
				des_opz_1.setText(livelli.des_opz_1);
				ll_opzione_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						System.out.println("###1### livelli.opz_1:" + livelli.opz_1 + " - livelli.sol:" + livelli.sol);

						// Ignores taps while a clip plays or after the round is won.
						// playSuonoThread sets animazioneInCorso synchronously, so a second quick
						// tap is rejected at once.
						if (!animazioneInCorso && !indovinato) {

							Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(50);

							// Correctness compares the description text, not the image name. For
							// example, if des_opz_1 and sol are both "3", this option wins. The
							// clip name is derived from opz_1 by Utility.pulisciNomeMp3.
							if (livelli.des_opz_1.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1), true);
								opzione_1.startAnimation(anim_shake_opz_1);
								// Fires a one-time burst of star particles from the tapped option;
								// the particles live and fade over 1000 ms.
								new ParticleSystem(Numeri.this, 50, R.drawable.stella, 1000)
										.setFadeOut(1000).setSpeedRange(0.1f, 0.3f)
										.oneShot(opzione_1, 100);
								// Set right after the clip starts, so from here on every option
								// ignores taps until the next level loads.
								indovinato = true;
							} else {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1), false);
								opzione_1.startAnimation(shake_error);
							}

						}

					}
				});

			}

			if (opzione2ID > 0) {
				opzione_2.setImageResource(opzione2ID);
				opzione_2.setVisibility(View.VISIBLE);
				des_opz_2.setText(livelli.des_opz_2);
				ll_opzione_2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						System.out.println("###2### livelli.opz_2:" + livelli.opz_2 + " - livelli.sol:" + livelli.sol);

						if (!animazioneInCorso && !indovinato) {

							Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(50);

							if (livelli.des_opz_2.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2), true);
								opzione_2.startAnimation(anim_shake_opz_2);
								new ParticleSystem(Numeri.this, 50, R.drawable.stella, 1000).setFadeOut(1000)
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

			if (opzione3ID > 0) {
				opzione_3.setImageResource(opzione3ID);
				opzione_3.setVisibility(View.VISIBLE);
				des_opz_3.setText(livelli.des_opz_3);
				ll_opzione_3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						System.out.println("###3### livelli.opz_3:" + livelli.opz_3 + " - livelli.sol:" + livelli.sol);

						if (!animazioneInCorso && !indovinato) {

							Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(50);

							if (livelli.des_opz_3.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3), true);
								opzione_3.startAnimation(anim_shake_opz_3);
								new ParticleSystem(Numeri.this, 50, R.drawable.stella, 1000).setFadeOut(1000)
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

			// Each panel is revealed with its own delayed slide-in, which staggers the three
			// options.
			if (opzione1Id > 0) {
				ll_opzione_1.setVisibility(View.VISIBLE);
				ll_opzione_1.startAnimation(slide_in_bottom_delay_1);
			}

			if (opzione2ID > 0) {
				ll_opzione_2.setVisibility(View.VISIBLE);
				ll_opzione_2.startAnimation(slide_in_bottom_delay_2);
			}

			if (opzione3ID > 0) {
				ll_opzione_3.setVisibility(View.VISIBLE);
				ll_opzione_3.startAnimation(slide_in_bottom_delay_3);
			}

		} catch (Exception e) {
			Log.e("NUMERI", "settaImmagini " + e.getMessage());
		}

	}
	/**
	 * Repaints every dot up to the current count in green, pulses the newest dot and, from the
	 * second round on, swaps the bar background. For example, with 3 rounds won, dots 1–3 turn
	 * green, dot 3 pulses and the bar uses barra_grigia_verde_2. A count of 0 or above 5 changes
	 * nothing.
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

	/**
	 * Waits 500 ms after the praise clip before leaving the round. Once the fifth correct answer
	 * has made the count 5, the finale starts; otherwise the next level is brought in.
	 */
	private void cronometroCambioUscita() {
		count_down_cambio_uscita = new CountDownTimer(500, 250) {

			@Override
			public void onFinish() {
				
				if (numeroLivelliSuperati == numeroLivelliDaSuperare) {
					giocoCompletato = true;
					festeggiaFine();
				} else {
					cambiaQuadro();
				}
				
			}

			@Override
			public void onTick(long millisUntilFinished) {

			}

		}.start();
	}

	/**
	 * Launches the finale: four balloon emitters rise from the footer, two hands pulse, and the
	 * applause plays. A timer then closes the screen. On tablets, balloons are drawn at twice
	 * their size and hands at 1.5 times.
	 */
	private void festeggiaFine() {
		
		
		opzione_1.setOnClickListener(null);
		opzione_2.setOnClickListener(null);
		opzione_3.setOnClickListener(null);


		float zoom_palloncino;
		float zoom_mano;
		RelativeLayout footer = null;

		if (Utility.isTablet(Numeri.this)) {
			zoom_palloncino = 2.0f;
			zoom_mano = 1.5f;
		} else {
			zoom_palloncino = 1.0f;
			zoom_mano = 1.0f;
		}

		footer = (RelativeLayout) this.findViewById(R.id.footer);

		// Each emitter uses its own balloon colour with identical settings; particles live 3000 ms
		// and fade over the last 2500 ms.
		ParticleSystem ps_verde = new ParticleSystem(Numeri.this, 100, R.drawable.palloncino_verde, 3000);
		ps_verde.setScaleRange(1.0f * zoom_palloncino, 1.0f * zoom_palloncino);
		// In the library's convention, angles are measured clockwise from the right, so 260–280
		// degrees points up the screen and the balloons rise.
		ps_verde.setSpeedModuleAndAngleRange((float) 0.1, (float) (0.2) , 260, 280);
		ps_verde.setFadeOut(2500);
		// Emits about two balloons per second along the footer's bottom edge. Emission continues
		// until cancelled, which is why the emitters are stored for onDestroy.
		ps_verde.emitWithGravity(footer, Gravity.BOTTOM, 2);

		ParticleSystem ps_arancio = new ParticleSystem(Numeri.this, 100, R.drawable.palloncino_arancione, 3000);
		ps_arancio.setScaleRange(1.0f * zoom_palloncino, 1.0f * zoom_palloncino);
		ps_arancio.setSpeedModuleAndAngleRange((float) 0.1, (float) (0.2) , 260, 280);
		ps_arancio.setFadeOut(2500);
		ps_arancio.emitWithGravity(footer, Gravity.BOTTOM, 2);

		ParticleSystem ps_blu = new ParticleSystem(Numeri.this, 100, R.drawable.palloncino_blu, 3000);
		ps_blu.setScaleRange(1.0f * zoom_palloncino, 1.0f * zoom_palloncino);
		ps_blu.setSpeedModuleAndAngleRange((float) 0.1, (float) (0.2) , 260, 280);
		ps_blu.setFadeOut(2500);
		ps_blu.emitWithGravity(footer, Gravity.BOTTOM, 2);

		ParticleSystem ps_rosso = new ParticleSystem(Numeri.this, 100, R.drawable.palloncino_rosso, 3000);
		ps_rosso.setScaleRange(1.0f * zoom_palloncino, 1.0f * zoom_palloncino);
		ps_rosso.setSpeedModuleAndAngleRange((float) 0.1, (float) (0.2) , 260, 280);
		ps_rosso.setFadeOut(2500);
		ps_rosso.emitWithGravity(footer, Gravity.BOTTOM, 2);
		emettitori = new ParticleSystem[] { ps_verde, ps_arancio, ps_blu, ps_rosso };
		
	    // Both hands scale around their bottom-left corner. s1 shrinks from 1 to 0.9 while s2
	    // grows from 0.9 to 1, each reversing every 150 ms forever, so the two hands move out of
	    // phase.
	    Animation s1 = new ScaleAnimation(1f * zoom_mano, 0.9f * zoom_mano,
	    								  1f * zoom_mano, 0.9f * zoom_mano,
	            Animation.RELATIVE_TO_SELF, 0f,
	            Animation.RELATIVE_TO_SELF, 1f);
	    s1.setRepeatMode(ScaleAnimation.REVERSE); 
	    s1.setRepeatCount(ScaleAnimation.INFINITE); 
	    s1.setDuration(150); 

	    Animation s2 = new ScaleAnimation(0.9f  * zoom_mano, 1f * zoom_mano,
	    								  0.9f  * zoom_mano, 1f * zoom_mano,
	    		Animation.RELATIVE_TO_SELF, 0f,
	    		Animation.RELATIVE_TO_SELF, 1f);
	    s2.setRepeatMode(ScaleAnimation.REVERSE); 
	    s2.setRepeatCount(ScaleAnimation.INFINITE); 
	    s2.setDuration(150); 
	    
	    
	    hand_sx.setVisibility(View.VISIBLE);
	    hand_dx.setVisibility(View.VISIBLE);
	    // setAnimation runs the animation from the next draw, and making the hands visible just
	    // above triggers that draw.
	    hand_sx.setAnimation(s1);
	    hand_dx.setAnimation(s2);

		// The applause starts only if the screen is in the foreground with sound on; otherwise
		// onResume or the sound toggle starts it later.
		playOppureRiprendiApplauso();

		// The celebration lasts 7100 ms, then the activity closes itself.
		count_down_festeggia_fine = new CountDownTimer(7100, 1000) {
			@Override

			public void onFinish() {
				finish();
			}
			

			@Override
			public void onTick(long millisUntilFinished) {
			}

		}.start();

	}

	/**
	 * Runs 500 ms after the old level has slid out. It clears indovinato and loads a new level,
	 * which also installs fresh option handlers.
	 */
	private void cronometroCambioEntrata() {
		count_down_cambio_entrata = new CountDownTimer(500, 250) {

			@Override
			public void onFinish() {

				indovinato = false;
				caricaLivelli(getNextLivello());

			}

			@Override
			public void onTick(long millisUntilFinished) {

			}

		}.start();
	}

	/**
	 * Slides the question up and the three panels down. Only slide_out_top gets a listener, so the
	 * next step waits on the question's animation, and the panels are hidden at that moment so
	 * they do not reappear.
	 */
	private void cambiaQuadro() {

		domanda.startAnimation(slide_out_top);
		ll_opzione_1.startAnimation(slide_out_bottom);
		ll_opzione_2.startAnimation(slide_out_bottom);
		ll_opzione_3.startAnimation(slide_out_bottom);

		slide_out_top.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				domanda.setVisibility(View.GONE);
				ll_opzione_1.setVisibility(View.GONE);
				ll_opzione_2.setVisibility(View.GONE);
				ll_opzione_3.setVisibility(View.GONE);

				cronometroCambioEntrata();

			}
		});

	}

	/**
	 * Starts the clip for the tapped option. Its completion chains into a second clip: on a
	 * correct answer, the win count goes up and a praise clip plays, whose completion clears the
	 * busy flag, updates the bar and starts the exit timer. On a wrong answer, a retry clip plays,
	 * and its completion only clears the flag. The parameter indovinato shadows the field.
	 */
	public void playSuonoThread(final String operazione, final boolean indovinato) {

		interrompiPendingThreads();

		// Set before the thread starts, so taps are blocked at once rather than only once audio
		// begins.
		animazioneInCorso = true;

		playSuono = new Thread(new Runnable() {
			public void run() {

				int id = 0;

				// With sound off, a "silenzio" clip still plays, so the completion chain still
				// runs and the game can advance.
				if (suonoAttivo) {
					id = Utility.getSoundId(context, operazione);
				} else {
					id = Utility.getSoundId(context, "silenzio");
				}

				MediaPlayer mp = MediaPlayer.create(context, id);
				mp.start();
				// These threads have no Looper, so MediaPlayer delivers completion on the main
				// looper, and the callbacks may touch views and start CountDownTimers.
				mp.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						// Once the screen is closing, the chain plays no further sound and starts no timer.
						if (isFinishing() || isDestroyed()) return;

						if (indovinato) {

							// The counter rises before the praise clip plays; aggiornaProgressBar
							// and cronometroCambioUscita read it only after that clip completes.
							numeroLivelliSuperati = numeroLivelliSuperati + 1;

							interrompiPendingThreads();
							playSuonoIndovinato = new Thread(new Runnable() {
								public void run() {

									int id = 0;

									if (suonoAttivo) {

										// Values 1, 2 and 3 pick "bravissimo", "benissimo" and
										// "ottimo"; any other value picks "perfetto".
										int random = Utility.getRandomInteger(1, 4);

										if (random == 1) {
											id = Utility.getSoundId(context, "bravissimo");
										} else if (random == 2) {
											id = Utility.getSoundId(context, "benissimo");
										} else if (random == 3) {
											id = Utility.getSoundId(context, "ottimo");
										} else {
											id = Utility.getSoundId(context, "perfetto");
										}

									} else {
										id = Utility.getSoundId(context, "silenzio");
									}

									MediaPlayer mp = MediaPlayer.create(context, id);
									mp.start();
									mp.setOnCompletionListener(new OnCompletionListener() {
										public void onCompletion(MediaPlayer mp) {
											mp.release();
											if (isFinishing() || isDestroyed()) return;
											
											animazioneInCorso = false;
											aggiornaProgressBar();
											cronometroCambioUscita();
											
											
										}
									});
								}

							}
									, "playSuonoIndovinato"
							);

							playSuonoIndovinato.start();

						} else {

							interrompiPendingThreads();
							playSuonoSbagliato = new Thread(new Runnable() {
								public void run() {

									int id = 0;

									if (suonoAttivo) {

										// A draw of 1 picks "sbagliato"; any other value picks
										// "riprova".
										int random = Utility.getRandomInteger(1, 2);

										if (random == 1) {
											id = Utility.getSoundId(context, "sbagliato");
										} else {
											id = Utility.getSoundId(context, "riprova");
										}

									} else {
										id = Utility.getSoundId(context, "silenzio");
									}

									MediaPlayer mp = MediaPlayer.create(context, id);
									mp.start();
									mp.setOnCompletionListener(new OnCompletionListener() {
										public void onCompletion(MediaPlayer mp) {
											mp.release();
											animazioneInCorso = false;

										}
									});
								}

							}
									, "playSuonoSbagliato"
							);

							playSuonoSbagliato.start();

						}

					}
				});
			}

		}
				, "playSuono"
		);

		playSuono.start();

	}

	/**
	 * Before completion, shows a centred confirm popup sized from the screen. Tablets get
	 * two-thirds of the width and three-quarters of the height; phones get four-fifths and
	 * nine-tenths. For example, 1080 px wide gives 1080 - 216 = 864 px. The screen dims to half
	 * opacity until the popup is dismissed.
	 */
	private void lanciaPopupUscita() {

		if (!giocoCompletato) {

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.popup_uscita, (ViewGroup) findViewById(R.id.frame_principale));

			try {

				pw = new PopupWindow(context);
				pw.setContentView(layout);

				if (Utility.isTablet(Numeri.this)) {
					pw.setWidth(larghezza - larghezza / 3);
					pw.setHeight(altezza - altezza / 4);
				} else {
					pw.setWidth(larghezza - larghezza / 5);
					pw.setHeight(altezza - altezza / 10);
				}

				pw.setFocusable(true);
				pw.setAnimationStyle(R.style.AnimationPopup);
				pw.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				pw.update();

			} catch (Exception e) {
				Log.e("NUMERI", "lanciaPopupUscita " + e.getMessage());
			}

			// Each call inflates a new layout and replaces pw, so these handlers always refer to
			// the popup just built.
			Button menuButtonEsci = (Button) layout.findViewById(R.id.popup_menu_button_esci);
			menuButtonEsci.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Exit finishes the screen only while the popup is still showing.
					if (pw != null && pw.isShowing()) {
						pw.dismiss();
						finish();
					}

				}
			});

			Button menuButtonContinua = (Button) layout.findViewById(R.id.popup_menu_button_continua);
			menuButtonContinua.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pw != null && pw.isShowing()) {
						pw.dismiss();
					}

				}
			});

			pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
			schermo.setAlpha((float) 0.5);

			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					schermo.setAlpha((float) 1);
				}
			});

		} else {	
			// After completion, home and back leave at once, without asking for confirmation.
			finish();
		}

	}

	/**
	 * Interrupts each answer-clip thread that has been created so far. It is called before a new
	 * clip thread starts and from fermaCoundownEThreads.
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
	 * Cancels each timer that exists, so no onFinish can load a level, play the intro voice or
	 * call finish after the screen is destroyed.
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
	 * All three conditions must hold. An applause already started is only turned back up;
	 * otherwise playback starts. This pairs with abbassaVolume in onStop and in the sound toggle.
	 */
	private void playOppureRiprendiApplauso() {

		if ( StatoActivities.getNumeriIsInForeground() && suonoAttivo && giocoCompletato) {

			if (PlaySuonoApplauso.isGiaAvviato()) {
				PlaySuonoApplauso.alzaVolume();
			} else {
				PlaySuonoApplauso.playSuonoThreadApplauso(context);
			}
		}

	}
	
	private void fermaCoundownEThreads() {
		
		fermoCountdown();
		interrompiPendingThreads();
		
	}
	
	/**
	 * Back goes through the same confirmation popup as the home button instead of closing the
	 * screen directly.
	 */
	@Override
	public void onBackPressed() {
		lanciaPopupUscita();
	}
	
	/**
	 * Only defers to the superclass.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * The foreground flag is set before playOppureRiprendiApplauso, whose check reads it. The
	 * stored language and sound setting are reapplied on every return.
	 */
	@Override
	protected void onResume() {
		StatoActivities.setNumeriIsInForeground(true);
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
		settaIcone();
		playOppureRiprendiApplauso();
		super.onResume();
	}

	/**
	 * Clearing the flag keeps playOppureRiprendiApplauso from starting applause while the screen
	 * is not in the foreground.
	 */
	@Override
	protected void onPause() {
		StatoActivities.setNumeriIsInForeground(false);	
		super.onPause();
	}

	/**
	 * The applause is only turned down here, so onResume can turn it back up.
	 */
	@Override
	protected void onStop() {
	

		if (giocoCompletato) {
			PlaySuonoApplauso.abbassaVolume();
		}

		super.onStop();
	}

	/**
	 * Stops the applause only once the game is completed. It also cancels every timer and
	 * interrupts every answer thread, closes an open popup and cancels the balloon emitters before
	 * the superclass runs.
	 */
	@Override
	protected void onDestroy() {


		if (giocoCompletato) {
			PlaySuonoApplauso.interrompi();
		}

		fermaCoundownEThreads();
		if (pw != null && pw.isShowing()) pw.dismiss();
		if (emettitori != null) for (ParticleSystem ps : emettitori) ps.cancel();
		super.onDestroy();

	}

	/**
	 * Only defers to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
