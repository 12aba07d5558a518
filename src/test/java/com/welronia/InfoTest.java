/*
 * Checks Info's version label and its update button. By default the button fires a VIEW intent on
 * the market URI, and when only a browser resolves the web link, that link opens instead.
 */
package com.welronia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InfoTest extends BaseProva {

	/**
	 * This is the web address the fallback must open.
	 */
	private static final String WEB = "https://play.google.com/store/apps/details?id=com.welronia.premium";

	@Test
	public void versioneEAggiornaAlNegozio() {
		Info info = Robolectric.buildActivity(Info.class).setup().get();
		assertEquals("1.0", ((TextView) info.findViewById(R.id.info_versione_valore)).getText().toString());

		info.findViewById(R.id.aggiorna).performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.welronia.premium", intent.getDataString());
	}

	@Test
	public void senzaNegozioApreIlLinkWeb() {
		// Only a browser answers: the market URI finds no activity, so the web link opens.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checking on, starting an intent that no activity resolves fails, so the
		// market intent is rejected.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		Info info = Robolectric.buildActivity(Info.class).setup().get();
		info.findViewById(R.id.aggiorna).performClick();
		assertEquals(WEB, shadowOf(info).getNextStartedActivity().getDataString());
	}
}
