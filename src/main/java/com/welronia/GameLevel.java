/*
 * Plain mutable record of one level, where -1 or "-1" marks an unset value, except the three
 * descriptions, which default to an empty string.
 */
package com.welronia;

public class GameLevel {
	public int id;
	public String domanda;
	public String opz_1;
	public String opz_2;
	public String opz_3;
	public String des_opz_1;
	public String des_opz_2;
	public String des_opz_3;
	public String sol;
	
	public GameLevel(){
		id = -1;
		domanda = "-1";
		opz_1 = "-1";
		opz_2 = "-1";
		opz_3 = "-1";
		des_opz_1 = "";
		des_opz_2 = "";
		des_opz_3 = "";
		sol = "-1";
	}
}
