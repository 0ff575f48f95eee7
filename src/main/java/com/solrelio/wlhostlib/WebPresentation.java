/*
 * Hosts the webviews on a secondary display. onCreate gives the webview manager a full-size
 * FrameLayout as its root view, and onDisplayRemoved takes it back by passing null. While the
 * presentation is started, a timer keeps posting invalidations of the window's decor view, and
 * onStop cancels that timer.
 */
package com.solrelio.wlhostlib;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Contains the web content rendered on the second screen.
 * 
 */
@SuppressLint("NewApi")
public class WebPresentation extends Presentation {
	private WLWebviewManager m_webviewManager;
	private Timer m_timer;

	public WebPresentation(Context context, Display display) {
		super(context, display);
		m_webviewManager = WLHost.getInstance().getWebviewManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);

		Context context = getContext();
		FrameLayout frameLayout = new FrameLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(params));
		setContentView(frameLayout);
		m_webviewManager.setRootView(frameLayout);
	}

	@Override
	protected void onStart() {
		super.onStart();
	
		m_timer = new Timer();
		// The first redraw comes after 500 ms and then every 200 ms, from the timer's own thread;
		// postInvalidate is the variant that can be called off the UI thread.
		m_timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				getWindow().getDecorView().postInvalidate();				
			}
		}, 500, 200);
	}
	
	@Override
	protected void onStop() {
		if(m_timer != null)
		{
			// Cancelled and nulled so that a later onStart creates a fresh Timer.
			m_timer.cancel();
			m_timer = null;
		}
		
		super.onStop();
	}

	@Override
	public void onDisplayRemoved() {
		super.onDisplayRemoved();
		m_webviewManager.setRootView(null);
	}

	@Override
	public void onBackPressed() {
		// The superclass isn't called, so back presses only log and don't dismiss the
		// presentation.
		MCSLogger.log(MCSLogger.ELogType.eError, "====>", "onBackPressed(): went to PRESENTATION");
	}

}
