/*
 * Picks one of three WindowManager code paths by the running Android SDK level: level 16 and
 * below, exactly 17, and 18 and up. The constructor runs the matching initializer. Each
 * getRootViews(displayId) call runs the matching lookup on the same ranges, so both steps always
 * take the same branch. Exceptions from WindowManager are caught in every path: initializers log
 * and report false, and lookups log and fall back to an empty list.
 */
package com.solrelio.weblinkmultilaser.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.solrelio.mcs.logger.MCSLogger;
import com.zalvanix.androidext.WindowManager;

import java.util.ArrayList;

public class RootViews {

	// Constants
	private static final String TAG = "RootViews";
	
	/**
	 * c'tor
	 */
	public RootViews( Context context ) {	
	
		// The initializers' boolean results are discarded, so a failed initialization shows here
		// only as a logged error.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			initApiLevel16(context);
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1){
			initApiLevel17();
		}
		else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			initApiLevel18AndUp();
		}
	}

	/**
	 * Dispatches on the same SDK ranges as the constructor. For example, on API 17 it calls
	 * getRootViewsApiLevel17 after initApiLevel17 ran at construction.
	 */
	public ArrayList<View> getRootViews(int displayId){
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			return getRootViewsApiLevel16(displayId);
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1){
			return getRootViewsApiLevel17(displayId);
		}
		else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return getRootViewsApiLevel18AndUp(displayId);
		}

		return new ArrayList<View>();
	}

	private boolean initApiLevel16(Context context){

		// Defaults to true and keeps WindowManager's own result unless an exception replaces it
		// with false.
		boolean isSuccess = true;

		try {
			isSuccess = WindowManager.initializeApiLevel16(context);
		} catch (Exception ex){
			// On any exception the WindowManager fields are cleared through makeFieldsNull before
			// the error is logged and false is returned.
			WindowManager.makeFieldsNull();
			MCSLogger.log(MCSLogger.eError, TAG, "Can't initialize tree view observer", ex);
			isSuccess = false;
		}

		return isSuccess;
	}
	
	private boolean initApiLevel17(){

		boolean isSuccess = true;

		try {
			isSuccess = WindowManager.initializeApiLevel17();
		} catch (Exception ex){
			WindowManager.makeFieldsNull();
			MCSLogger.log(MCSLogger.eError, TAG, "Can't initialize tree view observer", ex);
			isSuccess = false;
		}

		return isSuccess;
	}

	@SuppressLint("NewApi")
	private boolean initApiLevel18AndUp(){

		boolean isSuccess = true;

		try {		
			isSuccess = WindowManager.initializeApiLevel18AndUp();
		} catch (Exception ex) {
			// On this path a failure is only logged and reported as false; makeFieldsNull is not
			// called.
			MCSLogger.log(MCSLogger.eError, TAG, "Can't initialize tree view observer", ex);
			isSuccess = false;
		}

		return isSuccess;
	}

	
	// ********* API level 16 implementation *********
	private ArrayList<View> getRootViewsApiLevel16(int displayId){

		// Starts as an empty list, so a thrown exception still yields an empty result rather than
		// no list at all.
		ArrayList<View> allRootViews = new ArrayList<View> ();
		try {
			allRootViews = WindowManager.getRootViewsApiLevel16(displayId);
		} catch (Exception eEx){
			MCSLogger.log(MCSLogger.eError, TAG, "Can't find the root views", eEx);
		}
		
		return allRootViews;
	}
	
	// ********* API level 17 implementation *********
	private ArrayList<View> getRootViewsApiLevel17(int displayId){
		
		ArrayList<View> allRootViews = new ArrayList<View> ();
		try {
			allRootViews = WindowManager.getRootViewsApiLevel17(displayId);
		} catch (Exception ex){
			MCSLogger.log(MCSLogger.eError, TAG, "Can't find the root views", ex);
		}
		
		return allRootViews;
	}

	@SuppressLint("NewApi")
	private ArrayList<View> getRootViewsApiLevel18AndUp(int displayId){

		// Same empty-list fallback as the other lookups, with the level-18 method of
		// WindowManager.
		ArrayList<View> allRootViews = new ArrayList<View> ();
		try {
			allRootViews = WindowManager.getRootViewsApiLevel18AndUpRootViewsMethod(displayId);
		} catch (Exception ex){
			MCSLogger.log(MCSLogger.eError, TAG, "Can't find the root views", ex);
		}
		
		return allRootViews;
	}
}
