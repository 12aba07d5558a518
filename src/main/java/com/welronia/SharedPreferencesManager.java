/*
 * Static accessors for the app's settings, all stored in one private SharedPreferences file named
 * APP_SETTINGS. Each getter opens the file and reads one key with a default. Each setter writes
 * one key and commits synchronously, without checking the boolean that commit returns. The key
 * strings are the persisted names, so renaming a constant orphans values already saved on a
 * device.
 */
package com.welronia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SharedPreferencesManager {

  private final static String APP_SETTINGS 							= "APP_SETTINGS";
  private final static String CURRENT_LANGUAGE 					= "CURRENT_LANGUAGE";
  private final static String VALORE_SUONO_TASTI 				= "VALORE_SUONO_TASTI";
  private final static String VALORE_NOTIFICHE 	 				= "VALORE_NOTIFICHE";
  private final static String INIZIALIZZAZIONE   				= "INIZIALIZZAZIONE";
  private final static String VALORE_VIBRAZIONE_TASTI 	= "VALORE_VIBRAZIONE_TASTI";
  private final static String VALORE_VIBRAZIONE_NOTIFICHE 			= "VALORE_VIBRAZIONE_NOTIFICHE";
  private final static String VALORE_SUONO_TASTI_NOTIFICHE	= "VALORE_SUONO_TASTI_NOTIFICHE";
  private final static String TUTORIAL_INIT = "TUTORIAL_INIT";
  
  private final static String POPUP_GIORNALIERO_PREMIUM     = "POPUP_GIORNALIERO_PREMIUM";

  private SharedPreferencesManager(){
    // Just to prevent instantiation.
  }

  private static SharedPreferences getSharedPreferences(Context context){
    // MODE_PRIVATE limits the file to this app, and getSharedPreferences returns the same cached
    // instance for the same name within a process, so repeated calls are cheap.
    return context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
  }

	public static String getCurrentLanguage(Context context){
	  SharedPreferences prefs = getSharedPreferences(context);
	  // Falls back to the device's current locale language until setCurrentLanguage stores a
	  // value, so the default can change with the system settings.
	  return prefs.getString(CURRENT_LANGUAGE, Locale.getDefault().getLanguage());
	}
	
	public static void setCurrentLanguage(Context context, String language){
	  SharedPreferences prefs = getSharedPreferences(context);
	  SharedPreferences.Editor editor = prefs.edit();
	  editor.putString(CURRENT_LANGUAGE, language);
	  // commit writes to disk on the calling thread and blocks until the write is done.
	  editor.commit();
	}
	
  public static Boolean getTutorialInit(Context context){
  	SharedPreferences prefs = getSharedPreferences(context);
    // Every boolean setting here defaults to false when never written, so a fresh install reads
    // false everywhere.
    return prefs.getBoolean(TUTORIAL_INIT, false);
  }
 
  /**
   * status is a Boolean, so passing null makes the auto-unboxing for putBoolean throw
   * NullPointerException; the same holds for every boolean setter here.
   */
  public static void setTutorialInit(Context context, Boolean status){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(TUTORIAL_INIT, status);
    editor.commit();
  }	
  
  public static Boolean getInizializzato(Context context){
  	SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getBoolean(INIZIALIZZAZIONE, false);
  }
 
  public static void setInizializzato(Context context, Boolean inizializzato){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(INIZIALIZZAZIONE, inizializzato);
    editor.commit();
  }	
  
  public static Boolean getSuonoTasti(Context context){
  	SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getBoolean(VALORE_SUONO_TASTI, false);
  }
 
  public static void setSuonoTasti(Context context, Boolean abilita){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(VALORE_SUONO_TASTI, abilita);
    editor.commit();
  }
  
  public static Boolean getNotifiche(Context context){
  	SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getBoolean(VALORE_NOTIFICHE, false);
  }
 
  public static void setNotifiche(Context context, Boolean abilita){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(VALORE_NOTIFICHE, abilita);
    editor.commit();
  }
  
  public static Boolean getVibrazioneTasti(Context context){
  	SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getBoolean(VALORE_VIBRAZIONE_TASTI, false);
  }
 
  public static void setVibrazioneTasti(Context context, Boolean abilita){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(VALORE_VIBRAZIONE_TASTI, abilita);
    editor.commit();
  }
  
  public static Boolean getVibrazioneNotifiche(Context context){
  	SharedPreferences prefs = getSharedPreferences(context);
    return prefs.getBoolean(VALORE_VIBRAZIONE_NOTIFICHE, false);
  }
 
  public static void setVibrazioneNotifiche(Context context, Boolean abilita){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(VALORE_VIBRAZIONE_NOTIFICHE, abilita);
    editor.commit();
  }
  
  public static Boolean getSuonoNotifiche(Context context){
  	SharedPreferences prefs = getSharedPreferences(context);
    // Stored under VALORE_SUONO_TASTI_NOTIFICHE, a key separate from the VALORE_SUONO_TASTI key
    // read by getSuonoTasti.
    return prefs.getBoolean(VALORE_SUONO_TASTI_NOTIFICHE, false);
  }
 
  public static void setSuonoNotifiche(Context context, Boolean abilita){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(VALORE_SUONO_TASTI_NOTIFICHE, abilita);
    editor.commit();
  }
  
  
  public static String getPopupGiornalieroPremium(Context context){
	  SharedPreferences prefs = getSharedPreferences(context);
	  // Returns a fixed default string when nothing has been stored. No format is checked on read
	  // or on write.
	  return prefs.getString(POPUP_GIORNALIERO_PREMIUM, "20170101-0");
	}
	
  public static void setPopupGiornalieroPremium(Context context, String valore){
	  SharedPreferences prefs = getSharedPreferences(context);
	  SharedPreferences.Editor editor = prefs.edit();
	  // Passing null removes the key, so the next read returns the default string again.
	  editor.putString(POPUP_GIORNALIERO_PREMIUM, valore);
	  editor.commit();
	}
}
