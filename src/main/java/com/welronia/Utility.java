/*
 * Stateless static helpers used across the app: millisecond formatting, regex checks for email and
 * username, reading the package version, counting substrings, a self-closing info dialog, MD5 hex
 * digests, date parsing, text dumps of device data and the log, random values, screen diagonal and
 * tablet detection, resource ids looked up by name, and switching the app locale. The methods do
 * not call one another except where one delegates to another; the only shared data are the
 * constants. Most failures are logged and turned into a fallback value, such as an empty string,
 * null, zero or the current date.
 */
package com.welronia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

	private static final String ALGORITHM = "AES";
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * At least one character, and only letters, digits, underscore, hyphen or dot.
	 */
	private static final String USERNAME_PATTERN = "^[_A-Za-z0-9\\-\\.]+$";
	private static final char L_BRACE = '{';
	private static final char L_BRACKET = '[';
	private static final char L_PAREN = '(';
	private static final char R_BRACE = '}';
	private static final char R_BRACKET = ']';
	private static final char R_PAREN = ')';

	/**
	 * Returns mm:ss:tenths with minutes taken modulo 60, so hours are dropped: 125300 ms gives
	 * "02:05:3", and 3725000 ms (1 h 2 min 5 s) gives "02:05:0".
	 */
	public static String millisecondiToOrario (long tempo) {
		long minuti = (tempo / (1000 * 60)) % 60;
		long secondi = (tempo / 1000) % 60;
		long decimi = (tempo / 100) % 10;
		return String.format("%02d", minuti) + ":" + String.format("%02d", secondi) +":"+decimi;
    }
	
	/**
	 * Seconds within the current minute, e.g. 61500 ms gives 1.
	 */
	public static int millisecondiToSecondi (int tempoInMillisecondi) {
		return (tempoInMillisecondi / 1000) % 60;
    }

	public static long millisecondiToMinuti (long tempo) {
		return (tempo / (1000 * 60)) % 60;
    }

	/**
	 * Seconds modulo 60, a dot and tenths, unpadded: 125300 ms gives "5.3".
	 */
	public static String millisecondiLongToSecondiDecimi(long tempo) {
		long secondi = (tempo / (1000 )) % 60;
		long decimi = (tempo / 100) % 10;
		return Long.toString(secondi) + "." + Long.toString(decimi);
    }
	
	/**
	 * The pattern is recompiled on every call, and matches() requires the entire input to fit.
	 */
	public static boolean validateEmail(String email) {
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher emailMatcher = pattern.matcher(email);
		return emailMatcher.matches();
	}
	
	public static boolean validateUsername(String username) {
		Pattern pattern = Pattern.compile(USERNAME_PATTERN);
		Matcher usernameMatcher = pattern.matcher(username);
		return usernameMatcher.matches();
	}

	/**
	 * Returns the versionName, or an empty string if the lookup throws.
	 */
	public static String getVersioneApp(Context context) {
		String toReturn = "";
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			toReturn = pInfo.versionName;
		} catch (Exception e) {
			Log.e("Utility", "getVersionApp, " + e.toString());
			toReturn = "";
		}
		return toReturn;
	}
	 
	/**
	 * Counts non-overlapping matches by jumping past each hit: for "aaaa" and "aa" the hits are at
	 * 0 and 2, giving 2.
	 */
	public static int contaOccorrenze (String stringaDiRicerca, String daTrovare) {

		int contatore = 0;

		int index = 0; 

		while (index != -1) {
			index = stringaDiRicerca.indexOf(daTrovare, index);
			if(index != -1){
				contatore++;
				index += daTrovare.length();
			}
		}
		return contatore;
	}

	/**
	 * Same dialog with a fixed 5000 ms lifetime.
	 */
	public static void showInfoMessage(Context context, String titolo, int MyView, int immagine, String testo ) {
		Utility.showInfoMessageWithTime(context, titolo, MyView, immagine, testo, 5000);

	}

	/**
	 * Uses the popup_info layout; MyView must be the id of an ImageView inside it. The dialog
	 * closes on its button or when the timer ends after time ms, whichever comes first; onTick is
	 * empty, so the 100 ms interval has no visible effect.
	 */
	public static void showInfoMessageWithTime(Context context, String titolo, int MyView, int immagine, String testo, int time) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.popup_info);
		dialog.setTitle(titolo);
		ImageView logo = (ImageView) dialog.findViewById(MyView);
		logo.setImageResource(immagine);

		TextView testoDelMessaggio = (TextView) dialog.findViewById(R.id.testo_del_messaggio);
		testoDelMessaggio.setText(testo);

		//if button is clicked, close the custom dialog
		Button dialogButton = (Button) dialog.findViewById(R.id.click_to_hide);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		new CountDownTimer(time, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
			}
		}.start();

		dialog.show();
	}

	/**
	 * Each byte is widened with &0xff and offset by 0x100 so it always prints as three hex digits,
	 * then the first is cut: 0x0A becomes 266, "10a", "0a"; -1 becomes 511, "1ff", "ff". A 16-byte
	 * digest yields 32 characters; any exception yields null.
	 */
	public static String getMD5(String stringToCrypt) {
	    try {                                                                                                                        
	        byte[] bytesOfMessage = stringToCrypt.getBytes("UTF-8");
	        MessageDigest md = MessageDigest.getInstance("MD5"); 
	        byte[] thedigest = md.digest(bytesOfMessage);                                                                       
	        
	        StringBuilder hexString = new StringBuilder();   
	        for (int i=0; i<thedigest.length; i++) {                                                                             
	        	hexString.append(Integer.toString( (thedigest[i]&0xff) + 0x100, 16).substring(1));                                           
	        }                                                                                                    
	        return hexString.toString();    
	    } catch (Exception e) {
	    	Log.e("Utility", "getMD5, " +e);
	    	return null;
	    }                                                                                                                        
	}

	/**
	 * If parsing fails the Date created on entry is returned, so the caller gets the current time
	 * rather than null.
	 */
	public static Date fromStringToDate(String data, String formato) {
		Date stringToDate = new Date();
		DateFormat formatter = new SimpleDateFormat(formato); 
		try {
			stringToDate = formatter.parse(data);
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return stringToDate;
	}

	/**
	 * Builds one string of "KEY"="value" pairs joined by commas inside braces. RAPPORTO_Y_X is
	 * height divided by width in pixels, e.g. 1920 / 1080 gives about 1.7777778.
	 */
	public static String getDeviceInfo(Context context, Activity activity) {
		String toReturn =
					"{\""+"MarmenVersion"+"\"=\""+""+"\",\"" +
							"OS_NAME"+"\"=\""+System.getProperty("os.name")+"\",\"" +
							"OS_ARCHITECTURE"+"\"=\""+System.getProperty("os.arch")+"\",\"" +
							"OS_VERSION"+"\"=\""+System.getProperty("os.version")+"\",\"" +
							"SDK_INT"+"\"=\""+String.valueOf(android.os.Build.VERSION.SDK_INT)+"\",\"" +
							"DEVICE"+"\"=\""+android.os.Build.DEVICE+"\",\"" +
							"MODEL"+"\"=\""+android.os.Build.MODEL+"\",\"" +
							"PRODUCT"+"\"=\""+android.os.Build.PRODUCT+"\",\"" +
							"DISPLAY"+"\"=\""+android.os.Build.DISPLAY+"\",\"" +
							"TYPE"+"\"=\""+android.os.Build.TYPE+"\",\"" +
							"USER"+"\"=\""+android.os.Build.USER+"\",\"" +
							"MANUFACTURER"+"\"=\""+android.os.Build.MANUFACTURER+"\",\"" +
							"TAGS"+"\"=\""+android.os.Build.TAGS+"\",\"" +
							"YDPI"+"\"=\""+String.valueOf(activity.getResources().getDisplayMetrics().ydpi)+"\",\"" +
							"XDPI"+"\"=\""+String.valueOf(activity.getResources().getDisplayMetrics().xdpi)+"\",\"" +
							"SCALE_DENSITY"+"\"=\""+String.valueOf(activity.getResources().getDisplayMetrics().scaledDensity)+"\",\"" +
							"DENSITY_DPI"+"\"=\""+String.valueOf(activity.getResources().getDisplayMetrics().densityDpi)+"\",\"" +
							"HEIGHT_PIXELS"+"\"=\""+String.valueOf(activity.getResources().getDisplayMetrics().heightPixels)+"\",\"" +
							"WIDTH_PIXELS"+"\"=\""+String.valueOf(activity.getResources().getDisplayMetrics().widthPixels)+"\",\"" +
							"RAPPORTO_Y_X"+"\"=\""+String.valueOf(Float.parseFloat(""+activity.getResources().getDisplayMetrics().heightPixels) / Float.parseFloat(""+activity.getResources().getDisplayMetrics().widthPixels))+"\"}";
		return toReturn;
	}

	/**
	 * Runs logcat with -d, so it dumps the current buffer and exits instead of streaming; the
	 * process is destroyed in finally. On IOException the result is an empty string.
	 */
	public static String getLogInfo() {
		String toReturn = "";

		Process process = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d *:I*:S");
			BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line+"\n");
			}
			bufferedReader.close();
			toReturn = log.toString();
		} catch (IOException ioException) { 
			Log.e("Utility", "leggiLog, " + ioException.toString());
		} finally {
			if (process != null) process.destroy();
		}

		// Each replacement introduces only '#', so later steps never re-match earlier output: a"b
		// becomes a###b, and x@y becomes x####y.
		toReturn = toReturn.replace("'", "#");

		toReturn = toReturn.replace("$","##");

		toReturn = toReturn.replace("\"", "###");
		toReturn = toReturn.replace("@", "####");

		return toReturn;
	}

	/**
	 * A new Random is created on each call.
	 */
	public static boolean getRandomBoolean() {		
		return new Random().nextBoolean(); 
	}
	
	/**
	 * 6.5 inches is the cut-off: the 5.24-inch phone in the next example returns false.
	 */
	public static boolean isTablet(Activity activity) {
		boolean risultato = false;
		float diagonaleSchemrmo = Utility.getDiagonaleSchermo(activity);
		if(diagonaleSchemrmo>=6.5) {
			risultato = true;
		}
		return risultato;
	}
	
	/**
	 * Inches per side are pixels divided by dpi, then Pythagoras: 1920 px at 420 ydpi is about
	 * 4.57, 1080 px at 420 xdpi about 2.57, and sqrt(20.90 + 6.61) gives about 5.24. The double
	 * result is converted to float via a String.
	 */
	public static float getDiagonaleSchermo(Activity activity) {
		float H = activity.getResources().getDisplayMetrics().heightPixels/activity.getResources().getDisplayMetrics().ydpi ;
		float W = activity.getResources().getDisplayMetrics().widthPixels/activity.getResources().getDisplayMetrics().xdpi ;
		return Float.parseFloat(String.valueOf(Math.sqrt((H*H) + (W*W)))) ;
	}
	
	/**
	 * Both bounds are inclusive: for 1 and 6, range is 6, fraction falls in 0..5, and the result
	 * in 1..6.
	 */
	public static int getRandomInteger(int aStart, int aEnd) {
		Random random = new Random();
		
		if ( aStart > aEnd ) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}

		//get the range, casting to long to avoid overflow problems
		long range = (long)aEnd - (long)aStart + 1;

		//compute a fraction of the range, 0 <= frac < range
		long fraction = (long)(range * random.nextDouble());
		int randomNumber =  (int)(fraction + aStart);
		
		return randomNumber;
	} 

	/**
	 * Null yields false; otherwise the length must not exceed the limit, e.g. "abc" with 3 yields
	 * true.
	 */
	public static boolean controllaLunghezzaStringa (String aStringaDaControllare, int aLunghezza) {
		Boolean toReturn = false;
		if ( (aStringaDaControllare != null)  && (aStringaDaControllare.length() <= aLunghezza) ){
			toReturn = true;
		}
		return toReturn;
	}
	
	/**
	 * A null name looks up drawable/xxx; "0", "-1" and "--------" return 0 without any lookup.
	 * getIdentifier also returns 0 when no drawable has that name.
	 */
	public static int getImmagineId(Context context, String immagineNome) {
		int immagineId;
		String tipoRisorsa;
		
		if (immagineNome == null) {
			immagineNome = "xxx";
			tipoRisorsa = "drawable/";
		} else {
			if ( (immagineNome.equals("0")) || (immagineNome.equals("-1")) )
				return 0;
			
			if (immagineNome.equals("--------"))
				return 0;
			
			tipoRisorsa = "drawable/";
		}
		immagineId = context.getResources().getIdentifier(tipoRisorsa + immagineNome, null, context.getPackageName());
		return immagineId;
	} 

	/**
	 * suonoNome must not be null, since toLowerCase is called on it first. "silenzio" in any case,
	 * "0" and "-1" return R.raw.silenzio directly, and a name with no raw resource (id 0) falls
	 * back to the same id, so callers never receive 0.
	 */
	public static int getSoundId(Context context, String suonoNome) {
		int suonoId;
		String tipoRisorsa;
		
		if (suonoNome.toLowerCase().equals("silenzio")) 
			return R.raw.silenzio;
		
		if ( (suonoNome.equals("0")) || (suonoNome.equals("-1")) )
			return R.raw.silenzio;
	
		tipoRisorsa = "raw/";
		suonoId = context.getResources().getIdentifier(tipoRisorsa + suonoNome, null, context.getPackageName());
		
		if (suonoId == 0) {
			suonoId = R.raw.silenzio;
		}
		
		return suonoId;
	}   

	/**
	 * Distinct values 0 to 6; the numbering does not follow declaration order, since QuadroNumeri
	 * is 1 and QuadroLettere is 2.
	 */
	public static int QuadroColori = 0;
	public static int QuadroLettere = 2;
	public static int QuadroNumeri  = 1;
	public static int QuadroPiante  = 3;
	public static int QuadroAnimali = 4;
	public static int QuadroSomme = 5;
	public static int QuadroSottrazioni = 6;

	@SuppressWarnings("deprecation")
	public static void settaLingua (Context context, String lingua) {
		Resources resources = context.getResources();
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			DisplayMetrics dm = resources.getDisplayMetrics();
			Configuration configuration  =  context.getApplicationContext().getResources().getConfiguration();
			configuration.setLocale(new Locale(lingua.toLowerCase()));
			resources.updateConfiguration(configuration,dm);
		} else {
			Locale locale = new Locale(lingua);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getApplicationContext().getResources().updateConfiguration(config, null);
		}
	} 
	
	/**
	 * A name with no underscore or exactly one, such as "cane_1", has equal first and last indexes
	 * and is returned unchanged; only names with two or more underscores are cut.
	 */
	public static String pulisciNomeMp3 (String nomeMp3) {
		int primoPD = nomeMp3.indexOf("_");
		int ultimoPD = nomeMp3.lastIndexOf("_");
		if (ultimoPD > primoPD) nomeMp3 = nomeMp3.substring(0, ultimoPD-(primoPD-1));
		return nomeMp3;
	}
}
