/*
 * Tests Utility's timed info dialog, its drawable and sound lookups with their fallbacks, its
 * bounded random integer and its mp3 name trimming, plus GameCore's "-1" values for a missing
 * level. Each test uses a fresh Activity or the application context.
 */
package com.welronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UtilityTest extends BaseProva {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void messaggioInfoSiChiudeColPulsanteEColTempo() {
		Activity attivita = Robolectric.buildActivity(Activity.class).setup().get();
		Utility.showInfoMessageWithTime(attivita, "Titolo", R.id.immagine_info, R.drawable.stella, "Ciao", 3000);
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		assertEquals("Ciao", ((TextView) dialogo.findViewById(R.id.testo_del_messaggio)).getText().toString());
		assertEquals(R.drawable.stella, immagine((ImageView) dialogo.findViewById(R.id.immagine_info)));
		assertEquals("Titolo", shadowOf(dialogo).getTitle().toString());
		dialogo.findViewById(R.id.click_to_hide).performClick();
		assertFalse(dialogo.isShowing());

		Utility.showInfoMessageWithTime(attivita, "Titolo", R.id.immagine_info, R.drawable.stella, "Ciao", 3000);
		Dialog secondo = ShadowDialog.getLatestDialog();
		// Shown with a 3000 ms limit: still open at 2500 ms, closed by 3500 ms.
		avanza(2500);
		assertTrue(secondo.isShowing());
		avanza(1000);
		assertFalse(secondo.isShowing());
	}

	@Test
	public void immaginiESuoniConRipiego() {
		// Only null falls back to the xxx drawable; unknown names, "0" and "--------" give 0,
		// while unknown sounds, "0" and "SILENZIO" give the silenzio sound.
		assertEquals(R.drawable.xxx, Utility.getImmagineId(app, null));
		assertEquals(R.drawable.stella, Utility.getImmagineId(app, "stella"));
		for (String nome : new String[] { "0", "--------", "non_esiste" }) {
			assertEquals(nome, 0, Utility.getImmagineId(app, nome));
		}
		assertEquals(R.raw.bubble, Utility.getSoundId(app, "bubble"));
		for (String nome : new String[] { "SILENZIO", "0", "non_esiste" }) {
			assertEquals(nome, R.raw.silenzio, Utility.getSoundId(app, nome));
		}
	}

	@Test
	public void interoCasualeNeiLimiti() {
		boolean[] visti = new boolean[3];
		// 300 draws in 1..3 inclusive must hit every value; if the draws are uniform, missing one
		// has probability below 3·(2/3)^300, about 10^-52.
		for (int i = 0; i < 300; i++) {
			int n = Utility.getRandomInteger(1, 3);
			assertTrue(n >= 1 && n <= 3);
			visti[n - 1] = true;
		}
		assertTrue(visti[0] && visti[1] && visti[2]);
		try {
			Utility.getRandomInteger(2, 1);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Start cannot exceed End.", e.getMessage());
		}
	}

	@Test
	public void pulisciNomeMp3() {
		assertEquals("cane", Utility.pulisciNomeMp3("cane"));
		// A name without an underscore comes back unchanged; "a_b_c" must give "a_b".
		assertEquals("a_b", Utility.pulisciNomeMp3("a_b_c"));
	}

	@Test
	public void livelloMancanteOAttributoMancante() throws Exception {
		// The activity is only built, not set up, so its lifecycle methods have not run when
		// GameCore gets it.
		GameCore core = new GameCore(Robolectric.buildActivity(Activity.class).get());
		GameLevel mancante = core.getInfoQuadro(Utility.QuadroColori, 999);
		assertEquals("-1", mancante.domanda);
		assertEquals("-1", mancante.sol);
		// Lettere's levels carry no captions: a matched level gets "-1" for them.
		GameLevel senzaDidascalie = core.getInfoQuadro(Utility.QuadroLettere, 1);
		assertEquals("ape", senzaDidascalie.domanda);
		assertEquals("-1", senzaDidascalie.des_opz_1);
		assertEquals("-1", senzaDidascalie.des_opz_3);
	}
}
