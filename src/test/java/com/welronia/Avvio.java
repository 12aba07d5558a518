package com.welronia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (see README): Robolectric stands for the device. It gives the host's media
 * info, starts StartActivity, lets the intro run until Home and Info show, and writes a PNG of the
 * screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

	@Test
	public void avvia() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		StartActivity attivita = Robolectric.buildActivity(StartActivity.class).setup().get();
		for (int i = 0; i < 100 && attivita.findViewById(R.id.vai_a_home).getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View schermo = attivita.getWindow().getDecorView();
		Bitmap immagine = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
		schermo.draw(new android.graphics.Canvas(immagine));
		File file = new File("target/start_activity.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			immagine.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Schermata: " + file.getAbsolutePath());
	}
}
