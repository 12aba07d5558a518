/*
 * Robolectric tests that play each quiz screen through a whole game and check its exit popup.
 * daHome turns key sounds on, stores a dated value under the daily premium popup preference, taps
 * a tile in Home and builds whatever activity Home then starts. giocaPartita plays five rounds,
 * using giroPronto to wait for a new GameLevel in the activity's livelli field and giusta to find
 * its right option. It then checks the celebration, the applause, the self-closing screen and the
 * removal of the balloons, and SommeTest reuses it.
 */
package com.welronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class QuizTest extends BaseProva {

	/**
	 * The same index names the same option in OPZIONI (its image) and CONTENITORI (its container),
	 * so an index from giusta serves either array; PUNTI holds the five progress dots, one per
	 * round.
	 */
	private static final int[] OPZIONI = { R.id.opzione_1, R.id.opzione_2, R.id.opzione_3 };
	private static final int[] CONTENITORI = { R.id.ll_opzione_1, R.id.ll_opzione_2, R.id.ll_opzione_3 };
	private static final int[] PUNTI = { R.id.livello_1, R.id.livello_2, R.id.livello_3, R.id.livello_4, R.id.livello_5 };

	/** Starts the quiz as Home does: a tap on its tile, then the intent that Home sends. */
	static ActivityController<? extends Activity> daHome(int tessera) {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferencesManager.setSuonoTasti(app, true);
		// Today's date as yyyyMMdd, formatted with Locale.US so the digits stay ASCII under any
		// default locale, followed by "-2"; it is stored before Home is built, so Home reads it
		// during setup.
		SharedPreferencesManager.setPopupGiornalieroPremium(app,
				new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "-2");
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(tessera).performClick();
		avanza(1000);
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(classe(intent), intent).setup();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classe(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The round's right option: the one whose image is sol when sulleImmagini, else whose caption
	 * is.
	 */
	static int giusta(Activity quiz, boolean sulleImmagini) {
		GameLevel livello = campo(quiz, "livelli");
		String[] opz = { livello.opz_1, livello.opz_2, livello.opz_3 };
		String[] des = { livello.des_opz_1, livello.des_opz_2, livello.des_opz_3 };
		// Keeps the last index whose value equals sol, e.g. captions with des_opz_2 equal to sol
		// give 1; with no match it stays -1 and giocaPartita fails indexing bersagli[-1].
		int giusta = -1;
		for (int i = 0; i < 3; i++) {
			if ((sulleImmagini ? opz[i] : des[i]).equals(livello.sol)) {
				giusta = i;
			}
		}
		return giusta;
	}

	static boolean giroPronto(Activity quiz, GameLevel precedente) {
		// Ready means livelli is set, is a different object (reference comparison) from the
		// previous round's level, and the third container is visible; passing null lets any loaded
		// level count.
		return campo(quiz, "livelli") != null && campo(quiz, "livelli") != precedente
				&& quiz.findViewById(R.id.ll_opzione_3).getVisibility() == View.VISIBLE;
	}

	/**
	 * One wrong tap, then five right ones, to the celebration and the screen closing by itself;
	 * once destroyed, it leaves no balloon behind. tocchiSulleImmagini: the taps go on the images
	 * (Lettere) rather than their containers.
	 */
	static void giocaPartita(ActivityController<? extends Activity> controller, boolean sulleImmagini, boolean tocchiSulleImmagini) {
		Activity quiz = controller.get();
		GameLevel precedente = null;
		for (int giro = 0; giro < 5; giro++) {
			// Final copy of precedente, because the lambda cannot capture a variable that is
			// reassigned at the end of each round.
			final GameLevel prima = precedente;
			assertTrue(aspetta(() -> giroPronto(quiz, prima), 6000));
			GameLevel livello = campo(quiz, "livelli");
			int giusta = giusta(quiz, sulleImmagini);
			int[] bersagli = tocchiSulleImmagini ? OPZIONI : CONTENITORI;
			if (giro == 0) {
				// Wrong tap on the first round only: the option after the right one, wrapping, so
				// giusta 2 taps index 0.
				quiz.findViewById(bersagli[(giusta + 1) % 3]).performClick();
				assertNotNull(quiz.findViewById(OPZIONI[(giusta + 1) % 3]).getAnimation());
				avanza(2500);
				// 2500 ms after the wrong tap the first dot is still grey, so a wrong answer fills
				// no dot.
				assertEquals(R.drawable.punto_grigio, immagine(quiz.findViewById(PUNTI[0])));
			}
			quiz.findViewById(bersagli[giusta]).performClick();
			final int superati = giro + 1;
			assertTrue(aspetta(() -> immagine(quiz.findViewById(PUNTI[superati - 1])) == R.drawable.punto_verde, 3000));
			precedente = livello;
		}
		assertTrue(aspetta(() -> quiz.findViewById(R.id.hand_sx).getVisibility() == View.VISIBLE, 2000));
		// The balloons rise over the content, and the applause plays.
		ViewGroup contenuto = quiz.findViewById(android.R.id.content);
		// The layout is the content's only child (see the last assertion), so a count above one
		// means particle views were added.
		assertTrue(aspetta(() -> contenuto.getChildCount() > 1, 1500));
		assertTrue(aspetta(() -> campo(PlaySuonoApplauso.class, "myMp_thread") != null
				&& ((MediaPlayer) campo(PlaySuonoApplauso.class, "myMp_thread")).isPlaying(), 1000));
		assertFalse(quiz.isFinishing());
		// The screen is still open at the celebration and must then finish by itself within 8000
		// ms, with no tap.
		assertTrue(aspetta(quiz::isFinishing, 8000));
		controller.destroy();
		avanza(500);
		// After destroy plus 500 ms the layout is again the content's only child, so every
		// particle view was removed.
		assertEquals(1, contenuto.getChildCount());
	}

	/**
	 * colori matches sol to image names and taps containers; numeri, animali and piante match
	 * captions; lettere matches images and taps the images themselves.
	 */
	@Test
	public void colori() {
		giocaPartita(daHome(R.id.vai_a_colori), true, false);
	}

	@Test
	public void numeri() {
		giocaPartita(daHome(R.id.vai_a_numeri), false, false);
	}

	@Test
	public void lettere() {
		giocaPartita(daHome(R.id.vai_a_lettere), true, true);
	}

	@Test
	public void animali() {
		giocaPartita(daHome(R.id.vai_a_animali), false, false);
	}

	@Test
	public void piante() {
		giocaPartita(daHome(R.id.vai_a_piante), false, false);
	}

	@Test
	public void uscitaMentreSuonaLaRispostaGiusta() {
		// The closed screen neither praises nor fills a dot once the answer's sound ends.
		Activity quiz = daHome(R.id.vai_a_colori).get();
		assertTrue(aspetta(() -> giroPronto(quiz, null), 6000));
		// Taps the right answer, then at once opens the exit popup with back and chooses exit;
		// 4000 ms later the first dot must still be grey.
		quiz.findViewById(CONTENITORI[giusta(quiz, true)]).performClick();
		quiz.onBackPressed();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_menu_button_esci).performClick();
		avanza(4000);
		assertEquals(R.drawable.punto_grigio, immagine(quiz.findViewById(PUNTI[0])));
	}

	@Test
	public void popupDiUscita() {
		Activity quiz = daHome(R.id.vai_a_numeri).get();
		avanza(4000);
		quiz.findViewById(R.id.home).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.popup_menu_button_continua).performClick();
		assertFalse(popup.isShowing());
		assertFalse(quiz.isFinishing());
		assertEquals(1f, quiz.findViewById(R.id.my_frame_numeri).getAlpha(), 0f);

		quiz.onBackPressed();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.popup_menu_button_esci).performClick();
		assertTrue(quiz.isFinishing());
	}
}
