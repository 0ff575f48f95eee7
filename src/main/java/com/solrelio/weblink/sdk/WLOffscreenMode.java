/*
 * Computes the offscreen resolution at which a base picture of realWidth by realHeight pixels is
 * rendered, and keeps it in one shared instance. init stores the base size and the navigation bar
 * height, then picks one builder by mode. Each builder that measures the display turns it
 * landscape and returns a ScaledResolution holding the size, the density and the scale on each
 * axis. RM_AUTO runs nine of these builders and keeps the best result. The getters read the stored
 * result, so init or terminate must run before them.
 */
package com.solrelio.weblink.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.HashMap;
import java.util.Map;

final class WLOffscreenMode {
	/**
	 * Upper bound for the multiplier search in getFactor and the starting factor in initScaleAuto,
	 * so any candidate can pass the first round there.
	 */
	private final static int MAX_FACTOR = 32;
	private final static String TAG = "WLOffscreenMode";
	private final static WLOffscreenMode s_instance = new WLOffscreenMode(); 
	/**
	 * Mode that init substitutes when it is given RM_DEFAULT.
	 */
	public final static ResolutionMode s_defaultOffscreenMode = ResolutionMode.RM_AUTO;
	
	public enum ResolutionMode
	{
		RM_AUTO(-1),
		RM_DEFAULT(0),
		RM_ORIGINAL(1),
		RM_SCALE_ORIGINAL(2),
		RM_GROW_SCREEN(3),
		RM_GROW_SCREEN_EVEN(4),
		RM_SHRINK_SCREEN(5),
		RM_SHRINK_SCREEN_EVEN(6);
		
		private final int m_value;

		private ResolutionMode(int value)
		{
			m_value = value;
		}

		/**
		 * Looks up a mode by its numeric value; a number with no matching constant, such as 7 or
		 * -2, yields RM_DEFAULT instead of throwing as the String valueOf does.
		 */
		public static ResolutionMode valueOf(int type) {
			ResolutionMode ret = s_values.get(type);
			return ret != null ? ret : RM_DEFAULT;
		}

		public int getValue() {
			return m_value;
		}

		/**
		 * Filled in a static block rather than by the constructor, because enum constants are
		 * built before this field is assigned, and values() is complete only at this point.
		 */
		private static final Map<Integer, ResolutionMode> s_values;
		static {
			s_values = new HashMap<Integer, ResolutionMode>();
			for (ResolutionMode mode : ResolutionMode.values()) {
				s_values.put(mode.getValue(), mode);
			}
		}
	};
	
	/**
	 * Result of one sizing strategy: the offscreen size, its density and the ratio of that size to
	 * the base size on each axis.
	 */
	static class ScaledResolution
	{
		private int m_scaledWidth;
		private int m_scaledHeight;
		private int m_dpi; 
		/**
		 * Scaled size divided by base size, e.g. 1600 over 800 gives 2.0.
		 */
		private float m_scaleX;
		private float m_scaleY;		
	}
	
	private int m_baseWidth;
	private int m_baseHeight;
	private ScaledResolution m_scaled;
	private ResolutionMode m_mode;
	/**
	 * Pixel height of the system navigation bar, or 0; every builder that measures the display
	 * subtracts it from the long side of the screen.
	 */
	private int m_navigationBarHeight;
	
	public static WLOffscreenMode getInstance() {
		return s_instance;
	}
	
