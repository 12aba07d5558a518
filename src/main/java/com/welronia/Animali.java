/*
 * An Android activity that runs a picture quiz. After an intro animation it loads a random level,
 * shows a question image and up to three option cards, and checks each tap against the level's
 * solution. A correct tap plays the option's sound, then a praise sound, fills one dot of a
 * five-step progress bar and, after short timers, slides the cards out and loads another level. A
 * wrong tap plays the option's sound and then an error sound. Sounds chain through MediaPlayer
 * completion callbacks, and the flags animazioneInCorso and indovinato block taps while a sound
 * plays or after a correct answer. Five correct answers trigger balloons, waving hands and
 * applause, and the screen closes about seven seconds later.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.plattysoft.leonids.ParticleSystem;

public class Animali extends Activity {
	/**
	 * Kept as a field so anonymous listeners and sound threads can reach the activity as a Context
	 * without qualifying this.
	 */
	private Context context = this;
	private LayoutInflater inflater = null;
	private View layout = null;
	private PopupWindow pw;
	private ParticleSystem[] emettitori;
	private RelativeLayout schermo;
	/**
	 * Upper and lower bounds passed to Utility.getRandomInteger when a level is picked;
	 * inizializzaVariabile sets them according to Constants.isFree().
	 */
	private int massimo;
	private int minimo;
	/**
	 * Both level fields start at 0, so the loop in getNextLivello always draws at least once on
	 * the first call.
	 */
	private int livelloCorrente;
	private int ultimoLivelloGiocato;
	private ImageView icon_suono;
	private ImageView icon_lingua;
	private Button home;
	private LinearLayout barra_livelli;
	private ImageView livello_1;
	private ImageView livello_2;
	private ImageView livello_3;
	private ImageView livello_4;
	private ImageView livello_5;
	/**
	 * True from the first sound of a tap until the praise or error sound completes; every option
	 * listener ignores taps while it is set.
	 */
	private boolean animazioneInCorso;
	private int numeroLivelliSuperati;
	private int numeroLivelliDaSuperare;
	private ImageView hand_sx;
	private ImageView hand_dx;
	private ImageView domanda;
	private ImageView opzione_1;
	private ImageView opzione_2;
	private ImageView opzione_3;
	private LinearLayout ll_opzione_1;
	private LinearLayout ll_opzione_2;
	private LinearLayout ll_opzione_3;
	private TextView des_opz_1;
	private TextView des_opz_2;
	private TextView des_opz_3;
	private int larghezza;
	private int altezza;
	/**
	 * The timers are kept in fields so fermoCountdown can cancel them before their onFinish fires
	 * on a destroyed screen.
	 */
	private CountDownTimer count_down_cambio_entrata;
	private CountDownTimer count_down_festeggia_fine;
	private CountDownTimer count_down_cambio_uscita;
	private CountDownTimer ritardo;
	private GameLevel livelli;
	/**
	 * Boxed and null until settaIcone or cambiaSuono reads the preference, so it must be set
	 * before any sound code unboxes it; onResume's call to settaIcone does this before the intro
	 * voice is scheduled.
	 */
	private Boolean suonoAttivo;
	private boolean giocoCompletato = false;
	/**
	 * Thread references are kept only so interrompiPendingThreads can interrupt them.
	 */
	private Thread playSuono;
	private Thread playSuonoIndovinato;
	private Thread playSuonoIniziale;
	private Thread playSuonoSbagliato;
	/**
	 * True once the current level has been answered correctly; cronometroCambioEntrata resets it
	 * just before the next level loads.
	 */
	private boolean indovinato;
	// Le animazioni
	private Animation anim_shake;
	/**
	 * Each option gets its own instance of the same scale animation, so a shake on one option is
	 * never tied to another view's running animation.
	 */
	private Animation anim_shake_opz_1;
	private Animation anim_shake_opz_2;
	private Animation anim_shake_opz_3;
	private Animation fade_in;
	private Animation slide_in_top_delay;
	private Animation slide_out_top;
	private Animation slide_in_bottom_delay_1;
	private Animation slide_in_bottom_delay_2;
	private Animation slide_in_bottom_delay_3;
	private Animation slide_out_bottom;
	private Animation domanda_iniziale;
	private Animation anim_shake_icon_sound;
	private Animation shake_error;
	private Animation shake_domanda;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The saved language is applied before super.onCreate and setContentView, so the layout is
		// inflated after the language change.
		String currentLanguage = SharedPreferencesManager.getCurrentLanguage(context);
		Utility.settaLingua(context, currentLanguage);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animali);
		
		
		// Must run before domandaIniziale, which uses the views and the domanda_iniziale animation
		// loaded here.
		inizializzaVariabile();
		
		domandaIniziale();
	}
	
	
	/**
	 * animazione domanda iniziale
	 */
	private void domandaIniziale() {
		domanda.setVisibility(View.VISIBLE);
		domanda.setImageResource(R.drawable.xxx);
	        domanda.startAnimation(domanda_iniziale);
	        
	        domanda_iniziale.setAnimationListener(new Animation.AnimationListener() {
	            // When the intro ends, the image is cleared and hidden, and only then are the
	            // sound and home buttons wired. Icons are refreshed, the progress bar fades in and
	            // the first level loads, so taps during the intro do nothing.
	            public void onAnimationEnd(Animation arg0) {
	            	domanda.setImageResource(0);	
	            	domanda.setVisibility(View.GONE);
	            	settaListener();
	            	settaIcone();
		        	
		        	barra_livelli.startAnimation(fade_in);
		        	caricaLivelli(getNextLivello());
	            }
	 
	            public void onAnimationRepeat(Animation animation) {
	            }
	 
	            public void onAnimationStart(Animation animation) {
	            	// Schedules the intro voice 1000 ms after the intro animation starts; the 500
	            	// ms tick interval has no effect because onTick is empty.
	            	avviaConRitardo(1000, 500);
	            }
	 
	        });
	}
	
    public void playSuonoIniziale(){
    	// Plays only when sound is on. The MediaPlayer is released in its own completion callback,
    	// so nothing else has to keep a reference to it.
    	if(suonoAttivo){
    		interrompiPendingThreads();
    		
        	playSuonoIniziale = new Thread(new Runnable() {
			    public void run() {
			    	int idSuonoIniziale = R.raw.di_che_animale_si_tratta;
					MediaPlayer mp = MediaPlayer.create(context, idSuonoIniziale);
			        mp.start();
			        
			        mp.setOnCompletionListener(new OnCompletionListener(){
			            @Override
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
	 * Parta la musica con un ritardo tra l'inizio dell'animazione
	 * @param initialWaitTime tempo iniziale
	 * @param interval intervallo
	 */
	private void avviaConRitardo(int initialWaitTime, int interval) {
		 // Only onFinish does anything, so the call is a plain delay of initialWaitTime
		 // milliseconds. With 1000 and 500, the intro voice starts about one second later.
		 ritardo = new CountDownTimer(initialWaitTime, interval) {
				@Override
				public void onFinish() {
					playSuonoIniziale();
				}

				@Override
				public void onTick(long arg0) {
				}
	        }.start();
	}	
		
	/**
	 * Ritorna il livello da visualizzare
	 * @return livello
	 */
	private int getNextLivello() {
		// Redraws until the pick differs from the last level played, so the same level never
		// appears twice in a row. Example: last level 7, the draws give 7 and then 42, and the
		// method returns 42 and stores it as the last level played.
		while (livelloCorrente == ultimoLivelloGiocato) {
			livelloCorrente = Utility.getRandomInteger(minimo, massimo);
		} 	
		ultimoLivelloGiocato = livelloCorrente;
		return livelloCorrente;
	}

	/**
	 * Inizializza le variabili
	 */
	private void inizializzaVariabile() {
		schermo = (RelativeLayout) findViewById(R.id.my_frame_animali);
		// Screen size in pixels, used later to size the exit popup.
		altezza = getResources().getDisplayMetrics().heightPixels;
		larghezza = getResources().getDisplayMetrics().widthPixels;

		
		
		// range livelli
		if (Constants.isFree()) {
			// La versione free
			minimo = 1;
			// The free build draws levels between 1 and 130, the full build between 1 and 240.
			massimo = 130;	
		} else {
			// La versione full
			minimo = 1;
			massimo = 240;
		}
		
		// Risposta indovinata
		indovinato = false;
		
		//Ultimo giocato
		ultimoLivelloGiocato = 0;
		livelloCorrente = 0;

		// Flag animazione
		animazioneInCorso = false;

		// Livelli
		numeroLivelliSuperati = 0;
		// The game ends when numeroLivelliSuperati reaches this value; cronometroCambioUscita
		// compares the two.
		numeroLivelliDaSuperare = 5;

		// Icone
		icon_suono = (ImageView) findViewById(R.id.icon_suono);

		// Home
		home = (Button) findViewById(R.id.home);

		// Progress bar, il layout
		barra_livelli = (LinearLayout) findViewById(R.id.barra_livelli);

		// I vari layout
		ll_opzione_1 = (LinearLayout) findViewById(R.id.ll_opzione_1);
		ll_opzione_2 = (LinearLayout) findViewById(R.id.ll_opzione_2);
		ll_opzione_3 = (LinearLayout) findViewById(R.id.ll_opzione_3);

		// Progress bar
		livello_1 = (ImageView) findViewById(R.id.livello_1);
		livello_2 = (ImageView) findViewById(R.id.livello_2);
		livello_3 = (ImageView) findViewById(R.id.livello_3);
		livello_4 = (ImageView) findViewById(R.id.livello_4);
		livello_5 = (ImageView) findViewById(R.id.livello_5);

		// Animazioni mani
		hand_sx = (ImageView) findViewById(R.id.hand_sx);
		hand_dx = (ImageView) findViewById(R.id.hand_dx);

		// Immagini del gioco
		domanda = (ImageView) findViewById(R.id.domanda);
		opzione_1 = (ImageView) findViewById(R.id.opzione_1);
		opzione_2 = (ImageView) findViewById(R.id.opzione_2);
		opzione_3 = (ImageView) findViewById(R.id.opzione_3);

		// Descrizioni delle domande
		des_opz_1 = (TextView) findViewById(R.id.opzione_1_desc);
		des_opz_2 = (TextView) findViewById(R.id.opzione_2_desc);
		des_opz_3 = (TextView) findViewById(R.id.opzione_3_desc);

		// L'animazione della domanda iniziale
		domanda_iniziale = AnimationUtils.loadAnimation(getApplicationContext(),
				 R.anim.scale_in_fade_in_scale_out_fade_out);
		
			
		// Carico tutte le animazioni
		anim_shake = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		anim_shake_opz_1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		anim_shake_opz_2 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		anim_shake_opz_3 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		slide_in_top_delay = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_top_delay);
		slide_out_top= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_top);
		slide_in_bottom_delay_1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_bottom_delay_1);
		slide_in_bottom_delay_2 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_bottom_delay_2);
		slide_in_bottom_delay_3 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_bottom_delay_3);
		slide_out_bottom = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_bottom);
		fade_in = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.abc_fade_in);
		shake_error = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shake_error);
		anim_shake_icon_sound = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_in_out);
		shake_domanda = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shake_domanda);
	
		//Bandiere
		icon_lingua = (ImageView) findViewById(R.id.icon_lingua);
	}

	
	//Inizializza tutti i listener
	private void settaListener() {
		// L'icona dell'altoparlante: attiva/disattiva l'audio e cambia l'icona
		icon_suono.setOnClickListener(new View.OnClickListener() {
			// Each tap starts the icon shake; the sound toggle itself happens in the animation's
			// end callback.
			public void onClick(View view) {
				cambiaSuono();				
			}
		});

		// L'icona dell'home: apre il popup di uscita
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {			
				// The home button and the back key (onBackPressed) lead to the same exit popup.
				lanciaPopupUscita();
			}
		});
	}
	
	
	/**
	 * Cambio icon suono
	 */
	private void cambiaSuono() {
		// The preference is toggled only when the shake ends, so a tap followed by leaving the
		// screen mid-animation changes nothing.
		icon_suono.startAnimation(anim_shake_icon_sound);
       
        anim_shake_icon_sound.setAnimationListener(new Animation.AnimationListener() {
        	public void onAnimationEnd(Animation arg0) {
        		if (suonoAttivo) {
        			// Lo disattivo
        			SharedPreferencesManager.setSuonoTasti(context, false);
        			// The preference is written and then read back, so suonoAttivo always mirrors
        			// what was stored.
        			suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
        			
        			// If the game is already won, muting also lowers the applause that is playing.
        			if (giocoCompletato) {
        				PlaySuonoApplauso.abbassaVolume();
            		}		
        		} else {
        			// Lo attivo
        			SharedPreferencesManager.setSuonoTasti(context, true);
        			suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
        			
        			// Unmuting restarts or raises the applause only when the game is complete and
        			// the screen is in the foreground; playOppureRiprendiApplauso checks both.
        			playOppureRiprendiApplauso();

        		}	
        		
        		settaIcone();
            }
	 
            public void onAnimationRepeat(Animation animation) {
            }
	 
            public void onAnimationStart(Animation animation) {
            }
        });
		
			
		
	}
	
	
	/**
	 * Setto l'icona del suono
	 */
	private void settaIcone() {
		// Icona suono
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);

		// Also refreshes suonoAttivo from preferences, which is why onResume calls this before any
		// sound logic.
		if (suonoAttivo) {
			//attivo - musica on
			icon_suono.setImageResource(R.drawable.sound_on);
		} else {
			//disattivo - musica off
			icon_suono.setImageResource(R.drawable.sound_off);
		}
		
		// Icona lingua
		String currentLanguage = SharedPreferencesManager.getCurrentLanguage(context);
		// The comparison is case-insensitive, so "IT" also matches Italian. Any language other
		// than Italian, including English, shows the GB flag.
		if (currentLanguage.toLowerCase().equals("en")) {
			//inglese
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		} else if (currentLanguage.toLowerCase().equals("it")) {
			//italiano
			icon_lingua.setImageResource(R.drawable.bandierina_it);
		} else {
			//default
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		}
	
	}
		
	
	/**
	 * Carico le informazioni sul livello
	 * 
	 * @param nLivello
	 *            numero livello
	 */
	private void caricaLivelli(int nLivello) {
		// Dichiarazioni
		livelli = null;

		// Leggo i dati del livello
		GameCore gCore = new GameCore(this);
		// A new GameCore is built for every level load.
		try {
			livelli = gCore.getInfoQuadro(Utility.QuadroAnimali, nLivello);
		} catch (Exception e) {
			// If reading fails, livelli stays null and settaImmagini fails on its first field
			// access. Its own catch logs the error, so the options stay cleared and the error is
			// only logged.
			Log.e("ANIMALI", "caricaLivelli " + e.getMessage());
		}

		// Passes the loaded level as a parameter; the click listeners capture this parameter, so
		// each listener answers for the level loaded in this call.
		settaImmagini(livelli);

	}

	/**
	 * Setto le immagini
	 */
	private void settaImmagini(GameLevel livelli) {
		try {
		    // Azzero le immagini
			opzione_1.setImageResource(0);
			opzione_2.setImageResource(0);
			opzione_3.setImageResource(0);

			// Azzero le descrizioni
			des_opz_1.setText("");
			des_opz_2.setText("");
			des_opz_3.setText("");
		
			// Preparo le immagini
			int idDomanda = Utility.getImmagineId(this, livelli.domanda);
			
			// A resource id of 0 or less means no image was found, and the question image is then
			// neither shown nor animated.
			if (idDomanda > 0) {
				
				domanda.setImageResource(idDomanda); 
				domanda.startAnimation(slide_in_top_delay);
				domanda.setVisibility(View.VISIBLE);
					
		
				// Once the question has slid in from the top, it is shaken to draw attention.
				slide_in_top_delay.setAnimationListener(new Animation.AnimationListener() {
		            public void onAnimationEnd(Animation arg0) {
		          	   domanda.startAnimation(shake_domanda);				                
		            }
		
		            public void onAnimationRepeat(Animation animation) {
		            }
		
		            public void onAnimationStart(Animation animation) {
		            }
		
		        });
				
			}
			
			// Stesso discorso per le altre domande
			int id_0 = Utility.getImmagineId(this, livelli.opz_1);
			int id_1 = Utility.getImmagineId(this, livelli.opz_2);
			int id_2 = Utility.getImmagineId(this, livelli.opz_3);

			// Visualizzo le immagini
			if (id_0 > 0) {
				opzione_1.setImageResource(id_0);
				opzione_1.setVisibility(View.VISIBLE);

				des_opz_1.setText(livelli.des_opz_1);

				// Listener per controllare la risposta utente
				ll_opzione_1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						System.out.println("###1### livelli.opz_1:" + livelli.opz_1 + " - livelli.sol:" + livelli.sol);
						
						// Taps are ignored while a sound chain runs or after this level is already
						// solved.
						if (!animazioneInCorso && !indovinato) {
							((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(50);
							// Correctness compares the option's description text with livelli.sol,
							// not the image name. The sound is derived from the image name via
							// Utility.pulisciNomeMp3.
							if (livelli.des_opz_1.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1), true);
								opzione_1.startAnimation(anim_shake_opz_1);
								// particle system
								new ParticleSystem(Animali.this, 50, R.drawable.stella, 1000).setFadeOut(1000).setSpeedRange(0.1f, 0.3f).oneShot(opzione_1, 100);
								// Set right away, not when the sound ends, so a second tap on any
								// option during the praise sequence is ignored.
								indovinato = true;
							} else {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_1), false);
								opzione_1.startAnimation(shake_error);
							}
						} 
					}
				});
			}

			if (id_1 > 0) {
				opzione_2.setImageResource(id_1);
				opzione_2.setVisibility(View.VISIBLE);
				des_opz_2.setText(livelli.des_opz_2);

				// Listener per controllare la risposta utente
				ll_opzione_2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						System.out.println("###2### livelli.opz_2:" + livelli.opz_2 + " - livelli.sol:" + livelli.sol);		
						
						
						// Same rule as option 1: ignore taps during a sound chain or once the
						// level is solved.
						if (!animazioneInCorso&& !indovinato) {
							((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(50);
							// Correct when this option's description equals the solution text.
							if (livelli.des_opz_2.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2), true);
								opzione_2.startAnimation(anim_shake_opz_2);
								// particle system
								new ParticleSystem(Animali.this, 50, R.drawable.stella, 1000).setFadeOut(1000).setSpeedRange(0.1f, 0.3f).oneShot(opzione_2, 100);
								indovinato = true;
							} else {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_2), false);
								opzione_2.startAnimation(shake_error);
							}
						} 
					}
				});

			}

			if (id_2 > 0) {
				opzione_3.setImageResource(id_2);
				opzione_3.setVisibility(View.VISIBLE);
				des_opz_3.setText(livelli.des_opz_3);

				// Listener per controllare la risposta utente
				ll_opzione_3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						System.out.println("###3### livelli.opz_3:" + livelli.opz_3 + " - livelli.sol:" + livelli.sol);		
						
						// Same guard as the other two options.
						if (!animazioneInCorso  && !indovinato) {
							((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(50);
							// Correct when this option's description equals the solution text.
							if (livelli.des_opz_3.equals(livelli.sol)) {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3), true);
								opzione_3.startAnimation(anim_shake_opz_3);
								// particle system
								new ParticleSystem(Animali.this, 50, R.drawable.stella, 1000).setFadeOut(1000).setSpeedRange(0.1f, 0.3f).oneShot(opzione_3, 100);
								indovinato = true;
							} else {
								playSuonoThread(Utility.pulisciNomeMp3(livelli.opz_3), false);
								opzione_3.startAnimation(shake_error);
							}
						} 
					}
				});
			}
			
			
			
			
			// Containers are made visible and animated only after their listeners are set; three
			// separate slide-in animations are used, one per container.
			if (id_0 > 0) {
				ll_opzione_1.setVisibility(View.VISIBLE);
				ll_opzione_1.startAnimation(slide_in_bottom_delay_1);
			}
			
			if (id_1 > 0) {
				
				ll_opzione_2.setVisibility(View.VISIBLE);
				ll_opzione_2.startAnimation(slide_in_bottom_delay_2);
			}
			
			if (id_2 > 0) {
				ll_opzione_3.setVisibility(View.VISIBLE);
				ll_opzione_3.startAnimation(slide_in_bottom_delay_3);
			}	
					
			
			
		} catch (Exception e) {
			// Any failure, including a null level, is logged and stops the method, leaving
			// whatever was already set on screen.
			Log.e("ANIMALI", "settaImmagini " + e.getMessage());
		}
	}

	
	/**
	 * Incremento la progress bar dei livelli
	 */
	private void aggiornaProgressBar() {
		// Each branch repaints every dot up to the current count and shakes only the newest one.
		// Example: at 3, dots 1 to 3 turn green, dot 3 shakes, and the bar gets the
		// barra_grigia_verde_2 background. A count of 1 leaves the bar background unchanged; 0 or
		// values above 5 change nothing.
		if (numeroLivelliSuperati == 1) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_1.startAnimation(anim_shake);
		}
		if (numeroLivelliSuperati == 2) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_2.startAnimation(anim_shake);

			// Aggiorno la barra livelli
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_1);
		}
		if (numeroLivelliSuperati == 3) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_3.startAnimation(anim_shake);

			// Aggiorno la barra livelli
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_2);
		}
		if (numeroLivelliSuperati == 4) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_4.startAnimation(anim_shake);
			// Aggiorno la barra livelli
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_3);
		}
		if (numeroLivelliSuperati == 5) {
			livello_1.setImageResource(R.drawable.punto_verde);
			livello_2.setImageResource(R.drawable.punto_verde);
			livello_3.setImageResource(R.drawable.punto_verde);
			livello_4.setImageResource(R.drawable.punto_verde);
			livello_5.setImageResource(R.drawable.punto_verde);
			livello_5.startAnimation(anim_shake);

			// Aggiorno la barra livelli
			barra_livelli.setBackgroundResource(R.drawable.barra_grigia_verde_4);
		}
	}

	/**
	 * Ritardo il cambio del quiz
	 */
	private void cronometroCambioUscita() {
		// Waits 500 ms after the praise sound. The game is marked complete before festeggiaFine
		// runs, because the applause inside it starts only when giocoCompletato is true.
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
			public void onTick(long arg0) {
			}
		}.start();
	}

	/**
	 * Animazione di chiusura con particelle e animazioni alle mani
	 */
	private void festeggiaFine() {
		// Disabilito i tasti
		opzione_1.setOnClickListener(null);
		opzione_2.setOnClickListener(null);
		opzione_3.setOnClickListener(null);

		 // On tablets the balloons are drawn at double scale and the hands are scaled by 1.5.
		 float scala = 1;
		 float factor = 1;
		 
		 //tablet
	     if(Utility.isTablet(this)) {
	    	 scala = 2;
	    	 factor = 1.5f;
	     }
		
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);

		// Particle system
		ParticleSystem ps = new ParticleSystem(this, 100, R.drawable.palloncino_verde, 3000);
		ps.setScaleRange(scala, scala);
		ps.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps.setFadeOut(2500);
		ps.emitWithGravity(footer, Gravity.BOTTOM, 2);

		ParticleSystem ps1 = new ParticleSystem(this, 100, R.drawable.palloncino_arancione, 3000);
		ps1.setScaleRange(scala, scala);
		ps1.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps1.setFadeOut(2500);
		ps1.emitWithGravity(footer, Gravity.BOTTOM, 2);

		ParticleSystem ps2 = new ParticleSystem(this, 100, R.drawable.palloncino_blu, 3000);
		ps2.setScaleRange(scala, scala);
		ps2.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps2.setFadeOut(2500);
		ps2.emitWithGravity(footer, Gravity.BOTTOM, 2);

		ParticleSystem ps3 = new ParticleSystem(this, 100, R.drawable.palloncino_rosso, 3000);
		ps3.setScaleRange(scala, scala);
		ps3.setSpeedModuleAndAngleRange(0.1f, 0.2f, 260, 280);
		ps3.setFadeOut(2500);
		ps3.emitWithGravity(footer, Gravity.BOTTOM, 2);
		// Kept so onDestroy can cancel the emitters.
		emettitori = new ParticleSystem[] { ps, ps1, ps2, ps3 };

		
		// With a tablet factor of 1.5, a hand pulses between scale 1.5 and 1.35; on phones it
		// pulses between 1.0 and 0.9.
		float fromX = 1.0f * factor;
		float toX = 0.9f * factor;
		float fromY = 1.0f * factor;
		float toY = 0.9f * factor;

		// to mano sinistra
		Animation mano_sinistra = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1);
		mano_sinistra.setRepeatMode(Animation.REVERSE);
		mano_sinistra.setRepeatCount(Animation.INFINITE);
		mano_sinistra.setDuration(150);

		// to mano destra
		Animation mano_destra = new ScaleAnimation(toX, fromX, toY, fromY, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1);
		mano_destra.setRepeatMode(Animation.REVERSE);
		mano_destra.setRepeatCount(Animation.INFINITE);
		mano_destra.setDuration(150);

		hand_sx.setVisibility(View.VISIBLE);
		hand_dx.setVisibility(View.VISIBLE);

		hand_sx.setAnimation(mano_sinistra);
		hand_dx.setAnimation(mano_destra);
		
		// Starts the applause now that giocoCompletato is true.
		playOppureRiprendiApplauso();
		
		// Closes the screen after 7100 ms of celebration.
		count_down_festeggia_fine = new CountDownTimer(7100, 1000) {
			@Override
			public void onFinish() {
				finish();
			}

			@Override
			public void onTick(long arg0) {
			}

		}.start();

	}

	
	/**
	 * Ritardo il cambio del quiz
	 */
	private void cronometroCambioEntrata() {
		// After another 500 ms, the solved flag is cleared before the next level loads, so taps on
		// the new level are accepted.
		count_down_cambio_entrata = new CountDownTimer(500, 250) {
			@Override
			public void onFinish() {
				indovinato = false;
				caricaLivelli(getNextLivello());
			}

			@Override
			public void onTick(long arg0) {
			}
		}.start();
	}

	
	/**
	 * Animazione uscita vecchio quadro e entrata nuovo
	 */
	private void cambiaQuadro() {
			// All four views slide out. Only the end of slide_out_top drives the next step, and
			// the three option containers share one slide_out_bottom instance.
			domanda.startAnimation(slide_out_top);
			ll_opzione_1.startAnimation(slide_out_bottom);
			ll_opzione_2.startAnimation(slide_out_bottom);
			ll_opzione_3.startAnimation(slide_out_bottom);
			
	        slide_out_top.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationEnd(Animation arg0) {
	            	// Hiding everything before the new level loads means settaImmagini reveals
	            	// only the containers that have an image.
	            	domanda.setVisibility(View.GONE);
	            	ll_opzione_1.setVisibility(View.GONE);
	            	ll_opzione_2.setVisibility(View.GONE);
	            	ll_opzione_3.setVisibility(View.GONE);
	            	
	            	cronometroCambioEntrata();
	            }
	 
	            public void onAnimationRepeat(Animation animation) {
	            }
	 
	            public void onAnimationStart(Animation animation) {	            
	            }
	        });
	}	
	
		
	/**
	 * Play suono associato al testo
	 * 
	 * @param operazione nome del suono da riprodurre
	 * @param indovinato true se la risposta e' corretta
	 */
	public void playSuonoThread(final String operazione, final boolean indovinato) {
		// Sets the busy flag on the UI thread before the sound thread starts, so a second tap is
		// blocked at once.
		interrompiPendingThreads();	
		animazioneInCorso = true;	
		
		playSuono = new Thread(new Runnable() {
		    public void run() {

		    	// When muted, the "silenzio" sound is played instead, so the completion callback
		    	// still fires and the praise or error chain and the level timers keep running.
		    	int idSuono = suonoAttivo ? Utility.getSoundId(context, operazione) : Utility.getSoundId(context, "silenzio");
				// This thread has no Looper, so MediaPlayer delivers its completion callback on
				// the main thread; the UI updates in the callback therefore run on the UI thread.
				MediaPlayer mp = MediaPlayer.create(context, idSuono);
				mp.start();
				
				mp.setOnCompletionListener(new OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        // Once the screen is closing, the chain plays no further sound and starts no timer.
                        if (isFinishing() || isDestroyed()) return;
                        
                        // Here indovinato is the method parameter, not the field. A correct answer
                        // increments the count before the praise sound, so aggiornaProgressBar
                        // later sees the new value.
                        if (indovinato) {
                        	numeroLivelliSuperati++;
                        	playSuonoThreadIndovinato();
                        } else {
                        	playSuonoThreadSbagliato();
                        }
                    }
                });
		    }		
		
		}, "playSuono");
		playSuono.start();


	}

	/**
	 * Audio per quando le risposta e' corretta
	 */
	private void playSuonoThreadIndovinato() {
		interrompiPendingThreads();
		playSuonoIndovinato = new Thread(new Runnable() {
		    public void run() {
		    	int idSuono;
 
		    	if (suonoAttivo) {
		    		// Values 1, 2 and 3 pick the first three praise clips; any other value picks
		    		// "perfetto".
		    		int numeroRandom = Utility.getRandomInteger(1, 4);
					
					if (numeroRandom == 1) {
						idSuono = Utility.getSoundId(context, "bravissimo");
					} else if (numeroRandom == 2) {
						idSuono = Utility.getSoundId(context, "benissimo");
					}  else if (numeroRandom == 3) {
						idSuono = Utility.getSoundId(context, "ottimo");
					} else {
						idSuono = Utility.getSoundId(context, "perfetto");
					} 
				} else {
					idSuono = Utility.getSoundId(context, "silenzio");
				}
				
			    MediaPlayer mp = MediaPlayer.create(context, idSuono);
				mp.start();
				
				mp.setOnCompletionListener(new OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        // Once the praise ends: taps are reopened, the next dot is filled, and the
                        // 500 ms exit timer starts, which either changes the level or ends the
                        // game.
                        if (isFinishing() || isDestroyed()) return;
                        
                        // Fine animazione
                        animazioneInCorso = false;
                        
                        //aggiorno la progess bar dei livelli
                        aggiornaProgressBar();
                        //cambio immagini dopo un tot di secondi
                        cronometroCambioUscita();                
                    }
                });
    	    }		
		
		}, "playSuonoIndovinato");
		playSuonoIndovinato.start();

	}

	/**
	 * Audio per quando le risposta NON e' corretta
	 */
	private void playSuonoThreadSbagliato() {
		interrompiPendingThreads();
		playSuonoSbagliato = new Thread(new Runnable() {
		    public void run() {
		    	int idSuono;
		    	
		    	if (suonoAttivo) {
		    		// A draw of 1 picks "sbagliato"; anything else picks "riprova".
		    		int numeroRandom = Utility.getRandomInteger(1, 2);
		    		
					if (numeroRandom == 1) {
						idSuono = Utility.getSoundId(context, "sbagliato");
					}  else {
						idSuono = Utility.getSoundId(context, "riprova");
					} 
				} else {
					idSuono = Utility.getSoundId(context, "silenzio");
				}
				
			    MediaPlayer mp = MediaPlayer.create(context, idSuono);
				mp.start();
				
				mp.setOnCompletionListener(new OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Only reopens taps. There is no timer or level change, so the user
                        // retries the same level.
                        mp.release();
                        
                        // Fine animazione
                        animazioneInCorso = false;                                     
                    }
                });
    	    }		

		}, "playSuonoSbagliato");
		playSuonoSbagliato.start();
	}


	
	/**
	 * Carica l'animazione per il popup di uscita dal gioco
	 */
	private void lanciaPopupUscita() {
		// Before the game is won, the popup asks for confirmation; after it is won, home and back
		// close the screen directly.
		if (!giocoCompletato) {
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.popup_uscita, (ViewGroup) findViewById(R.id.frame_principale));

			// Setto le dimensioni del popup
			try {
				pw = new PopupWindow(context);
				pw.setContentView(layout);

				if(Utility.isTablet(this)) {
					// Tablets use 2/3 of the width and 3/4 of the height; phones use 4/5 and 9/10.
					// Example: a 1080x1920 phone gets a 864x1728 popup.
					pw.setWidth(larghezza - larghezza / 3);
					pw.setHeight(altezza - altezza / 4); 
				} else {
					// Si adatta bene al cellullare
					pw.setWidth(larghezza - larghezza / 5);
					pw.setHeight(altezza - altezza / 10); 
				}
				
				// Focusable, so the back key and outside touches go to the popup while it shows.
				pw.setFocusable(true);
				pw.setAnimationStyle(R.style.AnimationPopup);
				pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pw.update();

			} catch (Exception e) {
				Log.e("ANIMALI", "lanciaPopupUscita " + e.getMessage());
			}

			// Leaving dismisses the popup first and then finishes the activity.
			Button esci = (Button) layout.findViewById(R.id.popup_menu_button_esci);
			esci.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (pw != null && pw.isShowing()) {
						// Chiudo il popup
						pw.dismiss();
						// Torno alla pagina di selezione dei giochi
						finish();
					}
				}
			});

			Button continua_gioco = (Button) layout.findViewById(R.id.popup_menu_button_continua);
			continua_gioco.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (pw != null && pw.isShowing()) {
						// Chiudo il popup
						pw.dismiss();
					}
				}
			});

			pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
			// The game screen is dimmed while the popup shows; the dismiss listener restores full
			// opacity however the popup closes.
			schermo.setAlpha((float) 0.5);
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Quando il popup si chiude
					schermo.setAlpha((float) 1);
				}
			});
		} else {
			// Quando ho cliccato il tasto back ma il gioco e' completato: esco
			finish();
		}

	}

	
	/**
	 * Interrompo tutti i thread del suono
	 * 
	 */
	private void interrompiPendingThreads() {
		// The null checks cover calls made before any sound thread has been created.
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
	 * Fermo i countdown
	 * 
	 */
	private void fermoCountdown() {
		// Each timer is cancelled only if it was ever created.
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
	 * Fermo i thread del suono e il conteggio timer per il cambio fermo
	 * 
	 * 
	 */
	private void fermaCoundownEThreads() {
		// Used on destroy, so no timer or sound callback drives the screen afterwards.
		fermoCountdown();
		interrompiPendingThreads();
		
	}
	
	private void playOppureRiprendiApplauso() {
		// Applause plays only while this screen is in the foreground, sound is on and the game is
		// won. An already-started applause is turned back up instead of being started again.
		if (StatoActivities.getAnimaliIsInForeground()) {
			if (suonoAttivo && giocoCompletato) {
				if(PlaySuonoApplauso.isGiaAvviato()) {
					PlaySuonoApplauso.alzaVolume();
				} else {
					// Lancio il suono se e solo se il gioco e' completo
					PlaySuonoApplauso.playSuonoThreadApplauso(this.context);
				}
			}
		}
	}
	
	/**
	 * Gestisco il tasto indietro
	 */
	@Override
	public void onBackPressed() {
		// The back key goes through the same exit popup as the home button.
		lanciaPopupUscita();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// The foreground flag is set before playOppureRiprendiApplauso, which checks it, so
		// returning to a won game brings the applause back up.
		StatoActivities.setAnimaliIsInForeground(true);
		String currentLanguage = SharedPreferencesManager.getCurrentLanguage(context);
		Utility.settaLingua(context, currentLanguage);
		// Rereads the sound and language preferences, which may have changed while the screen was
		// hidden.
		settaIcone();
		
		playOppureRiprendiApplauso();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Clearing the flag stops cambiaSuono and onResume logic from starting applause while the
		// screen is not in front.
		StatoActivities.setAnimaliIsInForeground(false);
		super.onPause();
	}

	@Override
	protected void onStop() {
		//lo abbasso solo se il gioco e' completato e sono fuori dal gioco
		if (giocoCompletato) {
			// Leaving a won game lowers the applause rather than stopping it, so onResume can
			// raise it again.
			PlaySuonoApplauso.abbassaVolume();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Quando l'activity stoppa completamente
		// blocco l'applauso solo se il gioco e' stato completato
		if (giocoCompletato) {
			// The applause is stopped for good only when the game was won, because only then was
			// it started.
			PlaySuonoApplauso.interrompi();
		}
		
		fermaCoundownEThreads();
		// A still-showing exit popup is closed together with the activity.
		if (pw != null && pw.isShowing()) pw.dismiss();
		// Cancels the balloon emitters created by festeggiaFine, if it ran.
		if (emettitori != null) for (ParticleSystem ps : emettitori) ps.cancel();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
