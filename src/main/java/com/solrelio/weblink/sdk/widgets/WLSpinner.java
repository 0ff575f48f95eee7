/*
 * Spinner subclass whose only change in behaviour is in getWindowVisibleDisplayFrame. While
 * WEBLINK projection is active and the SDK UI mode is 3, it replaces the window frame with a
 * rectangle sized from WLMirrorMode's width and height, with a 10-pixel top padding. Every
 * constructor calls the empty init, and onLayout only delegates to Spinner.
 */
package com.solrelio.weblink.sdk.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.WLMirrorMode;

public class WLSpinner extends Spinner
{

	public WLSpinner(Context context, int mode)
	{
		super(context, mode);
		init();
	}

	public WLSpinner(Context context)
	{
		super(context);
		init();
	}

	public WLSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public WLSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public WLSpinner(Context context, AttributeSet attrs, int defStyle,
			int mode)
	{
		super(context, attrs, defStyle, mode);
		init();
	}

	private void init()
	{
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void getWindowVisibleDisplayFrame(Rect outRect)
	{
		// The platform fills the frame first, so when projection is off or the mode is not 3 the
		// caller gets that frame unchanged.
		super.getWindowVisibleDisplayFrame(outRect);

		WEBLINK sdk = WEBLINK.getInstance();
		if (sdk.isProjectionActive())
		{
			boolean isOffscreenMode = (sdk.getUiMode() == 3);
			if (isOffscreenMode)
			{
                // Check whether the direct caller of this method is getMaxAvailableHeight
                boolean inGetMaxHeight = false;
                // Finds the first stack frame named getWindowVisibleDisplayFrame and checks only
                // the frame after it, which is the caller. The flag stays set only when that
                // caller is getMaxAvailableHeight.
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                for (int i = 0; i < elements.length; ++i)
                {
                    StackTraceElement element = elements[i];
                    if (!inGetMaxHeight)
                    {
                        if (element.getMethodName().compareTo("getWindowVisibleDisplayFrame") == 0)
                            inGetMaxHeight = true;
                    }
                    else
                    {
                        if (element.getMethodName().compareTo("getMaxAvailableHeight") == 0)
                            break;
                        inGetMaxHeight = false;
                        break;
                    }
                }

                WLMirrorMode mm = WLMirrorMode.getInstance();
				final int PADDING = 10;		
				int height = mm.getHeight();
				int width = mm.getWidth();				
				
				// The frame reported to getMaxAvailableHeight is shifted by a large offset
				if (inGetMaxHeight)
				{
					outRect.left = 4000;
					outRect.top = 4000 + PADDING;
				}
				else
				{
					outRect.left = 0;
					outRect.top = PADDING;
				}

				// Example with a mirror of 800x480: the normal frame is (0,10,800,480), and the
				// frame given to getMaxAvailableHeight is (4000,4010,4800,4480).
				outRect.right = outRect.left + width;
				outRect.bottom = outRect.top + height - PADDING;
			}
		}
	}
}
