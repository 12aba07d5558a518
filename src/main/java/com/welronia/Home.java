/*
 * An Android activity that serves as the app's home menu: seven tiles each open a section screen,
 * plus a flag icon for language and a speaker icon for button sounds. onCreate applies the stored
 * language, looks up the views, sets icons and tile images, plays a staggered intro pulse on the
 * tiles and installs the click listeners. A tile tap may first show a premium popup in free
 * builds. Otherwise all tile listeners are removed, a tap animation runs, and avviaConRitardo
 * waits 500 ms and then starts the target activity. Sums and subtractions open a difficulty popup
 * in premium builds and the Info screen otherwise. The fields fermaSuono, stoScegliendo and
 * difficolta carry state between callbacks, and onResume resets all three and reinstalls the
 * listeners.
 */
package com.welronia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Home extends Activity {

	/**
	 * Root layout of the screen; it is set to half alpha while any of the three popups is showing,
	 * and each popup's dismiss listener restores it to full alpha.
	 */
	private RelativeLayout schermo;

	/**
	 * Screen height and width in pixels, read once in inizializzaVariabile and used only to size
	 * the popups.
	 */
	private int altezza;
	private int larghezza;

	/**
	 * Menu tiles. Once a navigation starts, the click listeners of all seven are cleared so a
	 * second tap cannot start another one, and aggiungiListener reinstalls them in onResume.
	 */
	private ImageView vai_a_colori;
	private ImageView vai_a_numeri;
	private ImageView vai_a_lettere;
	private ImageView vai_a_animali;
	private ImageView vai_a_piante;
	private ImageView vai_a_somme;
	private ImageView vai_a_sottrazioni;

	private ImageView icon_lingua;
	private ImageView icon_suono;

	/**
	 * The activity itself, used as the Context for preferences, inflation, popups and MediaPlayer.
	 */
	private Context context = this;
	/**
	 * Inflater and content view for the language popup; the P and D pairs below serve the premium
	 * and difficulty popups.
	 */
	private LayoutInflater inflater = null;
	private View layout = null;

	private LayoutInflater inflaterP = null;
	private LayoutInflater inflaterD = null;
	private View layoutP = null;
	private View layoutD = null;

	/**
	 * When true, onPause and togliSuono lower the background music volume. It is set false just
	 * before opening Info, finishing on back, or recreating after a language change, so the
	 * onPause that follows leaves the volume untouched.
	 */
	private boolean fermaSuono = true;

	/**
	 * Most recent sound-effect thread; it is interrupted before a new one starts and on pause,
	 * stop and destroy.
	 */
	private Thread playSuono;

	/**
	 * Each view gets its own instance of the same resource animation, because setAnimationListener
	 * on a shared instance would replace another view's listener.
	 */
	private Animation anim_shake_numeri;
	private Animation anim_shake_animali;
	private Animation anim_shake_lettere;
	private Animation anim_shake_colori;
	private Animation anim_shake_piante;
	private Animation anim_shake_somme;
	private Animation anim_shake_sottrazioni;
	private Animation anim_shake_icon_lingua;
	private Animation anim_shake_icon_sound;

	private PopupWindow pw;

	// Popup premium
	private PopupWindow pwP;

	/**
	 * Free-build limits. At most 2 premium popups per calendar day, persisted as "day-count", and
	 * at most 1 per activity instance, because the counter is a field that starts again at 0
	 * whenever the activity is created, including after recreate.
	 */
	private int maxNumPopupXGiorno = 2;
	private int maxNumPopupXSessione = 1;
	private int countNumPopupXSessione = 0;
	private Animation shakerP;

	// Popup scelta difficolta
	private PopupWindow pwD;

	/**
	 * True from avviaConRitardo until the next onResume; while it is true, onBackPressed does not
	 * finish the activity.
	 */
	private boolean stoScegliendo = false;
	private Animation shakerD;
	private CountDownTimer ritardo;
	/**
	 * Level picked in the difficulty popup, either "FACILE" or "DIFFICILE". It stays null when the
	 * popup is closed without a choice, it is passed to Somme or Sottrazioni as the DIFFICOLTA
	 * extra, and onResume clears it.
	 */
	private String difficolta = null;
	/**
	 * Cached key-sound preference, refreshed by settaIcone. It is unboxed in several places, so
	 * settaIcone must run before any click can reach playSuonoThread.
	 */
	private Boolean suonoAttivo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before setContentView so that whatever locale it sets is already in effect when
		// the layout's resources are resolved.
		Utility.settaLingua(context, SharedPreferencesManager.getCurrentLanguage(context));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// Must come first, because every later step dereferences the views and animations that it
		// assigns.
		inizializzaVariabile();

		settaIcone();

		settaImmagini();

		// Uses its own local animations for the intro pulse, separate from the tap animations held
		// in fields.
		shakeImagesInit();

		aggiungiListener();

	}

	/**
	 * Returns 1 when the premium popup was shown, and the caller then skips navigation for this
	 * tap; it returns 0 otherwise, and always returns 0 when Constants.isFree() is false.
	 */
	private int mostraPopupPremium() {
		if (Constants.isFree()) {

			// controllo se ho gia raggiunto il massimo numero di popup premium
			// che posso mostrare al giorno

			String data = new SimpleDateFormat("yyyyMMdd-mm", Locale.US).format(new Date());

			// The pattern yields the day key before the dash and the minute of the hour (0-59)
			// after it. For example, a tap at minute 35 gives minuti 35, and the popup is skipped
			// because 35 % 5 is 0 only for minutes 0, 5, 10 and so on.
			String oggiString = data.split("-")[0];
			int minuti = Integer.parseInt(data.split("-")[1]);
			// The stored value must have the form "day-count" with a numeric count, otherwise the
			// split or the parse fails.
			int numeroPopupGiaVisualizzati = Integer.parseInt(SharedPreferencesManager.getPopupGiornalieroPremium(context).split("-")[1]);

			// Count this popup would have today. If the stored entry is for today with count 1, s
			// is 2 and passes the limit of 2; with count 2, s is 3 and the popup is skipped. If
			// the stored day differs, the count restarts at 1.
			int s;

			if (SharedPreferencesManager.getPopupGiornalieroPremium(context).split("-")[0].equals(oggiString)) {
				// siamo nello stesso giorno dell'ultimo popup salvato
				s = numeroPopupGiaVisualizzati + 1;
			} else {
				// siamo in un giorno successivo a quello dell'ultimo popup
				// salvato
				s = 1;
			}

			// mostro il popup solo nei minuti multipli di 5
			if (minuti % 5 == 0 && s <= maxNumPopupXGiorno && countNumPopupXSessione < maxNumPopupXSessione) {

				// Counted before showing, so every later tap in this instance fails the session
				// check and navigates.
				countNumPopupXSessione++;

				// Persists today's day key with the new count; that count is what the next call
				// reads back.
				SharedPreferencesManager.setPopupGiornalieroPremium(context, oggiString + "-" + s);

				inflaterP = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				layoutP = inflaterP.inflate(R.layout.popup_premium, (ViewGroup) findViewById(R.id.frame_principale));

				try {
					pwP = new PopupWindow(context);
					pwP.setContentView(layoutP);

					// Tablets get a popup 2/3 of the width and 3/4 of the height; phones get 4/5
					// and 9/10. With integer division, a 1080 px wide phone gives 1080 - 216 = 864
					// px.
					if (Utility.isTablet(this)) {
						pwP.setWidth(larghezza - larghezza / 3);
						pwP.setHeight(altezza - (altezza / 4));

					} else {
						pwP.setWidth(larghezza - larghezza / 5);
						pwP.setHeight(altezza - (altezza / 10));
					}
					// Focusable, so the popup receives touches and the back key ahead of the
					// activity.
					pwP.setFocusable(true);
					pwP.setAnimationStyle(R.style.AnimationPopup);
					pwP.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					pwP.update();

				} catch (Exception e) {
				}

				// Tapping the logo opens the store page of the premium package, falling back to a
				// web link.
				final ImageView app4kids_premim = (ImageView) layoutP.findViewById(R.id.logo_app4kids_goto_premium);
				app4kids_premim.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						final Intent intent;
						try {
							String package_welronia_premium = getResources().getString(R.string.package_welronia_premium);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_welronia_premium));
							startActivity(intent);

						} catch (ActivityNotFoundException anfe) {
							// store non disponibile: apro il link web
							String linkWelroNiaPremium = getResources().getString(R.string.link_welronia_premium);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkWelroNiaPremium)));
						}

					}
				});

				Button buttonEsci = (Button) layoutP.findViewById(R.id.popup_menu_button_esci);
				buttonEsci.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (pwP != null) {
							if (pwP.isShowing()) {
								pwP.dismiss();
							}
						}
					}
				});
				// Centred on screen with zero offset.
				pwP.showAtLocation(layoutP, Gravity.CENTER, 0, 0);

				schermo.setAlpha((float) 0.5);

				// Pulse for the logo: it scales from 97% to 100% around its centre for 500 ms each
				// way, reversing forever after a 200 ms delay, until the dismiss listener clears
				// it.
				shakerP = new ScaleAnimation((float) 0.97, 1f, (float) 0.97, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				shakerP.setFillAfter(true);
				shakerP.setStartOffset(200);
				shakerP.setDuration(500);
				shakerP.setRepeatCount(Animation.INFINITE);
				shakerP.setRepeatMode(Animation.REVERSE);
				app4kids_premim.startAnimation(shakerP);

				// Runs on every dismissal, whether from the close button or any other way, to undo
				// the dimming and stop the pulse.
				pwP.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						schermo.setAlpha(1f);
						if (app4kids_premim != null) {
							app4kids_premim.clearAnimation();
						}
						if (shakerP != null) {
							shakerP.cancel();
						}

					}
				});

				// Tells the tile listener that this tap was used up by the popup, so its listeners
				// stay in place and a later tap, once a limit is reached, navigates.
				return 1;
			} else {
				return 0;
			}

		}
		return 0;
	}

	/**
	 * Shows the Italian flag only for "it"; "en" and any other value show the GB flag. It also
	 * re-reads the key-sound preference into suonoAttivo and picks the speaker icon to match.
	 */
	private void settaIcone() {
		String currentLanguage = SharedPreferencesManager.getCurrentLanguage(context);
		if (currentLanguage.toLowerCase().equals("en")) {
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		} else if (currentLanguage.toLowerCase().equals("it")) {
			icon_lingua.setImageResource(R.drawable.bandierina_it);
		} else {
			icon_lingua.setImageResource(R.drawable.bandierina_gb);
		}
		suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
		if (suonoAttivo) {
			icon_suono.setImageResource(R.drawable.sound_on);
		} else {
			icon_suono.setImageResource(R.drawable.sound_off);
		}

	}

	/**
	 * Applies a sound toggle to the background music: on starts or resumes it, off lowers its
	 * volume.
	 */
	private void gestisciPausaSuono() {
		if (suonoAttivo) {
			playOppureRiprendiSuonoBase();
		} else {
			PlaySuonoBase.abbassaVolume();
		}

	}

	/**
	 * Shows the level popup for the sums or subtractions tile given by quadro. A level tap records
	 * difficolta, zooms the icon, and dismisses the popup at the end of the zoom. The dismiss
	 * listener then navigates only if a level was recorded, so closing the popup any other way
	 * leaves the user on the home screen.
	 */
	private void scegliDifficoltaOperazioni(final int quadro) {

		inflaterD = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		layoutD = inflaterD.inflate(R.layout.popup_difficolta_somme, (ViewGroup) findViewById(R.id.frame_principale));

		try {
			pwD = new PopupWindow(context);
			pwD.setContentView(layoutD);

			if (Utility.isTablet(this)) {
				pwD.setWidth(larghezza - larghezza / 3);
				pwD.setHeight(altezza - (altezza / 4));

			} else {
				pwD.setWidth(larghezza - larghezza / 5);
				pwD.setHeight(altezza - (altezza / 10));
			}
			pwD.setFocusable(true);
			pwD.setAnimationStyle(R.style.AnimationPopup);
			pwD.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			pwD.update();

		} catch (Exception e) {
			System.out.println(e.toString());
		}

		// Tap feedback: the icon scales to 110% and back once, 200 ms each way, so the popup is
		// dismissed about 400 ms after the tap.
		final ImageView livello_facile = (ImageView) layoutD.findViewById(R.id.livello_facile);
		livello_facile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Set before the animation starts, so it is already in place when the dismiss
				// listener checks it.
				difficolta = "FACILE";

				Animation anim_shake_livello_facile = new ScaleAnimation(1f, (float) 1.1, 1f, (float) 1.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.5f);
				anim_shake_livello_facile.setFillAfter(true);
				anim_shake_livello_facile.setRepeatMode(Animation.REVERSE);
				anim_shake_livello_facile.setRepeatCount(1);
				anim_shake_livello_facile.setDuration(200);
				livello_facile.startAnimation(anim_shake_livello_facile);

				anim_shake_livello_facile.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						playSuonoThread("bubble");
					}

					public void onAnimationEnd(Animation animation) {

						if (pwD != null) {
							if (pwD.isShowing()) {
								pwD.dismiss();
							}
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		});

		final ImageView livello_difficile = (ImageView) layoutD.findViewById(R.id.livello_difficile);
		livello_difficile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				difficolta = "DIFFICILE";
				Animation anim_shake_livello_difficile = new ScaleAnimation(1f, (float) 1.1, 1f, (float) 1.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.5f);
				anim_shake_livello_difficile.setFillAfter(true);
				anim_shake_livello_difficile.setRepeatMode(Animation.REVERSE);
				anim_shake_livello_difficile.setRepeatCount(1);
				anim_shake_livello_difficile.setDuration(200);
				livello_difficile.startAnimation(anim_shake_livello_difficile);

				anim_shake_livello_difficile.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						playSuonoThread("bubble");
					}

					public void onAnimationEnd(Animation animation) {

						if (pwD != null) {
							if (pwD.isShowing()) {
								pwD.dismiss();
							}
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		});

		Button buttonEsci = (Button) layoutD.findViewById(R.id.popup_menu_button_esci);
		buttonEsci.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (pwD != null) {
					if (pwD.isShowing()) {
						pwD.dismiss();
					}
				}
			}
		});

		pwD.showAtLocation(layoutD, Gravity.CENTER, 0, 0);

		schermo.setAlpha((float) 0.5);

		// Pulse animation set up like the premium one, for 500 ms each way with infinite reversal.
		shakerD = new ScaleAnimation((float) 0.97, 1f, (float) 0.97, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shakerD.setFillAfter(true);
		shakerD.setStartOffset(200);
		shakerD.setDuration(500);
		shakerD.setRepeatCount(Animation.INFINITE);
		shakerD.setRepeatMode(Animation.REVERSE);

		// The only place where a difficulty choice turns into navigation.
		pwD.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				schermo.setAlpha(1f);
				if (livello_facile != null) {
					livello_facile.clearAnimation();
				}
				if (livello_difficile != null) {
					livello_difficile.clearAnimation();
				}
				if (shakerP != null) {
					shakerD.cancel();
				}
				// A null difficolta means no level was tapped, so the listeners stay installed and
				// nothing is started.
				if (difficolta != null) {
					// In premium builds this lowers the background music, subject to the
					// fermaSuono check inside togliSuono.
					if (Constants.isPremium()) {
						togliSuono();
					}
					// Blocks further tile taps during the 500 ms wait; onResume reinstalls the
					// listeners.
					vai_a_colori.setOnClickListener(null);
					vai_a_numeri.setOnClickListener(null);
					vai_a_lettere.setOnClickListener(null);
					vai_a_animali.setOnClickListener(null);
					vai_a_piante.setOnClickListener(null);
					vai_a_somme.setOnClickListener(null);
					vai_a_sottrazioni.setOnClickListener(null);
					// quadro is forwarded unchanged, so avviaConRitardo opens Somme or Sottrazioni
					// together with the chosen difficolta.
					avviaConRitardo(500, 500, quadro);
				}

			}
		});

	};

	private void inizializzaVariabile() {
		schermo = (RelativeLayout) findViewById(R.id.my_frame_home);

		// Pixel size at creation; the popups are sized from these values.
		altezza = getResources().getDisplayMetrics().heightPixels;
		larghezza = getResources().getDisplayMetrics().widthPixels;
		vai_a_colori = (ImageView) findViewById(R.id.vai_a_colori);
		vai_a_numeri = (ImageView) findViewById(R.id.vai_a_numeri);
		vai_a_lettere = (ImageView) findViewById(R.id.vai_a_lettere);
		vai_a_animali = (ImageView) findViewById(R.id.vai_a_animali);
		vai_a_piante = (ImageView) findViewById(R.id.vai_a_piante);
		vai_a_somme = (ImageView) findViewById(R.id.vai_a_somme);
		vai_a_sottrazioni = (ImageView) findViewById(R.id.vai_a_sottrazioni);

		icon_lingua = (ImageView) findViewById(R.id.icon_lingua);
		icon_suono = (ImageView) findViewById(R.id.icon_suono);

		// Tap-feedback animations, one per tile and icon, all loaded from the same resource.
		anim_shake_numeri = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_animali = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_lettere = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_colori = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_piante = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_somme = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_sottrazioni = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);

		anim_shake_icon_lingua = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);
		anim_shake_icon_sound = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_out);

	}

	/**
	 * Intro pulse: each tile grows to 120% and back once, 150 ms each way. Start offsets are
	 * staggered at 200, 275, 350 and 425 ms for the first four tiles, and the last three share 500
	 * ms, so they pulse together.
	 */
	private void shakeImagesInit() {

		// mostro le immagini lentamente in moto che facciano capire che
		// possiamo cliccare col dito
		Animation anim_shake_colori = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim_shake_colori.setFillAfter(true);
		anim_shake_colori.setStartOffset(200);
		anim_shake_colori.setDuration(150);
		anim_shake_colori.setRepeatCount(1);
		anim_shake_colori.setRepeatMode(Animation.REVERSE);
		anim_shake_colori.setInterpolator(new LinearInterpolator());

		Animation anim_shake_numeri = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim_shake_numeri.setFillAfter(true);
		anim_shake_numeri.setStartOffset(275);
		anim_shake_numeri.setDuration(150);
		anim_shake_numeri.setRepeatCount(1);
		anim_shake_numeri.setRepeatMode(Animation.REVERSE);
		anim_shake_numeri.setInterpolator(new LinearInterpolator());

		Animation anim_shake_lettere = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim_shake_lettere.setFillAfter(true);
		anim_shake_lettere.setStartOffset(350);
		anim_shake_lettere.setDuration(150);
		anim_shake_lettere.setRepeatCount(1);
		anim_shake_lettere.setRepeatMode(Animation.REVERSE);
		anim_shake_lettere.setInterpolator(new LinearInterpolator());

		Animation anim_shake_animali = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim_shake_animali.setFillAfter(true);
		anim_shake_animali.setStartOffset(425);
		anim_shake_animali.setDuration(150);
		anim_shake_animali.setRepeatCount(1);
		anim_shake_animali.setRepeatMode(Animation.REVERSE);
		anim_shake_animali.setInterpolator(new LinearInterpolator());

		Animation anim_shake_piante = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim_shake_piante.setFillAfter(true);
		anim_shake_piante.setStartOffset(500);
		anim_shake_piante.setDuration(150);
		anim_shake_piante.setRepeatCount(1);
		anim_shake_piante.setRepeatMode(Animation.REVERSE);
		anim_shake_piante.setInterpolator(new LinearInterpolator());

		Animation anim_shake_somme = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim_shake_somme.setFillAfter(true);
		anim_shake_somme.setStartOffset(500);
		anim_shake_somme.setDuration(150);
		anim_shake_somme.setRepeatCount(1);
		anim_shake_somme.setRepeatMode(Animation.REVERSE);
		anim_shake_somme.setInterpolator(new LinearInterpolator());

		Animation anim_shake_sottrazioni = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim_shake_sottrazioni.setFillAfter(true);
		anim_shake_sottrazioni.setStartOffset(500);
		anim_shake_sottrazioni.setDuration(150);
		anim_shake_sottrazioni.setRepeatCount(1);
		anim_shake_sottrazioni.setRepeatMode(Animation.REVERSE);
		anim_shake_sottrazioni.setInterpolator(new LinearInterpolator());

		vai_a_colori.startAnimation(anim_shake_colori);
		vai_a_numeri.startAnimation(anim_shake_numeri);
		vai_a_lettere.startAnimation(anim_shake_lettere);
		vai_a_animali.startAnimation(anim_shake_animali);
		vai_a_piante.startAnimation(anim_shake_piante);
		vai_a_somme.startAnimation(anim_shake_somme);
		vai_a_sottrazioni.startAnimation(anim_shake_sottrazioni);
	}

	/**
	 * Without premium, sums and subtractions show their padlock images, but they stay tappable and
	 * their taps lead to Info.
	 */
	private void settaImmagini() {
		vai_a_colori.setImageResource(R.drawable.colori);
		vai_a_numeri.setImageResource(R.drawable.numeri);
		vai_a_lettere.setImageResource(R.drawable.lettere);
		vai_a_animali.setImageResource(R.drawable.animali);
		vai_a_piante.setImageResource(R.drawable.piante);
		if (Constants.isPremium()) {
			vai_a_somme.setImageResource(R.drawable.somme);
			vai_a_sottrazioni.setImageResource(R.drawable.sottrazioni);
		} else {
			vai_a_somme.setImageResource(R.drawable.somme_lucchetto);
			vai_a_sottrazioni.setImageResource(R.drawable.sottrazioni_lucchetto);
		}

	}

	/**
	 * Runs from onCreate and again from onResume to restore the listeners that a navigation
	 * cleared. The five free tiles first offer the premium popup and clear every tile listener
	 * only if the popup was not shown.
	 */
	private void aggiungiListener() {
		vai_a_colori.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (mostraPopupPremium() == 0) {
					vai_a_colori.setOnClickListener(null);
					vai_a_numeri.setOnClickListener(null);
					vai_a_lettere.setOnClickListener(null);
					vai_a_animali.setOnClickListener(null);
					vai_a_piante.setOnClickListener(null);
					vai_a_somme.setOnClickListener(null);
					vai_a_sottrazioni.setOnClickListener(null);
					vaiAColori();
				}
			}
		});

		vai_a_numeri.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (mostraPopupPremium() == 0) {
					vai_a_colori.setOnClickListener(null);
					vai_a_numeri.setOnClickListener(null);
					vai_a_lettere.setOnClickListener(null);
					vai_a_animali.setOnClickListener(null);
					vai_a_piante.setOnClickListener(null);
					vai_a_somme.setOnClickListener(null);
					vai_a_sottrazioni.setOnClickListener(null);
					vaiANumeri();
				}
			}
		});

		vai_a_lettere.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (mostraPopupPremium() == 0) {
					vai_a_colori.setOnClickListener(null);
					vai_a_numeri.setOnClickListener(null);
					vai_a_lettere.setOnClickListener(null);
					vai_a_animali.setOnClickListener(null);
					vai_a_piante.setOnClickListener(null);
					vai_a_somme.setOnClickListener(null);
					vai_a_sottrazioni.setOnClickListener(null);
					vaiALettere();
				}
			}
		});

		vai_a_animali.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (mostraPopupPremium() == 0) {
					vai_a_colori.setOnClickListener(null);
					vai_a_numeri.setOnClickListener(null);
					vai_a_lettere.setOnClickListener(null);
					vai_a_animali.setOnClickListener(null);
					vai_a_piante.setOnClickListener(null);
					vai_a_somme.setOnClickListener(null);
					vai_a_sottrazioni.setOnClickListener(null);
					vaiAAnimali();
				}
			}
		});

		vai_a_piante.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (mostraPopupPremium() == 0) {
					vai_a_colori.setOnClickListener(null);
					vai_a_numeri.setOnClickListener(null);
					vai_a_lettere.setOnClickListener(null);
					vai_a_animali.setOnClickListener(null);
					vai_a_piante.setOnClickListener(null);
					vai_a_somme.setOnClickListener(null);
					vai_a_sottrazioni.setOnClickListener(null);
					vaiAPiante();
				}
			}
		});

		// Sums and subtractions skip the premium popup and do not clear listeners here; clearing
		// happens in the difficulty dismiss listener once a level is chosen.
		vai_a_somme.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (Constants.isPremium()) {
					vaiASomme(true);
				} else {
					vaiASomme(false);
				}
			}
		});

		vai_a_sottrazioni.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (Constants.isPremium()) {
					vaiASottrazioni(true);
				} else {
					vaiASottrazioni(false);
				}
			}
		});

		icon_lingua.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				cambiaLingua();
			}
		});

		icon_suono.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				cambiaSuono();
			}
		});

	}

	/**
	 * Flips the stored key-sound preference when the icon's animation ends, then refreshes the
	 * icon and applies the change to the background music. The bubble at animation start uses the
	 * old setting, so it plays when turning sound off and stays silent when turning it on.
	 */
	private void cambiaSuono() {
		icon_suono.startAnimation(anim_shake_icon_sound);

		// Set on the shared field animation, so each call replaces the previous listener and one
		// animation end causes exactly one toggle.
		anim_shake_icon_sound.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
			}

			public void onAnimationEnd(Animation animation) {

				if (suonoAttivo) {
					SharedPreferencesManager.setSuonoTasti(context, false);
					// Reads back the stored value, so suonoAttivo always matches the preference
					// rather than the local negation.
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
				} else {
					SharedPreferencesManager.setSuonoTasti(context, true);
					suonoAttivo = SharedPreferencesManager.getSuonoTasti(context);
				}
				settaIcone();
				gestisciPausaSuono();
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});

	}

	/**
	 * Opens the language popup once the icon's tap animation has finished.
	 */
	private void cambiaLingua() {
		icon_lingua.startAnimation(anim_shake_icon_lingua);

		anim_shake_icon_lingua.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
			}

			public void onAnimationEnd(Animation animation) {
				lanciaPopupCambiaLingua();
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});

	}

	/**
	 * Shared pattern for the five free tiles: on animation start, play the bubble and lower the
	 * music if fermaSuono is set; on animation end, wait 500 ms and open the section.
	 */
	private void vaiAColori() {
		vai_a_colori.startAnimation(anim_shake_colori);

		anim_shake_colori.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
				togliSuono();
			}

			public void onAnimationEnd(Animation animation) {
				avviaConRitardo(500, 500, Utility.QuadroColori);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Same flow as vaiAColori, ending in the numbers section.
	 */
	private void vaiANumeri() {
		vai_a_numeri.startAnimation(anim_shake_numeri);

		anim_shake_numeri.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
				togliSuono();
			}

			public void onAnimationEnd(Animation animation) {
				avviaConRitardo(500, 500, Utility.QuadroNumeri);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Same flow as vaiAColori, ending in the letters section.
	 */
	private void vaiALettere() {
		vai_a_lettere.startAnimation(anim_shake_lettere);

		anim_shake_lettere.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
				togliSuono();
			}

			public void onAnimationEnd(Animation animation) {
				avviaConRitardo(500, 500, Utility.QuadroLettere);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Same flow as vaiAColori, ending in the animals section.
	 */
	private void vaiAAnimali() {
		vai_a_animali.startAnimation(anim_shake_animali);

		anim_shake_animali.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
				togliSuono();
			}

			public void onAnimationEnd(Animation animation) {
				avviaConRitardo(500, 500, Utility.QuadroAnimali);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Same flow as vaiAColori, ending in the plants section.
	 */
	private void vaiAPiante() {
		vai_a_piante.startAnimation(anim_shake_piante);

		anim_shake_piante.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
				togliSuono();
			}

			public void onAnimationEnd(Animation animation) {
				avviaConRitardo(500, 500, Utility.QuadroPiante);
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * isPremium picks between the difficulty popup and the Info screen. Unlike the free tiles, the
	 * music is not lowered at animation start.
	 */
	private void vaiASomme(final boolean isPremium) {
		vai_a_somme.startAnimation(anim_shake_somme);

		anim_shake_somme.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");

			}

			public void onAnimationEnd(Animation animation) {
				if (isPremium) {
					scegliDifficoltaOperazioni(Utility.QuadroSomme);
				} else {
					// Cleared before starting Info, so the onPause that follows does not lower the
					// music.
					fermaSuono = false;
					Intent intent = new Intent(Home.this, Info.class);
					startActivity(intent);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Same branching as vaiASomme, with the subtractions tile and quadro.
	 */
	private void vaiASottrazioni(final boolean isPremium) {
		vai_a_sottrazioni.startAnimation(anim_shake_sottrazioni);

		anim_shake_sottrazioni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				playSuonoThread("bubble");
			}

			public void onAnimationEnd(Animation animation) {
				if (isPremium) {
					scegliDifficoltaOperazioni(Utility.QuadroSottrazioni);
				} else {
					fermaSuono = false;
					Intent intent = new Intent(Home.this, Info.class);
					startActivity(intent);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});

	}

	/**
	 * Does nothing when key sounds are off. Otherwise it creates a MediaPlayer on a worker thread
	 * for the resource id returned by Utility.getSoundId, starts it, and releases it in the
	 * completion listener. The thread itself ends as soon as start returns.
	 */
	public void playSuonoThread(final String operazione) {
		if (suonoAttivo) {
			interrompiPendingThreads();

			playSuono = new Thread(new Runnable() {
				@Override
				public void run() {
					int soundId = Utility.getSoundId(context, operazione);
					MediaPlayer mp = MediaPlayer.create(context, soundId);
					mp.start();
					mp.setOnCompletionListener(new OnCompletionListener() {

						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});

				}
			}, "playSuono");
			playSuono.start();
		}

	}

	/**
	 * Lowers the background music only while fermaSuono is true.
	 */
	private void togliSuono() {
		if (fermaSuono) {
			PlaySuonoBase.abbassaVolume();
		}

	}

	/**
	 * Marks a navigation as in progress and, after durata ms, starts the activity for quadro with
	 * request code 0 and a fade transition. An unknown quadro starts nothing. Sums and
	 * subtractions check premium again and pass difficolta as the DIFFICOLTA extra.
	 */
	private void avviaConRitardo(int durata, int intervallo, final int quadro) {
		stoScegliendo = true;
		ritardo = new CountDownTimer(durata, intervallo) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {

				// Every branch uses startActivityForResult, but onActivityResult only delegates to
				// super, so results are not read.
				if (quadro == Utility.QuadroAnimali) {
					Intent intent = new Intent(Home.this, Animali.class);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				} else if (quadro == Utility.QuadroColori) {
					Intent intent = new Intent(Home.this, Colori.class);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				} else if (quadro == Utility.QuadroLettere) {
					Intent intent = new Intent(Home.this, Lettere.class);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				} else if (quadro == Utility.QuadroNumeri) {
					Intent intent = new Intent(Home.this, Numeri.class);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				} else if (quadro == Utility.QuadroPiante) {
					Intent intent = new Intent(Home.this, Piante.class);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				} else if (quadro == Utility.QuadroSomme) {
					if (Constants.isPremium()) {
						Intent intent = new Intent(Home.this, Somme.class);
						intent.putExtra("DIFFICOLTA", difficolta);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
					}
				} else if (quadro == Utility.QuadroSottrazioni) {
					if (Constants.isPremium()) {
						Intent intent = new Intent(Home.this, Sottrazioni.class);
						intent.putExtra("DIFFICOLTA", difficolta);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
					}
				}
			}
		}.start();

	}

	/**
	 * Language popup. Tapping a flag stores the language right away and dismisses the popup after
	 * a zoom. Any dismissal, including the close button, recreates the activity, and onCreate then
	 * applies the stored language.
	 */
	private void lanciaPopupCambiaLingua() {

		inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.popup_lingue, (ViewGroup) findViewById(R.id.frame_principale));

		try {
			pw = new PopupWindow(context);
			pw.setContentView(layout);

			if (Utility.isTablet(this)) {
				pw.setWidth(larghezza - larghezza / 3);
				pw.setHeight(altezza - (altezza / 4));

			} else {
				pw.setWidth(larghezza - larghezza / 5);
				pw.setHeight(altezza - (altezza / 10));
			}
			pw.setFocusable(true);
			pw.setAnimationStyle(R.style.AnimationPopup);
			pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			pw.update();

		} catch (Exception e) {
			Log.e("HOME", "lanciaPopupLingue " + e.getMessage());
		}

		final ImageView italiano = (ImageView) layout.findViewById(R.id.lingua_italiano);
		italiano.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stored before the animation, so it is already saved when the dismiss listener
				// calls recreate.
				SharedPreferencesManager.setCurrentLanguage(context, "it");

				Animation zoom_lingua_italiano = new ScaleAnimation(1f, (float) 1.1, 1f, (float) 1.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				zoom_lingua_italiano.setFillAfter(true);
				zoom_lingua_italiano.setRepeatMode(Animation.REVERSE);
				zoom_lingua_italiano.setRepeatCount(1);
				zoom_lingua_italiano.setDuration(200);
				italiano.startAnimation(zoom_lingua_italiano);

				zoom_lingua_italiano.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						playSuonoThread("bubble");
					}

					public void onAnimationEnd(Animation animation) {

						if (pw != null) {
							if (pw.isShowing()) {
								pw.dismiss();
							}
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		});

		final ImageView inglese = (ImageView) layout.findViewById(R.id.lingua_inglese);
		inglese.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SharedPreferencesManager.setCurrentLanguage(context, "en");

				Animation zoom_lingua_inglese = new ScaleAnimation(1f, (float) 1.1, 1f, (float) 1.1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				zoom_lingua_inglese.setFillAfter(true);
				zoom_lingua_inglese.setRepeatMode(Animation.REVERSE);
				zoom_lingua_inglese.setRepeatCount(1);
				zoom_lingua_inglese.setDuration(200);
				inglese.startAnimation(zoom_lingua_inglese);

				zoom_lingua_inglese.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						playSuonoThread("bubble");
					}

					public void onAnimationEnd(Animation animation) {

						if (pw != null) {
							if (pw.isShowing()) {
								pw.dismiss();
							}
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		});

		Button buttonEsci = (Button) layout.findViewById(R.id.popup_menu_button_esci);
		buttonEsci.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (pw != null) {
					if (pw.isShowing()) {
						pw.dismiss();
					}
				}
			}
		});

		// Shown centred, with the home layout dimmed behind it.
		pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

		schermo.setAlpha((float) 0.5);

		pw.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

				schermo.setAlpha(1f);
				// Cleared so that the onPause caused by recreate leaves the music volume as it is.
				fermaSuono = false;

				// ricrea l'activity per applicare la lingua scelta
				recreate();
			}
		});

	};

	/**
	 * Interrupts the last sound-effect thread if one was ever created.
	 */
	private void interrompiPendingThreads() {
		if (playSuono != null) {
			playSuono.interrupt();
		}
	}

	/**
	 * Acts only when the key-sound preference is on and the music is not already playing. It
	 * raises the volume if playback was started earlier, otherwise it starts playback.
	 */
	private void playOppureRiprendiSuonoBase() {

		if (SharedPreferencesManager.getSuonoTasti(context) && !PlaySuonoBase.staSuonando()) {
			if (PlaySuonoBase.isGiaAvviato()) {
				PlaySuonoBase.alzaVolume();
			} else {
				PlaySuonoBase.playSuonoThread(context);
			}

		}
	}

	/**
	 * When no navigation is pending, it clears fermaSuono so the pause that follows keeps the
	 * music volume, then finishes. During the 500 ms wait the press is ignored, except that
	 * fermaSuono is set back to true.
	 */
	@Override
	public void onBackPressed() {
		if (!stoScegliendo) {
			fermaSuono = false;
			finish();
			super.onBackPressed();
		} else {
			fermaSuono = true;
		}

	}

	@Override
	protected void onRestart() {
		// Refreshes the icons in case the preferences changed while another screen was in front.
		settaIcone();

		super.onRestart();
	}

	/**
	 * Resets the per-visit state each time the screen returns: the listeners come back, the
	 * pending difficulty is cleared, and fermaSuono is true so that a normal exit lowers the
	 * music.
	 */
	@Override
	protected void onResume() {
		// Foreground flag set here and cleared in onPause.
		StatoActivities.setHomeIsInForeground(true);
		stoScegliendo = false;
		fermaSuono = true;
		difficolta = null;
		aggiungiListener();
		playOppureRiprendiSuonoBase();
		settaIcone();

		super.onResume();
	}

	/**
	 * Lowers the music unless fermaSuono was cleared just before leaving, then interrupts the
	 * sound-effect thread.
	 */
	@Override
	protected void onPause() {

		StatoActivities.setHomeIsInForeground(false);
		if (fermaSuono) {
			PlaySuonoBase.abbassaVolume();
		}
		interrompiPendingThreads();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Also interrupts the sound-effect thread, as onPause and onDestroy do.
		interrompiPendingThreads();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		interrompiPendingThreads();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
