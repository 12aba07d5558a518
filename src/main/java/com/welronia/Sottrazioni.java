package com.welronia;

/**
 * Subtractions quiz (premium build): the same game as Somme, with its own levels, intro sound
 * and foreground flag.
 */
public class Sottrazioni extends Somme {

	@Override
	protected int getQuadro() {
		return Utility.QuadroSottrazioni;
	}

	@Override
	protected int getSuonoIniziale() {
		return R.raw.quanto_fa_la_sottrazione;
	}

	@Override
	protected boolean isInForeground() {
		return StatoActivities.getSottrazioniIsInForeground();
	}

	@Override
	protected void setInForeground(boolean bool) {
		StatoActivities.setSottrazioniIsInForeground(bool);
	}
}
