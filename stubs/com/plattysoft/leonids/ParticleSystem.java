/*
 * Stand-in for the LeonidsLib particle library (com.plattysoft.leonids), which no package
 * registry serves. It is written from the calls that this app makes and holds only those members.
 * It really shows the particles: image views of the drawable over the activity's content, moving
 * at the given speed (px per ms) and angle, scaled, fading out over their last fadeOut ms and
 * removed when their time is up, never more than maxParticles at once.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {

	private final Activity activity;
	private final ViewGroup contenitore;
	private final int maxParticles;
	private final int drawableResId;
	private final long timeToLive;
	private final Random random = new Random();
	private final List<Particella> particelle = new ArrayList<Particella>();

	private long fadeOut;
	private float speedMin, speedMax;
	private float scaleMin = 1f, scaleMax = 1f;
	private int angleMin = 0, angleMax = 360;

	private View ancora;
	private int gravity;
	private int particlesPerSecond;
	private int emesse;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long inizio;
	private final Runnable fotogramma = new Runnable() {
		@Override
		public void run() {
			aggiorna(SystemClock.uptimeMillis() - inizio);
		}
	};

	private static class Particella {
		ImageView view;
		long nascita;
		float x, y, vx, vy, mezzaLarghezza, mezzaAltezza;
	}

	public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
		this.activity = activity;
		this.contenitore = (ViewGroup) activity.findViewById(android.R.id.content);
		this.maxParticles = maxParticles;
		this.drawableResId = drawableResId;
		this.timeToLive = timeToLive;
	}

	public ParticleSystem setFadeOut(long fadeOut) {
		this.fadeOut = fadeOut;
		return this;
	}

	public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
		return setSpeedModuleAndAngleRange(speedMin, speedMax, 0, 360);
	}

	public ParticleSystem setScaleRange(float scaleMin, float scaleMax) {
		this.scaleMin = scaleMin;
		this.scaleMax = scaleMax;
		return this;
	}

	public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
		this.speedMin = speedMin;
		this.speedMax = speedMax;
		this.angleMin = minAngle;
		this.angleMax = maxAngle;
		return this;
	}

	/** Emits numParticles at once from the centre of the anchor view. */
	public void oneShot(View anchor, int numParticles) {
		ancora = anchor;
		gravity = Gravity.CENTER;
		for (int i = 0; i < numParticles; i++) {
			nasce(0);
		}
		avvia();
	}

	/** Emits particlesPerSecond from the given edge of the anchor view until cancel. */
	public void emitWithGravity(View anchor, int gravity, int particlesPerSecond) {
		ancora = anchor;
		this.gravity = gravity;
		this.particlesPerSecond = particlesPerSecond;
		avvia();
	}

	private void avvia() {
		inizio = SystemClock.uptimeMillis();
		handler.post(fotogramma);
	}

	private void aggiorna(long adesso) {
		while (particlesPerSecond > 0 && emesse < adesso * particlesPerSecond / 1000) {
			emesse++;
			nasce(adesso);
		}
		Iterator<Particella> it = particelle.iterator();
		while (it.hasNext()) {
			Particella p = it.next();
			long eta = adesso - p.nascita;
			if (eta >= timeToLive) {
				contenitore.removeView(p.view);
				it.remove();
				continue;
			}
			p.view.setTranslationX(p.x + p.vx * eta - p.mezzaLarghezza);
			p.view.setTranslationY(p.y + p.vy * eta - p.mezzaAltezza);
			long restante = timeToLive - eta;
			p.view.setAlpha(restante < fadeOut ? (float) restante / fadeOut : 1f);
		}
		if (particlesPerSecond == 0 && particelle.isEmpty()) {
			cancel();
		} else {
			handler.postDelayed(fotogramma, 16);
		}
	}

	/** Stops emitting and removes the particles on screen. */
	public void cancel() {
		handler.removeCallbacks(fotogramma);
		for (Particella p : particelle) {
			contenitore.removeView(p.view);
		}
		particelle.clear();
	}

	private void nasce(long adesso) {
		if (particelle.size() >= maxParticles || contenitore == null) {
			return;
		}
		int[] posAncora = new int[2];
		int[] posContenitore = new int[2];
		ancora.getLocationInWindow(posAncora);
		contenitore.getLocationInWindow(posContenitore);
		float left = posAncora[0] - posContenitore[0];
		float top = posAncora[1] - posContenitore[1];
		float w = ancora.getWidth(), h = ancora.getHeight();

		Particella p = new Particella();
		p.nascita = adesso;
		p.x = left + w / 2;
		p.y = top + h / 2;
		if (gravity == Gravity.BOTTOM || gravity == Gravity.TOP) {
			p.x = left + random.nextFloat() * w;
			p.y = gravity == Gravity.BOTTOM ? top + h : top;
		} else if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
			p.x = gravity == Gravity.RIGHT ? left + w : left;
			p.y = top + random.nextFloat() * h;
		}
		double angolo = Math.toRadians(angleMin + random.nextFloat() * (angleMax - angleMin));
		float velocita = speedMin + random.nextFloat() * (speedMax - speedMin);
		p.vx = (float) (velocita * Math.cos(angolo));
		p.vy = (float) (velocita * Math.sin(angolo));

		Drawable immagine = activity.getResources().getDrawable(drawableResId, activity.getTheme());
		// Each particle here is its own ImageView added to the activity's content view; the
		// Leonids library instead draws all particles on a single ParticleField view that it adds
		// there.
		p.view = new ImageView(activity);
		p.view.setImageDrawable(immagine);
		float scala = scaleMin + random.nextFloat() * (scaleMax - scaleMin);
		p.view.setScaleX(scala);
		p.view.setScaleY(scala);
		p.mezzaLarghezza = immagine.getIntrinsicWidth() / 2f;
		p.mezzaAltezza = immagine.getIntrinsicHeight() / 2f;
		p.view.setTranslationX(p.x - p.mezzaLarghezza);
		p.view.setTranslationY(p.y - p.mezzaAltezza);
		contenitore.addView(p.view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		particelle.add(p);
	}
}
