/*
 * Starts Somme or Sottrazioni directly with key sounds on and a DIFFICOLTA extra, then plays a
 * full game through QuizTest.giocaPartita, matching sol against the captions. The last test reads
 * the three captions shown in the first round at each difficulty and checks which range they fall
 * in.
 */
package com.welronia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Somme and Sottrazioni open only in the premium build: the tests start them directly. */
public class SommeTest extends BaseProva {

	private static ActivityController<? extends Activity> avvia(Class<? extends Activity> classe, String difficolta) {
		SharedPreferencesManager.setSuonoTasti(RuntimeEnvironment.getApplication(), true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), classe);
		intent.putExtra("DIFFICOLTA", difficolta);
		return Robolectric.buildActivity(classe, intent).setup();
	}

	@Test
	public void somme() {
		QuizTest.giocaPartita(avvia(Somme.class, "FACILE"), false, false);
	}

	@Test
	public void sottrazioni() {
		QuizTest.giocaPartita(avvia(Sottrazioni.class, "DIFFICILE"), false, false);
	}

	@Test
	public void ogniDifficoltaHaIlSuoIntervallo() {
		// The easy levels answer up to 10, the hard ones from 11 on.
		String[] difficolta = { "FACILE", "DIFFICILE" };
		for (int i = 0; i < difficolta.length; i++) {
			Activity quiz = avvia(Somme.class, difficolta[i]).get();
			assertTrue(aspetta(() -> quiz.findViewById(R.id.ll_opzione_1).getVisibility() == View.VISIBLE, 5000));
			int[] didascalie = { R.id.opzione_1_desc, R.id.opzione_2_desc, R.id.opzione_3_desc };
			for (int id : didascalie) {
				// Each caption must be a plain integer; any other text makes parseInt throw and
				// fails the test.
				int numero = Integer.parseInt(((TextView) quiz.findViewById(id)).getText().toString());
				// The message names the difficulty and the number, e.g. "DIFFICILE 7" when a hard
				// caption is 10 or less.
				assertTrue(difficolta[i] + " " + numero,
						"DIFFICILE".equals(difficolta[i]) ? numero > 10 : numero <= 10);
			}
		}
	}
}
