/*
 * Runs a picture arithmetic quiz. After an intro animation and sound it loads a random level of
 * getQuadro from GameCore, shows a question and up to three options, and judges each tap against
 * the level's sol. A right tap plays the option clip and then a praise clip, and marks one of five
 * progress dots. Short CountDownTimers then slide the board out and load a different level, and
 * the fifth right answer starts a finale that closes the activity. The flags indovinato and
 * animazioneInCorso are shared by the click listeners and the sound callbacks, and they block taps
 * while a round resolves.
 */
package com.welronia;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Sums quiz (premium build): it plays as Numeri does. Home passes the extra DIFFICOLTA, FACILE or
 * DIFFICILE, which picks the level range; an absent or unknown value counts as FACILE.
 * Sottrazioni extends it with its own quadro, flag and intro sound.
 */
public class Somme extends Activity {

	/**
	 * Every timer is kept in a field so that fermoCountdown can cancel it in onDestroy. Otherwise
	 * a pending onFinish could load a level or call finish on a destroyed activity.
	 */
	private CountDownTimer count_down_cambio_entrata, count_down_cambio_uscita, count_down_festeggia_fine, ritardo;
	/**
	 * These are handles to the worker threads that create and start each clip.
	 * interrompiPendingThreads reaches the three game-sound threads through them.
	 */
	private Thread playSuonoIniziale, playSuono, playSuonoIndovinato, playSuonoSbagliato;

	private Animation domanda_iniziale, anim_shake, anim_shake_icon_sound, shake_error, shake_domanda;
	private Animation slide_in_top_delay, slide_out_top, slide_out_bottom, fade_in;
	/**
	 * Each option has its own animation instance, so one option's scale pulse never shares state
	 * with the other two.
	 */
	private Animation[] anim_shake_opz = new Animation[3];
	private Animation[] slide_in_bottom_delay = new Animation[3];

	private RelativeLayout schermo;
	private PopupWindow pw;
	/**
	 * Balloon emitters started by the finale are kept here so that onDestroy can cancel them.
	 */
	private final List<ParticleSystem> emettitori = new ArrayList<ParticleSystem>();
	private LinearLayout barra_livelli;
	private LinearLayout[] ll_opzione = new LinearLayout[3];
	private ImageView[] opzione = new ImageView[3];
	private TextView[] des_opz = new TextView[3];
	private ImageView[] livello = new ImageView[5];
	private ImageView domanda, hand_sx, hand_dx, icon_suono, icon_lingua;
	private Button home;

	private Context context = this;
	/**
	 * The field is boxed and filled from preferences by settaIcone. onResume runs that before the
	 * one-second intro timer can read it in playSuonoIniziale.
	 */
	private Boolean suonoAttivo;
	private GameLevel livelli;
	private int altezza, larghezza;
	/**
	 * minimo..massimo is the level id range for the chosen difficulty. ultimoLivelloGiocato keeps
	 * the same level from being drawn twice in a row.
	 */
	private int minimo, massimo, livelloCorrente, ultimoLivelloGiocato;
	/**
	 * numeroLivelliSuperati counts right answers and drives the dots. Reaching
	 * numeroLivelliDaSuperare ends the game.
	 */
	private int numeroLivelliSuperati, numeroLivelliDaSuperare;
	/**
	 * indovinato blocks taps from the right answer until the next level loads. animazioneInCorso
	 * blocks them while a sound chain plays. giocoCompletato switches exit and sound handling to
	 * the finale.
	 */
	private boolean indovinato, animazioneInCorso, giocoCompletato = false;

	/**
	 * Sottrazioni overrides these four hooks: the level set passed to GameCore, the intro clip,
	 * and the foreground flag read by playOppureRiprendiApplauso.
	 */
	protected int getQuadro() {
		return Utility.QuadroSomme;
	}

	protected int getSuonoIniziale() {
		return R.raw.quanto_fa_la_somma;
	}

	protected boolean isInForeground() {
		return StatoActivities.getSommeIsInForeground();
	}

