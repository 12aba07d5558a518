/*
 * Tracks which of ten screens is in the foreground through one static boolean per screen, shared
 * by the whole process and starting false at class load. Each screen sets its own flag, as
 * StartActivity does in onResume and onPause, and other code asks whether any screen of the app is
 * visible through getApp4KidsIsInForeground. Nothing here clears a flag on its own; each one stays
 * as its last setter left it.
 */
package com.welronia;

import android.util.Log;

public class StatoActivities {

	/**
	 * Plain static fields with no locking; every accessor below reads or writes exactly one of
	 * them.
	 */
	private static boolean HomeIsInForeground = false;
	private static boolean StartIsInForeground = false;
	private static boolean AnimaliIsInForeground = false;
	private static boolean PianteIsInForeground = false;
	private static boolean NumeriIsInForeground = false;
	private static boolean LettereIsInForeground = false;
	private static boolean ColoriIsInForeground = false;
	private static boolean InfoIsInForeground = false;
	private static boolean SommeIsInForeground = false;
	private static boolean SottrazioniIsInForeground = false;

	/**
	 * True if at least one of the ten flags is set, e.g. Home false and Info true gives true; it
	 * becomes false only once every screen has cleared its flag.
	 */
	public static boolean getApp4KidsIsInForeground() {
		return (HomeIsInForeground || 
				StartIsInForeground || 
				AnimaliIsInForeground ||
				ColoriIsInForeground ||
				LettereIsInForeground ||
				NumeriIsInForeground ||
				PianteIsInForeground ||
				InfoIsInForeground ||
				SommeIsInForeground || 
				SottrazioniIsInForeground);
	}

	public static boolean getHomeIsInForeground() {
		return HomeIsInForeground;
	}

	public static void setHomeIsInForeground(boolean bool) {
		HomeIsInForeground = bool;
	}

	public static boolean getStartIsInForeground() {
		return StartIsInForeground;
	}

	public static void setStartIsInForeground(boolean bool) {
		StartIsInForeground = bool;
	}

	public static boolean getAnimaliIsInForeground() {
		return AnimaliIsInForeground;
	}

	public static void setAnimaliIsInForeground(boolean bool) {
		AnimaliIsInForeground = bool;
	}

	public static boolean getPianteIsInForeground() {
		return PianteIsInForeground;
	}

	public static void setPianteIsInForeground(boolean bool) {
		PianteIsInForeground = bool;
	}

	public static boolean getNumeriIsInForeground() {
		return NumeriIsInForeground;
	}

	public static void setNumeriIsInForeground(boolean bool) {
		NumeriIsInForeground = bool;
	}

	public static boolean getLettereIsInForeground() {
		return LettereIsInForeground;
	}

	public static void setLettereIsInForeground(boolean bool) {
		LettereIsInForeground = bool;
	}

	public static boolean getColoriIsInForeground() {
		return ColoriIsInForeground;
	}

	public static void setColoriIsInForeground(boolean bool) {
		ColoriIsInForeground = bool;
	}
	public static boolean getInfoIsInForeground() {
		return InfoIsInForeground;
	}

	public static void setInfoIsInForeground(boolean bool) {
		InfoIsInForeground = bool;
	} 

	public static boolean getSommeIsInForeground() {
		return SommeIsInForeground;

	}

	public static void setSommeIsInForeground(boolean bool) {
		SommeIsInForeground = bool;
	}
	public static boolean getSottrazioniIsInForeground() {
		return SottrazioniIsInForeground;

	}

	public static void setSottrazioniIsInForeground(boolean bool) {
		SottrazioniIsInForeground = bool;
	}

	/**
	 * Writes each flag's current value to the log at info level under the tag StatoActivities, in
	 * declaration order; it changes no state.
	 */
	public static void checkActivities() {
		Log.i("StatoActivities","checkActivities, -> Home:" + HomeIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Start:" + StartIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Animali:" + AnimaliIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Piante:" + PianteIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Numeri:" + NumeriIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Lettere:" + LettereIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Colori:" + ColoriIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Info:" + InfoIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Somme:" + SommeIsInForeground);
		Log.i("StatoActivities","checkActivities, -> Sottrazioni:" + SottrazioniIsInForeground);
	}
}
