/*
 * Checks StartActivity's first launch: the preferences it writes on setup, the visible
 * free_premium view, the buttons that start Home and Info, and the sound icon that switches key
 * sounds off. The second test stops both sound players straight after starting them and checks
 * that neither is left playing.
 */
package com.welronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartActivityTest extends BaseProva {

	@Test
	public void primoAvvioPulsantiESuono() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(SharedPreferencesManager.getInizializzato(start));
		assertTrue(SharedPreferencesManager.getSuonoTasti(start));
		assertTrue(SharedPreferencesManager.getVibrazioneTasti(start));
		assertEquals(Locale.getDefault().getLanguage(), SharedPreferencesManager.getCurrentLanguage(start));
		assertEquals(View.VISIBLE, start.findViewById(R.id.free_premium).getVisibility());

		View home = start.findViewById(R.id.vai_a_home);
		View info = start.findViewById(R.id.vai_a_info);
		assertTrue(aspetta(() -> home.getVisibility() == View.VISIBLE && info.getVisibility() == View.VISIBLE, 3000));
		home.performClick();
		// Each getNextStartedActivity call takes the oldest started intent off the queue, so this
		// one sees Home's intent and the next sees Info's.
		assertEquals(Home.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		info.performClick();
		assertEquals(Info.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		ImageView suono = start.findViewById(R.id.icon_suono);
		assertEquals(R.drawable.sound_on, immagine(suono));
		suono.performClick();
		avanza(500);
		assertFalse(SharedPreferencesManager.getSuonoTasti(start));
		assertEquals(R.drawable.sound_off, immagine(suono));
	}

	@Test
	public void interrompiFermaAncheIlLettoreNonAncoraCreato() {
		Context app = RuntimeEnvironment.getApplication();
		PlaySuonoBase.playSuonoThread(app);
		// interrompi runs right after the start call, before the player may exist; 500 ms later
		// nothing plays and the applause player field is null.
		PlaySuonoBase.interrompi();
		PlaySuonoApplauso.playSuonoThreadApplauso(app);
		PlaySuonoApplauso.interrompi();
		avanza(500);
		assertFalse(PlaySuonoBase.staSuonando());
		assertNull(campo(PlaySuonoApplauso.class, "myMp_thread"));
	}
}
