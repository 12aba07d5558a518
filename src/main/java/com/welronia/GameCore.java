/*
 * Reads one level's data out of an XML resource chosen by board number. getInfoQuadro first calls
 * caricaFileLivelli, which stores a fresh parser in the parser field. It then walks every
 * pull-parser event to the end of the document and copies the attributes of the LEVEL element
 * whose id matches into a new GameLevel. Finally it closes the parser and logs the result. Because
 * the parser lives in a field, each call replaces the previous one, and the two methods must run
 * in that order.
 */
package com.welronia;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GameCore {
	private XmlResourceParser parser;
	private Activity activity;
	private GameLevel infoLivello;
	private int numeroLivelliInFile; 
	
	public GameCore(Activity activity){
		this.activity = activity;
	}

	/**
	 * When no LEVEL has the requested id, the returned GameLevel keeps id -1 and its constructor
	 * defaults. If several LEVEL elements match, the last one read wins, because scanning never
	 * stops early. A LEVEL whose id attribute is missing or not numeric makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public GameLevel getInfoQuadro(int quadro, int id_livello)throws XmlPullParserException, IOException {	
		caricaFileLivelli(quadro);
		infoLivello = new GameLevel();

		int eventType = parser.getEventType();
		String tagName = "";
		String domanda = "";
		String opz_1 = "";
		String opz_2 = "";
		String opz_3 = "";
		String sol = "";
		String des_opz_1 = "";
		String des_opz_2 = "";
		String des_opz_3 = "";

		while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					// Tag names are compared with the enum constants' names, so the XML must use
					// exactly LEVELS and LEVEL, and any other tag is ignored.
					if(!tagName.contentEquals(LevelElements.LEVELS.toString())){
						if(tagName.contentEquals(LevelElements.LEVEL.toString())){
							if(id_livello == Integer.parseInt(parser.getAttributeValue(null, "id"))){
								infoLivello.id = id_livello;
								domanda = parser.getAttributeValue(null, "domanda");
								opz_1 = parser.getAttributeValue(null, "opz_1");
								opz_2 = parser.getAttributeValue(null, "opz_2");
								opz_3 = parser.getAttributeValue(null, "opz_3");
								sol = parser.getAttributeValue(null, "sol");
								des_opz_1 = parser.getAttributeValue(null, "des_1");
								des_opz_2 = parser.getAttributeValue(null, "des_2");
								des_opz_3 = parser.getAttributeValue(null, "des_3");

								// A missing or empty attribute becomes "-1", and any other value
								// is trimmed. The emptiness test runs before trimming, so opz_1="
								// " yields "" rather than "-1".
								if(domanda != null && !domanda.equals(""))
									infoLivello.domanda = domanda.trim();
								else 
									infoLivello.domanda = "-1";
								
								if(opz_1 != null && !opz_1.equals(""))
									infoLivello.opz_1 = opz_1.trim();
								else
									infoLivello.opz_1 = "-1";
								
								if(opz_2 != null && !opz_2.equals(""))
									infoLivello.opz_2 = opz_2.trim();
								else
									infoLivello.opz_2 = "-1";
								
								if(opz_3 != null && !opz_3.equals(""))
									infoLivello.opz_3 = opz_3.trim();
								else
									infoLivello.opz_3 = "-1";
								
								if(sol != null && !sol.equals(""))
									infoLivello.sol = sol.trim(); 
								else
									infoLivello.sol = "-1";

								// Unlike the GameLevel defaults, a missing description becomes
								// "-1" here, so a matched level and an unmatched one store
								// different values for it.
								if(des_opz_1 != null && !des_opz_1.equals(""))
									infoLivello.des_opz_1 = des_opz_1.trim();
								else 
									infoLivello.des_opz_1 = "-1";
								
								if(des_opz_2 != null && !des_opz_2.equals(""))
									infoLivello.des_opz_2 = des_opz_2.trim(); 
								else
									infoLivello.des_opz_2 = "-1";
								
								if(des_opz_3 != null && !des_opz_3.equals(""))
									infoLivello.des_opz_3 = des_opz_3.trim();
								else
									infoLivello.des_opz_3 = "-1";
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;	
				default:
				break;
				}
				eventType = parser.next();
			}
			parser.close();
			stampaInfoLivello();
			return infoLivello;
		}
	
	private void caricaFileLivelli(int quadro) {
		Resources res = activity.getResources();
		     // Any board number not listed falls back to R.xml.livelli_colori, the same file used
		     // for Utility.QuadroColori.
		     if(quadro == Utility.QuadroColori)   parser = res.getXml(R.xml.livelli_colori); 
		else if(quadro == Utility.QuadroNumeri)   parser = res.getXml(R.xml.livelli_numeri); 
		else if(quadro == Utility.QuadroLettere)  parser = res.getXml(R.xml.livelli_lettere); 
		else if(quadro == Utility.QuadroAnimali)  parser = res.getXml(R.xml.livelli_animali); 
		else if(quadro == Utility.QuadroPiante)   parser = res.getXml(R.xml.livelli_piante);
		else if(quadro == Utility.QuadroSomme) 		parser = res.getXml(R.xml.livelli_somme);
		else if(quadro == Utility.QuadroSottrazioni) 	parser = res.getXml(R.xml.livelli_sottrazioni);
		else parser = res.getXml(R.xml.livelli_colori);

		System.out.println("XXXXXXXXXXX-parser:" + parser);
	}

	private void stampaInfoLivello(){
		// Logs to standard output; the three descriptions are left out.
		System.out.println( "#INFOL#"
			+ "id:" 	+ infoLivello.id
			+ " dom:" + infoLivello.domanda
			+ " op1:" + infoLivello.opz_1
			+ " op2:" + infoLivello.opz_2
			+ " op3:" + infoLivello.opz_3
			+ " sol:" + infoLivello.sol
											);			
	}
	
}
