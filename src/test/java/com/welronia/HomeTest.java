/*
 * Drives Home with the daily premium popup limit already reached. It checks that each tile
 * launches its screen, that the language popup changes the saved language and the screen texts,
 * and that the sound icon toggles the preference and the background music.
 */
package com.welronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends BaseProva {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Today's date is formatted with Locale.US so its digits are ASCII, giving the prefix of the
	 * stored popup counter.
	 */
	private final String oggi = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

	@Before
	public void limiteGiornalieroRaggiunto() {
		// Two premium popups already shown today: the popup stays shut at any minute.
		SharedPreferencesManager.setPopupGiornalieroPremium(app, oggi + "-2");
	}

	@Test
	public void ogniTesseraApreIlSuoSchermo() {
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		// The sums and subtractions tiles show their locked images.
		assertEquals(R.drawable.somme_lucchetto, immagine(home.findViewById(R.id.vai_a_somme)));
		assertEquals(R.drawable.sottrazioni_lucchetto, immagine(home.findViewById(R.id.vai_a_sottrazioni)));
		int[] tessere = { R.id.vai_a_colori, R.id.vai_a_numeri, R.id.vai_a_lettere, R.id.vai_a_animali, R.id.vai_a_piante,
				R.id.vai_a_somme, R.id.vai_a_sottrazioni };
		// The last two tiles are locked, so both lead to Info instead of their games.
		Class<?>[] schermi = { Colori.class, Numeri.class, Lettere.class, Animali.class, Piante.class, Info.class, Info.class };
		for (int i = 0; i < tessere.length; i++) {
			home.findViewById(tessere[i]).performClick();
			// The launch is checked only after a second of virtual clock, so any delay before
			// startActivity has passed.
			avanza(1000);
			assertEquals(schermi[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			if (i < 5) {
				// While a launch is pending the tiles do nothing; back at Home they work again.
				home.findViewById(R.id.vai_a_numeri).performClick();
				avanza(1000);
				assertNull(shadowOf(home).getNextStartedActivity());
			}
			// Pausing and resuming stands in for coming back from the launched screen before the
			// next tile is tried.
			controller.pause().stop().restart().start().resume();
		}
	}

	@Test
	public void linguaScelta() {
		SharedPreferencesManager.setCurrentLanguage(app, "en");
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		assertEquals(R.drawable.bandierina_gb, immagine(home.findViewById(R.id.icon_lingua)));
		assertEquals("Choose a game", ((TextView) home.findViewById(R.id.titolo)).getText().toString());

		home.findViewById(R.id.icon_lingua).performClick();
		avanza(500);
		// Robolectric's latest popup is the language chooser opened by the tap.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.lingua_italiano).performClick();
		assertEquals("it", SharedPreferencesManager.getCurrentLanguage(app));
		avanza(1000);
		assertFalse(popup.isShowing());

		// The views are read through the controller again after the language change.
		Activity ricreata = controller.get();
		assertEquals(R.drawable.bandierina_it, immagine(ricreata.findViewById(R.id.icon_lingua)));
		assertEquals("Scegli un gioco", ((TextView) ricreata.findViewById(R.id.titolo)).getText().toString());

		// After a restart the start screen speaks the saved language too.
		SharedPreferencesManager.setInizializzato(app, true);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("Gioca", ((Button) start.findViewById(R.id.vai_a_home)).getText().toString());
	}

	@Test
	public void iconaSuonoAvviaLaMusica() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ImageView suono = home.findViewById(R.id.icon_suono);
		// With fresh preferences the sound starts off.
		assertEquals(R.drawable.sound_off, immagine(suono));
		suono.performClick();
		avanza(500);
		assertTrue(SharedPreferencesManager.getSuonoTasti(app));
		assertEquals(R.drawable.sound_on, immagine(suono));
		// The music must start within two seconds of virtual clock. aspetta waits for the player
		// threads at each step.
		assertTrue(aspetta(PlaySuonoBase::staSuonando, 2000));
		suono.performClick();
		avanza(500);
		assertFalse(SharedPreferencesManager.getSuonoTasti(app));
		assertEquals(R.drawable.sound_off, immagine(suono));
	}
}
