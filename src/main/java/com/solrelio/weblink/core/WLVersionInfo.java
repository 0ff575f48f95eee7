/*
 * Version strings are kept in public static fields that are not final.
 */
package com.solrelio.weblink.core;

public class WLVersionInfo {
	
	public static String VERSION =  "2.1.10";
	public static String VERSION_MAJOR = "2";
	public static String VERSION_MINOR = "1"; 
	public static String REVISION = "55555";
}