	protected void setInForeground(boolean bool) {
		StatoActivities.setSommeIsInForeground(bool);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The language is applied before setContentView so the layout inflates with the chosen
		// locale.
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.somme);

		// Views and animations must be bound before domandaIniziale starts animating them.
		inizializzaVariabile();
		domandaIniziale();
	}

	private void domandaIniziale() {
		domanda.setVisibility(View.VISIBLE);
		domanda.setImageResource(R.drawable.xxx);
		domanda.startAnimation(domanda_iniziale);

		domanda_iniziale.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// The intro clip starts about one second into the intro animation. The timer's
				// ticks do nothing.
				avviaConRitardo(1000, 500);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				domanda.setImageResource(0);
				domanda.setVisibility(View.GONE);
				// The sound and home buttons get their listeners only here, so they do nothing
				// during the intro, although the back key still opens the exit popup.
				settaListener();
				settaIcone();
				barra_livelli.startAnimation(fade_in);
				caricaLivelli(getNextLivello());
			}
		});
	}

	public void playSuonoIniziale() {
		// With sound off no player is created.
		if (suonoAttivo) {
			interrompiPendingThreads();
			playSuonoIniziale = new Thread(new Runnable() {
				public void run() {
					// The player releases itself when the clip ends. This thread exits right after
					// start.
					MediaPlayer mp = MediaPlayer.create(context, getSuonoIniziale());
					mp.start();
					mp.setOnCompletionListener(new OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
				}
			}, "playSuonoIniziale");
			playSuonoIniziale.start();
		}
	}

	/**
	 * durata is the delay in ms, and intervallo only spaces ticks that are ignored. For example,
	 * avviaConRitardo(1000, 500) plays the intro about a second later.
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

	private int getNextLivello() {
		// It redraws until the level differs from the last one played. Both fields start at 0,
		// which lies outside either range, so the first draw is always taken. Drawing 7 right
		// after playing 7 draws again.
		while (livelloCorrente == ultimoLivelloGiocato) {
			livelloCorrente = Utility.getRandomInteger(minimo, massimo);
		}
		ultimoLivelloGiocato = livelloCorrente;
		return livelloCorrente;
	}

	private void inizializzaVariabile() {
		schermo = (RelativeLayout) findViewById(R.id.my_frame_somme);
		// Screen size in pixels is stored to size the exit popup later.
		altezza = getResources().getDisplayMetrics().heightPixels;
		larghezza = getResources().getDisplayMetrics().widthPixels;

		// Levels 1..30 are the easy ones, 31..60 the hard ones.
		if ("DIFFICILE".equals(getIntent().getStringExtra("DIFFICOLTA"))) {
			minimo = 31;
			massimo = 60;
		} else {
			minimo = 1;
			massimo = 30;
		}

		// Five right answers win. This matches the five dots in livello and the four bar
		// backgrounds used from the second answer on.
		numeroLivelliDaSuperare = 5;

		icon_suono = (ImageView) findViewById(R.id.icon_suono);
		icon_lingua = (ImageView) findViewById(R.id.icon_lingua);
		home = (Button) findViewById(R.id.home);
		barra_livelli = (LinearLayout) findViewById(R.id.barra_livelli);
		hand_sx = (ImageView) findViewById(R.id.hand_sx);
		hand_dx = (ImageView) findViewById(R.id.hand_dx);
		domanda = (ImageView) findViewById(R.id.domanda);

		ll_opzione[0] = (LinearLayout) findViewById(R.id.ll_opzione_1);
		ll_opzione[1] = (LinearLayout) findViewById(R.id.ll_opzione_2);
		ll_opzione[2] = (LinearLayout) findViewById(R.id.ll_opzione_3);
		opzione[0] = (ImageView) findViewById(R.id.opzione_1);
		opzione[1] = (ImageView) findViewById(R.id.opzione_2);
		opzione[2] = (ImageView) findViewById(R.id.opzione_3);
		des_opz[0] = (TextView) findViewById(R.id.opzione_1_desc);
		des_opz[1] = (TextView) findViewById(R.id.opzione_2_desc);
		des_opz[2] = (TextView) findViewById(R.id.opzione_3_desc);
		livello[0] = (ImageView) findViewById(R.id.livello_1);
		livello[1] = (ImageView) findViewById(R.id.livello_2);
		livello[2] = (ImageView) findViewById(R.id.livello_3);
		livello[3] = (ImageView) findViewById(R.id.livello_4);
		livello[4] = (ImageView) findViewById(R.id.livello_5);

		// Each animation is loaded once and reused every round. A later setAnimationListener call
		// on one of them replaces its previous listener.
		domanda_iniziale = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_fade_in_scale_out_fade_out);
		anim_shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_icon_sound = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		slide_in_top_delay = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top_delay);
		slide_out_top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
		slide_out_bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
		fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
		shake_error = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_error);
		shake_domanda = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_domanda);
		slide_in_bottom_delay[0] = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom_delay_1);
		slide_in_bottom_delay[1] = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom_delay_2);
		slide_in_bottom_delay[2] = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom_delay_3);
		for (int i = 0; i < 3; i++) {
			anim_shake_opz[i] = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		}
	}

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
				// The preference is flipped from the in-memory flag and then read back, so
				// suonoAttivo matches what is stored.
				SharedPreferencesManager.setSuonoTasti(context, !suonoAttivo);
				suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
				// Turning sound on resumes applause only during the finale, because
				// playOppureRiprendiApplauso checks that. Turning it off during the finale just
				// lowers the applause.
				if (suonoAttivo) {
					playOppureRiprendiApplauso();
				} else if (giocoCompletato) {
					PlaySuonoApplauso.abbassaVolume();
				}
				settaIcone();
			}
		});
	}

	private void settaIcone() {
		// Both preferences are read fresh, so changes made on other screens show up after
		// onResume.
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
		icon_suono.setImageResource(suonoAttivo ? R.drawable.sound_on : R.drawable.sound_off);
		String lingua = SharedPreferencesManager.getCurrentLanguage(context);
		// Any language other than it, in any letter case, shows the British flag.
		icon_lingua.setImageResource(lingua.toLowerCase().equals("it") ? R.drawable.bandierina_it : R.drawable.bandierina_gb);
	}

	private void caricaLivelli(int livelloCorrente) {
		livelli = null;
		try {
			livelli = new GameCore(this).getInfoQuadro(getQuadro(), livelloCorrente);
		} catch (Exception e) {
			// A GameCore failure is only logged here, and livelli is left null.
			Log.e("SOMME", "caricaLivelli " + e.getMessage());
		}
		settaImmagini(livelli);
	}

	private void settaImmagini(final GameLevel livelli) {
		try {
			// The arrays are final so that each slot's click listener can read its own option name
			// and caption.
			final String[] opz = { livelli.opz_1, livelli.opz_2, livelli.opz_3 };
			final String[] des = { livelli.des_opz_1, livelli.des_opz_2, livelli.des_opz_3 };
			// All three slots are cleared first, so a slot whose image does not resolve this level
			// shows nothing left over from the previous one.
			for (int i = 0; i < 3; i++) {
				opzione[i].setImageResource(0);
				des_opz[i].setText("");
			}

			int domanda_id = Utility.getImmagineId(this, livelli.domanda);
			// Only a positive id means the image name resolved. Otherwise the question is not
			// shown.
			if (domanda_id > 0) {
				domanda.setImageResource(domanda_id);
				domanda.startAnimation(slide_in_top_delay);
				domanda.setVisibility(View.VISIBLE);
				slide_in_top_delay.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// Once the slide-in ends, the question plays shake_domanda.
						domanda.startAnimation(shake_domanda);
					}
				});
			}

			for (int i = 0; i < 3; i++) {
				// n is a final copy of i so the listener can capture it.
				final int n = i;
				int opzioneId = Utility.getImmagineId(this, opz[n]);
				// Only slots whose image resolves get an image, a caption and a click listener.
				if (opzioneId > 0) {
					opzione[n].setImageResource(opzioneId);
					opzione[n].setVisibility(View.VISIBLE);
					des_opz[n].setText(des[n]);
					ll_opzione[n].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Taps are ignored while a sound chain runs or once this level's right
							// answer has been chosen.
							if (!animazioneInCorso && !indovinato) {
								((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
								// As in Numeri, the caption is judged against sol.
								if (des[n].equals(livelli.sol)) {
									// Passing true makes the sound chain count the level as
									// passed.
									playSuonoThread(Utility.pulisciNomeMp3(opz[n]), true);
									opzione[n].startAnimation(anim_shake_opz[n]);
									new ParticleSystem(Somme.this, 50, R.drawable.stella, 1000).setFadeOut(1000)
											.setSpeedRange(0.1f, 0.3f).oneShot(opzione[n], 100);
									// The flag is set at once, so any further tap is ignored until
									// cronometroCambioEntrata clears it.
									indovinato = true;
								} else {
									// A wrong tap does not end the round. Taps reopen once the
									// reproach clip ends.
									playSuonoThread(Utility.pulisciNomeMp3(opz[n]), false);
									opzione[n].startAnimation(shake_error);
								}
							}
						}
					});
				}
			}

			// A separate pass shows each resolving slot and slides it in with its own animation,
			// after all images and listeners are set.
			for (int i = 0; i < 3; i++) {
				if (Utility.getImmagineId(this, opz[i]) > 0) {
					ll_opzione[i].setVisibility(View.VISIBLE);
					ll_opzione[i].startAnimation(slide_in_bottom_delay[i]);
				}
			}
		} catch (Exception e) {
			Log.e("SOMME", "settaImmagini " + e.getMessage());
		}
	}

	private void aggiornaProgressBar() {
		// Outside 1..5 nothing changes, which keeps the indexes below inside livello and barra.
		if (numeroLivelliSuperati < 1 || numeroLivelliSuperati > 5) {
			return;
		}
		for (int i = 0; i < numeroLivelliSuperati; i++) {
			livello[i].setImageResource(R.drawable.punto_verde);
		}
		livello[numeroLivelliSuperati - 1].startAnimation(anim_shake);
		int[] barra = { R.drawable.barra_grigia_verde_1, R.drawable.barra_grigia_verde_2, R.drawable.barra_grigia_verde_3,
				R.drawable.barra_grigia_verde_4 };
		// The background changes from the second answer on. For example, 3 answers turn dots 0..2
		// green, shake livello[2] and set barra[1], barra_grigia_verde_2; 5 answers use barra[3].
		if (numeroLivelliSuperati >= 2) {
			barra_livelli.setBackgroundResource(barra[numeroLivelliSuperati - 2]);
		}
	}

	private void cronometroCambioUscita() {
		count_down_cambio_uscita = new CountDownTimer(500, 250) {
			@Override
			public void onFinish() {
				// The fifth right answer starts the finale instead of another level.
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

	private void festeggiaFine() {
		for (int i = 0; i < 3; i++) {
			// Option taps are cut off so nothing can start a round during the finale.
			ll_opzione[i].setOnClickListener(null);
		}
		// Tablets get balloons at double size and hands at 1.5 times size.
		float zoom_palloncino = Utility.isTablet(this) ? 2.0f : 1.0f;
		float zoom_mano = Utility.isTablet(this) ? 1.5f : 1.0f;
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);

		int[] palloncini = { R.drawable.palloncino_verde, R.drawable.palloncino_arancione, R.drawable.palloncino_blu,
				R.drawable.palloncino_rosso };
		for (int palloncino : palloncini) {
			ParticleSystem ps = new ParticleSystem(this, 100, palloncino, 3000);
			ps.setScaleRange(zoom_palloncino, zoom_palloncino);
			// Balloons leave the footer's bottom edge at 260 to 280 degrees, around straight up,
			// two per second. Each one lives three seconds, with at most 100 alive per colour.
			ps.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
			ps.setFadeOut(2500);
			ps.emitWithGravity(footer, Gravity.BOTTOM, 2);
			emettitori.add(ps);
		}

		// Both scales pivot at the left end of the bottom edge. s1 starts at full size and s2 at
		// 90 percent, so with REVERSE repeats every 150 ms the two hands pump in opposite phase.
		Animation s1 = new ScaleAnimation(zoom_mano, 0.9f * zoom_mano, zoom_mano, 0.9f * zoom_mano,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		Animation s2 = new ScaleAnimation(0.9f * zoom_mano, zoom_mano, 0.9f * zoom_mano, zoom_mano,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		for (Animation s : new Animation[] { s1, s2 }) {
			s.setRepeatMode(Animation.REVERSE);
			s.setRepeatCount(Animation.INFINITE);
			s.setDuration(150);
		}
		hand_sx.setVisibility(View.VISIBLE);
		hand_dx.setVisibility(View.VISIBLE);
		hand_sx.setAnimation(s1);
		hand_dx.setAnimation(s2);

		// Applause starts here only if this screen is in front and sound is on.
		playOppureRiprendiApplauso();

		// The activity closes itself about 7.1 seconds after the finale begins.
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

	private void cronometroCambioEntrata() {
		count_down_cambio_entrata = new CountDownTimer(500, 250) {
			@Override
			public void onFinish() {
				// The flag is cleared only now, after the old board has left, so the new level
				// accepts taps.
				indovinato = false;
				caricaLivelli(getNextLivello());
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}

	private void cambiaQuadro() {
		// slide_out_bottom is one instance shared by the three option rows. Only slide_out_top
		// gets a listener, and its end drives the next step.
		domanda.startAnimation(slide_out_top);
		for (int i = 0; i < 3; i++) {
			ll_opzione[i].startAnimation(slide_out_bottom);
		}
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
				for (int i = 0; i < 3; i++) {
					ll_opzione[i].setVisibility(View.GONE);
				}
				// Views are hidden first, then 500 ms pass before the next level loads.
				cronometroCambioEntrata();
			}
		});
	}

	/**
	 * Plays the option's clip, then praise or reproach. With sound off a silent clip keeps the
	 * chain, and so the game, moving. The completions arrive on the main looper.
	 */
	public void playSuonoThread(final String operazione, final boolean indovinato) {
		// Earlier game-clip threads are interrupted before this chain starts. animazioneInCorso
		// stays true until the chain's last clip ends.
		interrompiPendingThreads();
		animazioneInCorso = true;
		playSuono = suona(suonoAttivo ? operazione : "silenzio", new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				// If the activity is finishing or destroyed, the chain stops here and nothing is
				// counted.
				if (isFinishing() || isDestroyed()) return;
				interrompiPendingThreads();
				if (indovinato) {
					// The pass is counted when the option clip ends, but the dots update only
					// after the praise clip.
					numeroLivelliSuperati = numeroLivelliSuperati + 1;
					String[] lodi = { "bravissimo", "benissimo", "ottimo", "perfetto" };
					// With sound on, a random index picks one of the four praise clips in lodi.
					String lode = suonoAttivo ? lodi[Utility.getRandomInteger(0, 3)] : "silenzio";
					playSuonoIndovinato = suona(lode, new OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							if (isFinishing() || isDestroyed()) return;
							animazioneInCorso = false;
							aggiornaProgressBar();
							cronometroCambioUscita();
						}
					});
				} else {
					// With sound on, one of two reproach clips is chosen at random.
					String errore = !suonoAttivo ? "silenzio" : Utility.getRandomInteger(1, 2) == 1 ? "sbagliato" : "riprova";
					playSuonoSbagliato = suona(errore, new OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							// Taps reopen when the reproach ends, and the level stays the same.
							animazioneInCorso = false;
						}
					});
				}
			}
		});
	}

	/**
	 * Utility.getSoundId resolves the clip by name, and fine runs later, when the clip ends. The
	 * thread name starts with playSuono, which the tests' clock helper waits on.
	 */
	private Thread suona(final String nome, final OnCompletionListener fine) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				MediaPlayer mp = MediaPlayer.create(context, Utility.getSoundId(context, nome));
				mp.start();
				mp.setOnCompletionListener(fine);
			}
		}, "playSuono");
		thread.start();
		return thread;
	}

	private void lanciaPopupUscita() {
		// After the finale, leaving closes the activity at once without asking.
		if (giocoCompletato) {
			finish();
			return;
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_uscita, (ViewGroup) findViewById(R.id.frame_principale));
		pw = new PopupWindow(context);
		pw.setContentView(layout);
		// Tablets get a popup two thirds wide and three quarters high, and phones get four fifths
		// by nine tenths. On a 1080 x 1920 phone that is 864 x 1728.
		if (Utility.isTablet(this)) {
			pw.setWidth(larghezza - larghezza / 3);
			pw.setHeight(altezza - altezza / 4);
		} else {
			pw.setWidth(larghezza - larghezza / 5);
			pw.setHeight(altezza - altezza / 10);
		}
		// Being focusable lets the popup take the back key and touches while it is shown.
		pw.setFocusable(true);
		pw.setAnimationStyle(R.style.AnimationPopup);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		layout.findViewById(R.id.popup_menu_button_esci).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isShowing check makes a tap after dismissal do nothing.
				if (pw.isShowing()) {
					pw.dismiss();
					finish();
				}
			}
		});
		layout.findViewById(R.id.popup_menu_button_continua).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pw.isShowing()) {
					pw.dismiss();
				}
			}
		});
		pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
		// The game screen dims to half alpha while the popup is up. The dismiss listener restores
		// it whichever way the popup closes.
		schermo.setAlpha(0.5f);
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				schermo.setAlpha(1f);
			}
		});
	}

	private void interrompiPendingThreads() {
		for (Thread t : new Thread[] { playSuono, playSuonoIndovinato, playSuonoSbagliato }) {
			if (t != null) {
				t.interrupt();
			}
		}
	}

	private void fermoCountdown() {
		// Null entries are timers that were never started.
		for (CountDownTimer t : new CountDownTimer[] { count_down_cambio_entrata, count_down_cambio_uscita,
				count_down_festeggia_fine, ritardo }) {
			if (t != null) {
				t.cancel();
			}
		}
	}

	private void playOppureRiprendiApplauso() {
		// All three conditions are needed: this screen in front, sound on, game won. Applause that
		// is already running only gets its volume raised.
		if (isInForeground() && suonoAttivo && giocoCompletato) {
			if (PlaySuonoApplauso.isGiaAvviato()) {
				PlaySuonoApplauso.alzaVolume();
			} else {
				PlaySuonoApplauso.playSuonoThreadApplauso(context);
			}
		}
	}

	@Override
	public void onBackPressed() {
		lanciaPopupUscita();
	}

	@Override
	protected void onResume() {
		// The flag is set first because playOppureRiprendiApplauso below checks it.
		setInForeground(true);
		// Language and icons are reapplied because they may have changed on another screen.
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
		settaIcone();
		playOppureRiprendiApplauso();
		super.onResume();
	}

	@Override
	protected void onPause() {
		setInForeground(false);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Leaving after a win lowers the applause instead of stopping it, so returning can raise
		// it again.
		if (giocoCompletato) {
			PlaySuonoApplauso.abbassaVolume();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (giocoCompletato) {
			PlaySuonoApplauso.interrompi();
		}
		fermoCountdown();
		interrompiPendingThreads();
		// An open popup is dismissed so it does not outlive the activity's window.
		if (pw != null && pw.isShowing()) pw.dismiss();
		for (ParticleSystem ps : emettitori) ps.cancel();
		super.onDestroy();
	}
}
