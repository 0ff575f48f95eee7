package com.solrelio.weblink.sdk.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.WLPresentation;

/**
 * Weblink aware Toast. It supports both Weblink and non-Weblink specific
 * applications. Though it overrides Toast's methods most of them have
 * restricted functionality for Weblink mode. The only public static methods of
 * WLToast are makeText() and their behavior is modified to work properly in
 * Weblink mode
 * 
 */
public class WLToast extends Toast {
	private final static String TAG = "WLToast";
	private WLPresentation m_presentation;
	/**
	 * This is non-null only for toasts that makeText builds in uiMode 2 or 3, and nothing here
	 * resets it. Every override checks it to choose between the dialog and the platform toast.
	 */
	private Dialog m_fakeToast;
	private int m_duration;

	/**
	 * Handler() binds to the looper of the thread that first loads WLToast. All delayed dismissals
	 * run on that thread.
	 */
	private final static Handler m_handler = new Handler();

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The application's or activity's context.
	 */
	public WLToast(Context context) {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void show() {
		if (m_fakeToast != null) {
			// Only LENGTH_LONG gives 6000 ms; any other value, including LENGTH_SHORT, gives 3000
			// ms.
			final int milliseconds = (m_duration == Toast.LENGTH_LONG) ? 6000
					: 3000;

			if (m_presentation != null)
				WLDialog.showDialog(m_presentation, m_fakeToast);
			else
				WLDialog.showDialog(m_fakeToast);

			// The dialog closes on its own only through this delayed dismiss. Each call to show
			// queues one more.
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_fakeToast.dismiss();
				}
			}, milliseconds);
		} else
			super.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {
		if (m_fakeToast != null)
			m_fakeToast.cancel();
		else
			super.cancel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setView(View view) {
		if (m_fakeToast != null)
			m_fakeToast.setContentView(view);
		else
			super.setView(view);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView() {
		// In dialog mode the getters log a warning and return null or 0 instead of reading the
		// platform toast.
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"getView: unsupported functionality!");
			return null;
		}

		return super.getView();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDuration(int duration) {
		// show reads m_duration rather than the base duration, so both are updated here.
		m_duration = duration;
		super.setDuration(duration);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDuration() {
		if (m_fakeToast != null)
			return m_duration;

		return super.getDuration();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMargin(float horizontalMargin, float verticalMargin) {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"setMargin: unsupported functionality!");
			return;
		}

		super.setMargin(horizontalMargin, verticalMargin);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getHorizontalMargin() {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"getHorizontalMargin: unsupported functionality!");
			return 0;
		}

		return super.getHorizontalMargin();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getVerticalMargin() {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"getVerticalMargin: unsupported functionality!");
			return 0;
		}

		return super.getVerticalMargin();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGravity(int gravity, int xOffset, int yOffset) {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"setGravity: unsupported functionality!");
			return;
		}

		super.setGravity(gravity, xOffset, yOffset);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getGravity() {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"getGravity: unsupported functionality!");
			return 0;
		}

		return super.getGravity();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getXOffset() {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"getXOffset: unsupported functionality!");
			return 0;
		}

		return super.getXOffset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getYOffset() {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"getYOffset: unsupported functionality!");
			return 0;
		}

		return super.getYOffset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setText(int resId) {
		// In dialog mode the message is fixed when makeText builds the dialog, and later text
		// changes are dropped.
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"setText: unsupported functionality!");
			return;
		}

		super.setText(resId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setText(CharSequence s) {
		if (m_fakeToast != null) {
			MCSLogger.log(MCSLogger.eWarning, TAG,
					"setText: unsupported functionality!");
			return;
		}

		super.setText(s);
	}

	/**
	 * Make a standard toast that just contains a text view.
	 * 
	 * @param presentation
	 *            The presentation on which the toast is shown.
	 * @param context
	 *            The application's or activity's context.
	 * @param text
	 *            The text to show. Can be formatted text.
	 * @param duration
	 *            How long to display the message. Either
	 *            {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 * 
	 * @return the toast
	 */
	public static Toast makeText(WLPresentation presentation, Context context,
			CharSequence text, int duration) {
		// Without projection this returns a plain Toast. In uiMode 2 or 3 it returns a WLToast
		// backed by an AlertDialog. Any other mode falls through to the overload without a
		// presentation, so presentation is ignored.
		boolean inWeblinkMode = WEBLINK.getInstance().isProjectionActive();
		int uiMode = WEBLINK.getInstance().getUiMode();

		if (!inWeblinkMode) {
			return Toast.makeText(context, text, duration);
		}

		else if ((uiMode == 2)
				|| (uiMode == 3)) {
			// The dialog is built on the context from initDialogContext(context, true), while the
			// WLToast itself keeps the caller's context.
			Context customContext = WLDialog.initDialogContext(context, true);
			AlertDialog.Builder builder = new AlertDialog.Builder(customContext);

			builder.setMessage(text);

			WLToast toast = new WLToast(context);
			toast.m_presentation = presentation;
			// Assigning m_fakeToast switches every override of this instance to the dialog path.
			toast.m_fakeToast = builder.create();
			toast.m_duration = duration;
			return toast;
		} else {
			return makeText(context, text, duration);
		}
	}

	/**
	 * Make a standard toast that just contains a text view.
	 * 
	 * @param context
	 *            The application's or activity's context.
	 * @param text
	 *            The text to show. Can be formatted text.
	 * @param duration
	 *            How long to display the message. Either
	 *            {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 * 
	 * @return the toast
	 * 
	 */
	public static Toast makeText(Context context, CharSequence text,
			int duration) {
		boolean inWeblinkMode = WEBLINK.getInstance().isProjectionActive();
		int uiMode = WEBLINK.getInstance().getUiMode();

		if (!inWeblinkMode) {
			return Toast.makeText(context, text, duration);
		}

		else if ((uiMode == 2)
				|| (uiMode == 3)) {
			Context customContext = WLDialog.initDialogContext(context, true);
			AlertDialog.Builder builder = new AlertDialog.Builder(customContext);

			builder.setMessage(text);

			WLToast toast = new WLToast(context);
			toast.m_presentation = null;
			toast.m_fakeToast = builder.create();
			toast.m_duration = duration;
			return toast;
		} else {
			// In other projection modes a platform toast is still shown, but it is created with
			// the context from initDialogContext(context, false).
			Context customContext = WLDialog.initDialogContext(context, false);
			return Toast.makeText(customContext, text, duration);
		}
	}

	/**
	 * Make a standard toast that just contains a text view with the text from a
	 * resource.
	 * 
	 * @param presentation
	 *            The presentation on which the toast is shown.
	 * @param context
	 *            The application's or activity's context.
	 * @param resId
	 *            The resource id of the string resource to use. Can be
	 *            formatted text.
	 * @param duration
	 *            How long to display the message. Either
	 *            {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 * 
	 * @return the toast
	 * 
	 * 
	 * @throws Resources.NotFoundException
	 *             if the resource can't be found.
	 */
	public static Toast makeText(WLPresentation presentation, Context context,
			int resId, int duration){
		// The text is resolved before any mode check, so an unknown resId throws
		// Resources.NotFoundException even when projection is off.
		return makeText(presentation, context, context.getResources().getText(resId),
				duration);
	}

	/**
	 * Make a standard toast that just contains a text view with the text from a
	 * resource.
	 * 
	 * @param context
	 *            The application's or activity's context.
	 * @param resId
	 *            The resource id of the string resource to use. Can be
	 *            formatted text.
	 * @param duration
	 *            How long to display the message. Either
	 *            {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
	 * 
	 * @return the toast
	 * 
	 * @throws Resources.NotFoundException
	 *             if the resource can't be found.
	 */
	public static Toast makeText(Context context, int resId, int duration)
			{
		return makeText(context, context.getResources().getText(resId),
				duration);
	}

}
