/*
 * Maps integer language codes, 0 to 8, to the short labels used for chapters.
 */
package com.dalmevan.mangav3_lite.masters;

public class CoreIdiomas {
	
	public static final Integer INGLES		= 0;
	public static final Integer ESPANOL 	= 1;
	public static final Integer PORTUGUES 	= 2;
	public static final Integer FRANCES 	= 3;
	public static final Integer ITALIANO 	= 4;
	public static final Integer RUSO			= 5;
	public static final Integer CHINO 		= 6;
	public static final Integer ALEMAN 		= 7;
	public static final Integer RAW			= 8;
	
	/**
	 * Codes outside 0–8 return an empty string; e.g. passing ALEMAN unboxes to 7 and returns "DE".
	 */
	public static String getIdioma(int codIdioma){
		
		switch (codIdioma) {
		case 0:
			return "EN";
		case 1:
			return "ES";
		case 2:
			return "PT";
		case 3:
			return "FR";
		case 4:
			return "IT";
		case 5:
			return "RU";
		case 6:
			return "CN";
		case 7:
			return "DE";
			
		case 8:
			return "RAW";

		default:
			return "";
		}
	}
	
}