	/**
	 * Records the mode and base size, reads the navigation bar height, then fills m_scaled from
	 * the matching builder. Every builder returns a new object, so a call that returns normally
	 * returns true. The display is measured only here, so a later rotation or size change is not
	 * seen until init runs again.
	 */
	public boolean init(ResolutionMode mode, int realWidth, int realHeight,  Context context, DisplayMetrics defaultMetrics, int baseDPIX, int baseDPIY) {
		m_mode = mode == ResolutionMode.RM_DEFAULT ? s_defaultOffscreenMode : mode;
		m_baseWidth = realWidth;
		m_baseHeight = realHeight;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Resources resources = context.getResources();
		// getIdentifier returns 0 when the platform has no such dimension, which leaves the height
		// at 0.
		int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		
		// Get the height of the navigation bar
		if (resId > 0) {
		    m_navigationBarHeight = resources.getDimensionPixelSize(resId);
		} else 
			m_navigationBarHeight = 0;
		
		switch (m_mode) {
		case RM_AUTO:
			m_scaled = initScaleAuto(context, display, defaultMetrics, baseDPIX, baseDPIY);
			break;
		case RM_SCALE_ORIGINAL:
			m_scaled = initScaleOriginal(context, display, defaultMetrics, baseDPIX, baseDPIY);
			break;
		case RM_GROW_SCREEN:
			m_scaled = initGrowScreen(context, display, defaultMetrics, baseDPIX, baseDPIY);
			break;
		case RM_GROW_SCREEN_EVEN:
			m_scaled = initGrowScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 2);
			break;
		case RM_SHRINK_SCREEN:
			m_scaled = initShrinkScreen(context, display, defaultMetrics, baseDPIX, baseDPIY);
			break;
		case RM_SHRINK_SCREEN_EVEN:
			m_scaled = initShrinkScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 2);
			break;
		// RM_ORIGINAL, and any mode without a case of its own, keeps the base size unchanged.
		case RM_ORIGINAL:
		default:
			m_scaled = initOriginal();
			break;
		}
		return m_scaled != null;
	}
	
	/**
	 * Puts the instance in an unscaled state: mode RM_ORIGINAL, so getShouldOverrideConfiguration
	 * becomes true, and a result of 0 by 0 at DENSITY_DEFAULT with zero scales. The navigation bar
	 * height is left as it was.
	 */
	public void terminate() {
		m_mode = ResolutionMode.RM_ORIGINAL;
		m_baseWidth = 0;
		m_baseHeight = 0;
		m_scaled = new ScaledResolution();
		m_scaled.m_dpi = DisplayMetrics.DENSITY_DEFAULT;
	}

	/**
	 * Rounds num to a multiple of divisor, up when bHigherNum is set and down otherwise, by
	 * integer division; e.g. 1080 with divisor 200 gives 1200 up and 1000 down. The divisor must
	 * be positive, since 0 throws ArithmeticException.
	 */
	private static int round(int num, int divisor, boolean bHigherNum) {
		if (bHigherNum) {
			return ((num + (divisor - 1)) / divisor) * divisor;
		} else {
			return (num / divisor) * divisor;
		}		
	}

	/**
	 * Keeps the base size, so both scales are 1 for any non-zero base.
	 */
	private ScaledResolution initOriginal() {
		ScaledResolution res = new ScaledResolution();
		res.m_scaledWidth = m_baseWidth;
		res.m_scaledHeight = m_baseHeight;
		res.m_dpi = DisplayMetrics.DENSITY_DEFAULT;
		res.m_scaleX = (float)res.m_scaledWidth / m_baseWidth;
		res.m_scaleY = (float)res.m_scaledHeight / m_baseHeight;
		MCSLogger.log(TAG, "initOriginal scaled w=" + res.m_scaledWidth +
					" h=" + res.m_scaledHeight + " x=" + res.m_scaleX + " y=" + res.m_scaleY);		
		return res;
	}
	
	/**
	 * Scales the base size by the ratio of the default density to the base DPI on each axis,
	 * without looking at the display; e.g. densityDpi 320 over a base of 160 turns 800 by 400 into
	 * 1600 by 800. The float product is truncated to int.
	 */
	private ScaledResolution initScaleOriginal(Context context, Display display, DisplayMetrics defaultMetrics, int baseDPIX, int baseDPIY) {
		ScaledResolution res = new ScaledResolution();
		
		res.m_dpi = defaultMetrics.densityDpi;		
		res.m_scaledWidth = (int)((float)res.m_dpi / baseDPIX * m_baseWidth);
		res.m_scaledHeight = (int)((float)res.m_dpi / baseDPIY * m_baseHeight);
		res.m_scaleX = (float)res.m_scaledWidth / m_baseWidth;
		res.m_scaleY = (float)res.m_scaledHeight / m_baseHeight;
		MCSLogger.log(TAG, "initScaleOriginal scaled w=" + res.m_scaledWidth +
					" h=" + res.m_scaledHeight + " x=" + res.m_scaleX + " y=" + res.m_scaleY);		
		return res;
	}
	
	/**
	 * Sizes the picture to cover the usable screen at the base aspect ratio: the axis where the
	 * screen is relatively larger is matched exactly and the other overflows. With a base of 800
	 * by 400 (ratio 2.0) on a 1920 by 1080 screen with no bar, 1.78 is not above 2.0, so the
	 * height is set to 1080 and the width to 2160.
	 */
	private ScaledResolution initGrowScreen(Context context, Display display, DisplayMetrics defaultMetrics, int baseDPIX, int baseDPIY) {
		ScaledResolution res = new ScaledResolution();
		
		Point size = new Point();
		display.getRealSize(size);

		int displayWidth = size.x;
		int displayHeight = size.y;
		
		// Swaps the sides so that width is the longer one, which makes portrait and landscape
		// readings give the same result.
		if (displayHeight > displayWidth) {
			int tmp = displayHeight;
			displayHeight = displayWidth;
			displayWidth = tmp;
		}
		
		// The bar is taken off the long side only.
		displayWidth -= m_navigationBarHeight;
		
		float scale = (float) m_baseWidth/m_baseHeight;
		
		if((float)displayWidth/displayHeight > scale) {
			res.m_scaledWidth = displayWidth;
			res.m_scaledHeight = (int)(displayWidth * (1.0f/scale));		
		} else {
			res.m_scaledHeight = displayHeight;
			res.m_scaledWidth = (int)(displayHeight * scale);		
		}
		
		res.m_dpi = defaultMetrics.densityDpi;		
		res.m_scaleX = (float)res.m_scaledWidth / m_baseWidth;
		res.m_scaleY = (float)res.m_scaledHeight / m_baseHeight;
		MCSLogger.log(TAG, "initGrowScreen scaled w=" + res.m_scaledWidth +
					" h=" + res.m_scaledHeight + " x=" + res.m_scaleX + " y=" + res.m_scaleY);		
		return res;
	}

	/**
	 * Like initGrowScreen, but the matched side is rounded up to a multiple of base/factor, so the
	 * scale becomes a multiple of 1/factor. With base 800 by 400, factor 2 and a 1920 by 1080
	 * screen, the height rounds up from 1080 to 1200 in steps of 200 and the width becomes 2400, a
	 * scale of 3.0. The base side must be at least factor, or the divisor is 0.
	 */
	private ScaledResolution initGrowScreenEven(Context context, Display display, DisplayMetrics defaultMetrics, int baseDPIX, int baseDPIY, int factor) {
		ScaledResolution res = new ScaledResolution();
		
		Point size = new Point();
		display.getRealSize(size);

		int displayWidth = size.x;
		int displayHeight = size.y;
		
		if (displayHeight > displayWidth) {
			int tmp = displayHeight;
			displayHeight = displayWidth;
			displayWidth = tmp;
		}
		
		displayWidth -= m_navigationBarHeight;
		
		float scale = (float) m_baseWidth/m_baseHeight;
		
		if((float)displayWidth/displayHeight > scale) {
			res.m_scaledWidth = round(displayWidth, m_baseWidth / factor, true);
			res.m_scaledHeight = (int)(res.m_scaledWidth * (1.0f/scale));		
		} else {
			res.m_scaledHeight = round(displayHeight, m_baseHeight / factor, true);
			res.m_scaledWidth = (int)(res.m_scaledHeight * scale);		
		}
		
		res.m_dpi = defaultMetrics.densityDpi;		
		res.m_scaleX = (float)res.m_scaledWidth / m_baseWidth;
		res.m_scaleY = (float)res.m_scaledHeight / m_baseHeight;
		MCSLogger.log(TAG, "initGrowScreenEven scaled " + factor + " w=" + res.m_scaledWidth +
				" h=" + res.m_scaledHeight + " x=" + res.m_scaleX + " y=" + res.m_scaleY);		
		return res;
	}
	
	/**
	 * Sizes the picture to fit inside the usable screen at the base aspect ratio; the comparison
	 * is the reverse of initGrowScreen, so the relatively smaller screen axis is matched and the
	 * other falls short. With base 800 by 400 on 1920 by 1080, 1.78 is below 2.0, so the width
	 * stays 1920 and the height becomes 960.
	 */
	private ScaledResolution initShrinkScreen(Context context, Display display, DisplayMetrics defaultMetrics, int baseDPIX, int baseDPIY) {
		ScaledResolution res = new ScaledResolution();
		
		Point size = new Point();
		display.getRealSize(size);

		int displayWidth = size.x;
		int displayHeight = size.y;
		
		if (displayHeight > displayWidth) {
			int tmp = displayHeight;
			displayHeight = displayWidth;
			displayWidth = tmp;
		}
		
		displayWidth -= m_navigationBarHeight;
		
		float scale = (float) m_baseWidth/m_baseHeight;
		
		if((float)displayWidth/displayHeight < scale) {
			res.m_scaledWidth = displayWidth;
			res.m_scaledHeight = (int)(displayWidth * (1.0f/scale));		
		} else {
			res.m_scaledHeight = displayHeight;
			res.m_scaledWidth = (int)(displayHeight * scale);		
		}
		
		res.m_dpi = defaultMetrics.densityDpi;		
		res.m_scaleX = (float)res.m_scaledWidth / m_baseWidth;
		res.m_scaleY = (float)res.m_scaledHeight / m_baseHeight;
		MCSLogger.log(TAG, "initShrinkScreen scaled w=" + res.m_scaledWidth +
					" h=" + res.m_scaledHeight + " x=" + res.m_scaleX + " y=" + res.m_scaleY);		
		return res;
	}
	
	/**
	 * Fit-inside variant whose matched side is rounded down to a multiple of base/factor; with
	 * base 800 by 400, factor 2 and 1920 by 1080, the width drops from 1920 to 1600 in steps of
	 * 400 and the height to 800, a scale of 2.0.
	 */
	private ScaledResolution initShrinkScreenEven(Context context, Display display, DisplayMetrics defaultMetrics, int baseDPIX, int baseDPIY, int factor) {
		ScaledResolution res = new ScaledResolution();
		
		Point size = new Point();
		display.getRealSize(size);

		int displayWidth = size.x;
		int displayHeight = size.y;
		
		if (displayHeight > displayWidth) {
			int tmp = displayHeight;
			displayHeight = displayWidth;
			displayWidth = tmp;
		}
		
		displayWidth -= m_navigationBarHeight;
		
		float scale = (float) m_baseWidth/m_baseHeight;
		
		if((float)displayWidth/displayHeight < scale) {
			res.m_scaledWidth = round(displayWidth, m_baseWidth / factor, false);
			res.m_scaledHeight = (int)(res.m_scaledWidth * (1.0f/scale));		
		} else {
			res.m_scaledHeight = round(displayHeight, m_baseHeight / factor, false);
			res.m_scaledWidth = (int)(res.m_scaledHeight * scale);		
		}
		
		res.m_dpi = defaultMetrics.densityDpi;		
		res.m_scaleX = (float)res.m_scaledWidth / m_baseWidth;
		res.m_scaleY = (float)res.m_scaledHeight / m_baseHeight;
		MCSLogger.log(TAG, "initShrinkScreenEven scaled " + factor + " w=" + res.m_scaledWidth +
				" h=" + res.m_scaledHeight + " x=" + res.m_scaleX + " y=" + res.m_scaleY);		
		return res;
	}
	
	/**
	 * Builds nine candidates with the other strategies and keeps the one nearest the usable
	 * screen, favouring scales with a small denominator. The result is never null, because the
	 * first candidate always passes: every factor is at most MAX_FACTOR, and every finite distance
	 * is at most Double.MAX_VALUE.
	 */
	private ScaledResolution initScaleAuto(Context context, Display display, DisplayMetrics defaultMetrics, int baseDPIX, int baseDPIY) {
		Point size = new Point();
		display.getRealSize(size);

		int displayWidth = size.x;
		int displayHeight = size.y;
		
		if (displayHeight > displayWidth) {
			int tmp = displayHeight;
			displayHeight = displayWidth;
			displayWidth = tmp;
		}
		
		// Target used only by the distance measure below; the builders subtract the bar
		// themselves.
		int requiredDisplayWidth = displayWidth - m_navigationBarHeight;
		int requiredDisplayHeight = displayHeight;
		
		ScaledResolution scaleOriginal = initScaleOriginal(context, display, defaultMetrics, baseDPIX, baseDPIY);
		ScaledResolution grow = initGrowScreen(context, display, defaultMetrics, baseDPIX, baseDPIY);
		ScaledResolution growEven3 = initGrowScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 3);
		ScaledResolution growEven4 = initGrowScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 4);
		ScaledResolution growEven5 = initGrowScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 5);
		ScaledResolution shrink = initShrinkScreen(context, display, defaultMetrics, baseDPIX, baseDPIY);
		ScaledResolution shrinkEven2 = initShrinkScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 2);
		ScaledResolution shrinkEven3 = initShrinkScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 3);
		ScaledResolution shrinkEven4 = initShrinkScreenEven(context, display, defaultMetrics, baseDPIX, baseDPIY, 4);

		double minDistance = Double.MAX_VALUE;
		int minFactor = MAX_FACTOR; // max factor
		ScaledResolution minOptimalScaleResolution = null;
		
		// Order matters: the test below uses <=, so on a tie the later entry replaces the earlier
		// one.
		ScaledResolution[] allRes = new ScaledResolution[] {scaleOriginal, shrink, shrinkEven2, shrinkEven3, shrinkEven4, grow, growEven3, growEven4, growEven5};
		
		// Pick the resolution closest to the screen, weighted by how fractional its scale is
		for(ScaledResolution curRes : allRes)
		{
			double distance = Math.sqrt(Math.pow(curRes.m_scaledWidth - requiredDisplayWidth, 2.0) + Math.pow(curRes.m_scaledHeight - requiredDisplayHeight, 2.0));  
			// factor is the smallest multiplier that makes the mean scale whole, 1 for a scale of
			// 2.0 and 2 for 1.5.
			int factor = getFactor((curRes.m_scaleX + curRes.m_scaleY)/2.0f);
			// A candidate may be at most one factor step above the current best, and its distance
			// weighted by factor/minFactor must not exceed the best raw distance. E.g. with a best
			// of factor 2 at distance 300, a factor 1 candidate at distance 500 wins because 1/2
			// times 500 is 250, which is at most 300.
			if ((factor - 1) <= minFactor && (double) factor/minFactor * distance <= minDistance )
			{
				minFactor = factor;
				minDistance = distance;
				minOptimalScaleResolution = curRes;
			}
		}
    	
    	MCSLogger.log(TAG, "initScaleAuto: selected scaled w=" + minOptimalScaleResolution.m_scaledWidth +
				" h=" + minOptimalScaleResolution.m_scaledHeight + " x=" + minOptimalScaleResolution.m_scaleX + " y=" + minOptimalScaleResolution.m_scaleY);
    	
		return minOptimalScaleResolution;
	}

    /**
     * Returns the smallest i from 1 to 31 for which i times scale is a whole float, or MAX_FACTOR
     * when there is none; e.g. 1.5 gives 2 and 0.25 gives 4.
     */
    public int getFactor(float scale) {
    	for (int i=1;i<MAX_FACTOR;i++) {
    		float value = (i * scale);
    		if (Math.round(value) == value ) {
    			return i;
    		}
    	}
    	return MAX_FACTOR;
    }
    
	public ResolutionMode getMode() {
		return m_mode;
	}
	
	/**
	 * True only in RM_ORIGINAL, which includes the state after terminate.
	 */
	public boolean getShouldOverrideConfiguration() {
		return m_mode == ResolutionMode.RM_ORIGINAL;
	}
	/**
	 * These getters read m_scaled, so init or terminate must have run first.
	 */
	public int getScaledWidth() {
		return m_scaled.m_scaledWidth;
	}
	public int getScaledHeight() {
		return m_scaled.m_scaledHeight;
	}
	public int getDpi() {
		return m_scaled.m_dpi;
	}
	public float getScaleX() {
		return m_scaled.m_scaleX;
	}
	public float getScaleY() {
		return m_scaled.m_scaleY;
	}
}
