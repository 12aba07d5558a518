/*
 * Loads every level of every quadro through GameCore. It checks that the question and all three
 * option images resolve and that exactly one option matches sol.
 */
package com.welronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LivelliTest extends BaseProva {

	@Test
	public void ogniLivelloGiocabile() throws Exception {
		Activity attivita = Robolectric.buildActivity(Activity.class).setup().get();
		GameCore core = new GameCore(attivita);
		// quadro, last id, whether sol names the image (else the caption)
		int[][] file = { { Utility.QuadroColori, 36, 1 }, { Utility.QuadroNumeri, 50, 0 }, { Utility.QuadroLettere, 214, 1 },
				{ Utility.QuadroAnimali, 130, 0 }, { Utility.QuadroPiante, 105, 0 }, { Utility.QuadroSomme, 60, 0 },
				{ Utility.QuadroSottrazioni, 60, 0 } };
		for (int[] f : file) {
			// Ids run from 1 to the last id inclusive. For Somme and Sottrazioni, 60 covers both
			// the 1..30 and 31..60 ranges.
			for (int id = 1; id <= f[1]; id++) {
				GameLevel l = core.getInfoQuadro(f[0], id);
				String dove = "quadro " + f[0] + " livello " + id;
				String[] opz = { l.opz_1, l.opz_2, l.opz_3 };
				String[] des = { l.des_opz_1, l.des_opz_2, l.des_opz_3 };
				assertNotEquals(dove, 0, Utility.getImmagineId(attivita, l.domanda));
				int giuste = 0;
				for (int i = 0; i < 3; i++) {
					assertNotEquals(dove, 0, Utility.getImmagineId(attivita, opz[i]));
					// A third column of 1 compares image names and 0 compares captions, which is
					// the check Somme's click listener uses.
					if ((f[2] == 1 ? opz[i] : des[i]).equals(l.sol)) {
						giuste++;
					}
				}
				assertEquals(dove, 1, giuste);
			}
		}
	}
}
