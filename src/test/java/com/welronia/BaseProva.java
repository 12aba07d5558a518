package com.welronia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part shared by the tests: media info, the virtual clock and a few lookups. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseProva {

	@Before
	public void mediaDelDispositivo() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void fermaMusica() {
		PlaySuonoBase.interrompi();
		PlaySuonoApplauso.interrompi();
	}

	/** Moves the main looper's clock on. */
	static void avanza(long millis) {
		for (long t = 0; t < millis; t += 50) {
			passo();
		}
	}

	/** Moves the clock on until the condition holds, for at most millis. */
	static boolean aspetta(BooleanSupplier condizione, long millis) {
		for (long t = 0; t < millis && !condizione.getAsBoolean(); t += 50) {
			passo();
		}
		return condizione.getAsBoolean();
	}

	/** Each player starts on a worker thread: those finish first, so sounds start on time. */
	private static void passo() {
		try {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().startsWith("playSuono")) {
					thread.join(2000);
				}
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static int immagine(ImageView view) {
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** A field of the object, or a static field when the object is a class. */
	@SuppressWarnings("unchecked")
	static <T> T campo(Object oggetto, String nome) {
		try {
			for (Class<?> c = oggetto instanceof Class ? (Class<?>) oggetto : oggetto.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(nome)) {
						f.setAccessible(true);
						return (T) f.get(oggetto instanceof Class ? null : oggetto);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(nome);
	}

}
