/*
 * Holds one page's URL and number; equality is by URL, ignoring case and surrounding spaces.
 */
package com.dalmevan.mangav3_lite.masters;

import java.io.Serializable;

public class corePagina implements Serializable{
 
 
	private static final long serialVersionUID = 3682077296162559312L;
public String url = "";


 public Integer page = -1;
 
  @Override
 public String toString() {
	return url;
 }
  
  @Override
 public boolean equals(Object o) {
	 boolean resultado = false;
	try {
		corePagina ob = (corePagina)o;
		// A null argument or a non-corePagina argument throws here, and equals returns false.
		resultado = url.toUpperCase().trim().equals(ob.url.toUpperCase().trim());
	} catch (Exception e) {
	 }
	return resultado;
 }
}
