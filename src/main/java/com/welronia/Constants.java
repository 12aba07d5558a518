/*
 * Fixes the build type to FREE at compile time, and isFree and isPremium compare against it, so
 * exactly one of them returns true.
 */
package com.welronia;

public class Constants {

  public enum Type {
    FREE, PAID
  }
	
	/**
	 * FREE	-> APP GRATUITA
	 * PAID -> APP A PAGAMENTO
	 */
	public static final Constants.Type type = Constants.Type.FREE; 
	
	public static boolean isFree(){
		return (Constants.type == Constants.Type.FREE);
	}
	
	public static boolean isPremium(){
		return (Constants.type == Constants.Type.PAID);
	}
}
