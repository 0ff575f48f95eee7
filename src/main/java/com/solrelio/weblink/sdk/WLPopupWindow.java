/*
 * Watches for views added under popup windows and, on the main thread, resizes any popup whose
 * window starts at or above the top edge or reaches the offscreen height held by WLOffscreenMode.
 * init and terminate attach and detach the hierarchy listener through WLTreeViewObserver. The
 * listener finds the popup and its anchor from the root view and hands them to onPopupWindowAdded,
 * which classifies the layout with determineClipping, computes new bounds with calculateClipping
 * and applies them. WLOffscreenMode must hold a result before any popup is checked.
 */
package com.solrelio.weblink.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.solrelio.mcs.logger.MCSLogger;

class WLPopupWindow {

	private static final String TAG = "WLPopupWindow";
	private final static WLPopupWindow instance = new WLPopupWindow();

	/**
	 * Bound to the main looper, so popup and window updates run on the UI thread after the add
	 * that triggered them.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	public static WLPopupWindow getInstance()
	{
		return instance;
	}
	
	public void init()
	{
		// register the listener for child changes to identify whenever a popup
		// window is added
		WLTreeViewObserver.getInstance().registerOnHierarchyChangeListener(m_listener);
	}
	
	public void terminate()
	{
		WLTreeViewObserver.getInstance().unregisterOnHierarchyChangeListener(m_listener);
	}
	
	/**
	 * Reacts only to additions; removals need no fix.
	 */
	final ViewGroup.OnHierarchyChangeListener m_listener = new ViewGroup.OnHierarchyChangeListener() {
		
		@Override
		public void onChildViewRemoved(View parent, View child) {
		}
		
		@Override
		public void onChildViewAdded(View parent, View child) {
			if (parent != null)
			{
				String className = parent.getClass().getName();

				// startsWith also matches nested classes of PopupWindow, whose names continue with
				// '$'.
				if(className.startsWith("android.widget.PopupWindow"))
				{
					final View view = parent.getRootView();
					if (view instanceof ViewGroup) 
					{
						String rootClassName = view.getClass().getName();
						
						if (rootClassName.contains("DecorView") ) {
							// An exception while locating the popup or its anchor is logged and
							// dropped, so it does not propagate out of the hierarchy callback.
							try
							{
								PopupWindow popupWindow = com.zalvanix.androidext.PopupWindow.getPopupWindow(view);
								if (popupWindow != null)
								{
									View anchorView = com.zalvanix.androidext.PopupWindow.getAnchorView(popupWindow);
									if (anchorView != null)
									{
										onPopupWindowAdded((ViewGroup)view, popupWindow, anchorView);
									}
								}
							}
							catch(Exception ex)
							{
								MCSLogger.log(TAG, "onChildViewAdded:", ex);
							}
						}
					}
				}
			}
		}
	}; 
	
	void onPopupWindowAdded(final ViewGroup view, final PopupWindow popupWindow, final View anchor) {
	    m_handler.post(new Runnable() {

	        @Override
	        public void run() {
	            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	            layoutParams.copyFrom((WindowManager.LayoutParams) view.getLayoutParams());
	            // A negative height is a constant such as MATCH_PARENT or WRAP_CONTENT rather than
	            // pixels, so the measured height is used to make the bottom edge computable.
	            if (layoutParams.height < 0) {
	                layoutParams.height = view.getHeight();
	            }
	             FrameLayout.LayoutParams contentViewLayoutParams= (FrameLayout.LayoutParams ) popupWindow.getContentView().getLayoutParams();

	            EWindowFix winFix = determineClipping(layoutParams);

	            if (winFix != EWindowFix.WF_WithinBounds) {
	                final WindowManager.LayoutParams correctLayoutParams = calculateClipping(layoutParams, winFix);

	                // The new height is written to the popup, its content view and the window, so
	                // each of them holds the corrected size.
	                popupWindow.setHeight(correctLayoutParams.height);

	                // Disable clipping
	                popupWindow.setClippingEnabled(false);

	                // Update the content view
	                contentViewLayoutParams.height = correctLayoutParams.height;

	                WindowManager windowManager = (WindowManager) WEBLINK.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

	                // A failed updateViewLayout is logged, and the popup update below still runs.
	                try {
	                    windowManager.updateViewLayout(view, correctLayoutParams);
	                } catch (Exception ex) {
	                    MCSLogger.log(TAG, "applyFixes: ", ex);
	                }

	                if (anchor != null) {
	                    popupWindow.update(anchor, correctLayoutParams.width, correctLayoutParams.height);
	                } else {
	                    popupWindow.update(correctLayoutParams.width, correctLayoutParams.height);
	                }
	            }
	        }
	    });
	}	
	enum EWindowFix{
		WF_WithinBounds,
		WF_ClipTop,
		WF_ClipBottom,
	}
	/**
	 * Top overflow is tested first, so a window that overflows at both ends is classed WF_ClipTop;
	 * y of 0 already counts as top overflow, since the test is <=.
	 */
	EWindowFix determineClipping( WindowManager.LayoutParams originalLayoutParams)
	{
		int availableHeight =  WLOffscreenMode.getInstance().getScaledHeight();
		int top = originalLayoutParams.y;
		int bottom = originalLayoutParams.y + originalLayoutParams.height;
		
		if (top <= 0)
		{
			return EWindowFix.WF_ClipTop;
		}
		else if (bottom >= availableHeight)
		{
			return EWindowFix.WF_ClipBottom;
		}
		else
		{
			return EWindowFix.WF_WithinBounds;
		}
	}
	
	/**
	 * Returns the input object itself for WF_WithinBounds, and a modified copy otherwise.
	 */
	WindowManager.LayoutParams calculateClipping(WindowManager.LayoutParams originalLayoutParams, EWindowFix winFix)
	{
		int availableHeight =  WLOffscreenMode.getInstance().getScaledHeight();

		switch (winFix)
		{
		case WF_WithinBounds:
			return originalLayoutParams;
			
		case WF_ClipTop:
			{
				WindowManager.LayoutParams ret = new WindowManager.LayoutParams();
				ret.copyFrom(originalLayoutParams);
				// Moves the top to 0 and keeps the bottom edge: y -50 with height 300 becomes y 0,
				// height 250. At y 0 the height is unchanged.
				ret.y = 0;
				ret.height = originalLayoutParams.y + originalLayoutParams.height;
				return ret;
			}
			
		case WF_ClipBottom:
			{
				int top = originalLayoutParams.y;
				// Keeps the top and ends the window at the scaled height: with 480 available, y
				// 300 and height 250 become height 180.
				int height = availableHeight - originalLayoutParams.y;

				WindowManager.LayoutParams ret = new WindowManager.LayoutParams();
				ret.copyFrom(originalLayoutParams);
				ret.y = top;
				ret.height = height;
				return ret;
			}
		default:
			return originalLayoutParams;				
		}
	}			
}
