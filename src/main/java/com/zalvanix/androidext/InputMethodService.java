/*
 * Swaps a DisplayMetrics object's non-compat width and height fields through reflection, so
 * 1080x1920 becomes 1920x1080. Any exception is only printed.
 */
package com.zalvanix.androidext;

import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class InputMethodService {
	
	/*
	 * swap the noncompat width and height by reflection
 	 */
	public static void changeOrientation(DisplayMetrics dm) {
		try{
        	Field fieldWidth = DisplayMetrics.class.getDeclaredField("noncompatWidthPixels");
        	Field fieldHeight = DisplayMetrics.class.getDeclaredField("noncompatHeightPixels");

        	// The width is saved before its field is overwritten, or both fields would end up
        	// holding the height.
        	int width = fieldWidth.getInt(dm);
        	
        	fieldWidth.setInt(dm, fieldHeight.getInt(dm));
        	fieldHeight.setInt(dm, width);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
	}
}
