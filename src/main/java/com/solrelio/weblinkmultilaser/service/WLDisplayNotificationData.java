/*
 * Holds the state of one displayed notification behind a remote interface stub: title, image,
 * timeout, priority, cancel-button flag, progress flag and optional pending intents. Setters trim
 * or clamp their input. setBitmapURL starts a background download, and a shared generation
 * counter, m_retrieveTaskID, makes sure only the newest request may store its bitmap. createView
 * builds the row layout once and keeps the text view so later setTitle calls update it.
 * notifyEvent reports show, click and dismiss to registered remote listeners and then fires the
 * matching intent, while compareTo orders notifications by system flag, then priority, then id.
 */
package com.solrelio.weblinkmultilaser.service;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationData;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationEventListener;
import com.solrelio.weblink.service.interfaces.WLDisplayNotificationDataParcelable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WLDisplayNotificationData extends IWLDisplayNotificationData.Stub
		implements Comparable<WLDisplayNotificationData> {
	/**
	 * Used as the exact height measure spec in createView and returned by getHeight.
	 */
	final static int DEFAULT_NOTIFICATION_HEIGHT = 65;
	/**
	 * Ceiling for setTimeout; for example, a request of 30000 is stored as 20000.
	 */
	final static int MAX_TIMEOUT = 20000;

	private final static String TAG = "WLDisplayNotificationData";
	private final long m_id;
	private Bitmap m_bitmap;
	/**
	 * Keeps the trimmed URL even after setBitmap clears m_bitmapURL on a successful download, so
	 * getParcelable can still report the source.
	 */
	private String m_originalBitmapUrl;
	private String m_bitmapURL;
	private boolean m_hasCancelButton;
	private int m_timeout;
	private String m_title;
	private ViewGroup m_rootView;
	private Button m_btnClose;
	private boolean m_isDisplayed;
	private RemoteCallbackList<IWLDisplayNotificationEventListener> m_listeners;
	private RetrieveBitmapTask m_retrieveBitmapTask;
	/**
	 * Milliseconds accumulated through addDisplayedTime; setTimeout resets it to zero.
	 */
	private long m_displayedTime;
	private boolean m_isEverDisplayed;
	private boolean m_isSystemNotification;
	private int m_priority;
	/**
	 * Generation counter: each new download task, and each empty URL, increments it, so any older
	 * task finds its own id stale and drops its result.
	 */
	public int m_retrieveTaskID;
	private PendingIntent m_contentIntent;
	private PendingIntent m_deleteintent;
	private TextView m_textView;
	private boolean m_showProgress;

	enum EventType {
		Show, Click, Dismissed
	}

	WLDisplayNotificationData(long id) {
		m_id = id;
		m_title = "";
		m_isDisplayed = false;
		m_showProgress = false;
		m_displayedTime = 0;
		m_isEverDisplayed = false;
		m_isSystemNotification = false;
		m_priority = 0;
		m_listeners = new RemoteCallbackList<IWLDisplayNotificationEventListener>();
		m_retrieveTaskID = 0;
		m_textView = null;
	}

	@Override
	public synchronized Bitmap getBitmap() {
		return m_bitmap;
	}

	@Override
	public synchronized String getBitmapURL() {
		return m_bitmapURL;
	}

	@Override
	public synchronized boolean getHasCancelButton() {
		return m_hasCancelButton;
	}

	@Override
	public synchronized int getRemainingTimeout() {
		// Computed as a long and floored at zero; for example, timeout 5000 with 7000 displayed
		// gives -2000, which returns 0.
		long remainingTimeout = m_timeout - m_displayedTime;
		if (remainingTimeout < 0)
			remainingTimeout = 0;
		return (int) remainingTimeout;
	}

	@Override
	public synchronized int getTimeout() {
		return m_timeout;
	}

	@Override
	public synchronized String getTitle() {
		return m_title;
	}

	@Override
	public synchronized void registerEventListener(
			IWLDisplayNotificationEventListener listener) {
		if (listener != null) {
			m_listeners.register(listener);
		}
	}

	@Override
	public synchronized void setBitmap(Bitmap bitmap) {
		m_bitmap = bitmap;
		// Only a non-null bitmap clears the URL, so the URL no longer claims to describe the
		// current image; setting null leaves the URL as it was.
		if (m_bitmap != null)
			m_bitmapURL = "";
	}

	@Override
	public synchronized void setBitmapURL(String url) {
		if (url == null)
			m_bitmapURL = "";
		else
			m_bitmapURL = url.trim();
		m_originalBitmapUrl = m_bitmapURL;

		// An empty URL starts no download, but it still bumps the counter so a download already
		// running is ignored when it finishes.
		if (m_bitmapURL.length() > 0) {
			m_retrieveBitmapTask = new RetrieveBitmapTask();
			m_retrieveBitmapTask.execute(m_bitmapURL);
		} else {
			++m_retrieveTaskID;
		}
	}

	/**
	 * Runs on the task's background thread and returns null on any failure, including data that
	 * BitmapFactory cannot decode.
	 */
	private Bitmap retrieveBitmap(String url) {
		Bitmap bitmap = null;
		InputStream inputStream = null;

		try {
			URL newurl = new URL(url);
			inputStream = newurl.openConnection().getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {
			MCSLogger.log(TAG, "Error downloading image from URL: " + url, e);
			// The stream is closed on the error path too; a failure while closing is ignored
			// because the error is already logged.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {

				}
			}
		}
		return bitmap;
	}

	@Override
	public synchronized void setHasCancelButton(boolean hasCancelButton) {
		m_hasCancelButton = hasCancelButton;
	}

	class RetrieveBitmapTask extends AsyncTask<String, Void, Long> {
		private int m_taskID;

		/**
		 * Claims the next generation id under the outer object's lock, on the thread that creates
		 * the task, before any background work starts.
		 */
		RetrieveBitmapTask() {
			synchronized (WLDisplayNotificationData.this) {
				++m_retrieveTaskID;
				m_taskID = m_retrieveTaskID;
			}
		}

		protected Long doInBackground(String... urls) {
			// Fallback text for the log message in case reading urls[0] itself throws.
			String url = "?????";
			try {
				url = urls[0];
				Bitmap bitmap = retrieveBitmap(url);
				synchronized (WLDisplayNotificationData.this) {
					// Only the newest task may store its bitmap; for example, if URL A gets id 1
					// and URL B gets id 2, a late finish by A sees 1 != 2 and its bitmap is
					// discarded.
					if (m_taskID == m_retrieveTaskID)
						setBitmap(bitmap);
				}
			} catch (Exception e) {
				MCSLogger.log(TAG, "Error while downloading bitmap from url: "
						+ url, e);
			}
			return null;
		}
	}

	@Override
	public synchronized void setTimeout(int timeout) {
		// Clamps to the range 0..MAX_TIMEOUT and restarts the countdown, so getRemainingTimeout
		// measures from the new value.
		if (timeout < 0)
			m_timeout = 0;
		else if (timeout > MAX_TIMEOUT)
			m_timeout = MAX_TIMEOUT;
		else
			m_timeout = timeout;
		m_displayedTime = 0;
	}

	@Override
	public synchronized void setTitle(String title) {
		if (title == null)
			m_title = "";
		else
			m_title = title.trim();
		// The view exists only after createView has run; before that, the title is applied when
		// the view is built.
		if (m_textView != null) {
			m_textView.setText(m_title);
		}
	}

	@Override
	public synchronized void unregisterEventListener(
			IWLDisplayNotificationEventListener listener) {
		if (listener != null) {
			m_listeners.unregister(listener);
		}
	}

	public synchronized boolean getIsDisplayed() {
		return m_isDisplayed;
	}

	public synchronized void setIsDisplayed(boolean isDisplayed) {
		m_isDisplayed = isDisplayed;
	}

	/**
	 * Walks listeners from the last broadcast index down to the first, ignoring remote failures,
	 * and then sends at most one pending intent.
	 */
	public void notifyEvent(EventType eventType) {
		int len = Utils.beginBroadcastoRemoteCallbackList(m_listeners);
		// Records whether the broadcast count was positive, because the finish call is made only
		// in that case.
		boolean openend = len > 0;

		while (len > 0) {
			--len;
			IWLDisplayNotificationEventListener listener;
			try {
				listener = m_listeners.getBroadcastItem(len);
				switch (eventType) {
				case Show:
					listener.onNotificationDisplayed(m_id);
					break;
				case Click:
					listener.onNotificationClicked(m_id);
					break;
				case Dismissed:
					listener.onNotificationDismissed(m_id);
					break;
				}
			} catch (RemoteException e) {
				/*
				 * the RemoteCallbackList is responsible for removing dead
				 * interfaces from the list. All we need to do is ignore these
				 * exceptions.
				 */
			}
		}
		if (openend) {
			Utils.finishBroadcastoRemoteCallbackList(m_listeners);
		}

		// if the user has registered intents, call them
		synchronized (this) {
			// Click sends the content intent and Dismissed sends the delete intent; Show sends
			// neither.
			if (m_contentIntent != null && eventType == EventType.Click) {
				try {
					m_contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					MCSLogger.log(TAG,
							"Error sending notificatin Click intent", e);
				}
			} else if (m_deleteintent != null && eventType == EventType.Dismissed) {
				try {
					m_deleteintent.send();
				} catch (PendingIntent.CanceledException e) {
					MCSLogger.log(TAG,
							"Error sending notificatin Dismissed intent", e);
				}
			}
		}
	}

	@Override
	public synchronized long getNotificationID() {
		return m_id;
	}

	@Override
	public synchronized boolean getIsSystemNotification() {
		return m_isSystemNotification;
	}

	@Override
	public synchronized void setIsSystemNotification(boolean isSystemMessage) {
		m_isSystemNotification = isSystemMessage;
	}

	@Override
	public synchronized int getPriority() {
		return m_priority;
	}

	@Override
	public synchronized void setPriority(int priority) {
		// Clamps to the WLTypes priority range, so out-of-range values become the nearest bound.
		if (priority < WLTypes.NOTIFICATION_PRIORITY_MIN)
			m_priority = WLTypes.NOTIFICATION_PRIORITY_MIN;
		else if (priority > WLTypes.NOTIFICATION_PRIORITY_MAX)
			m_priority = WLTypes.NOTIFICATION_PRIORITY_MAX;
		else
			m_priority = priority;
	}

	boolean getIsEverDisplayed() {
		return m_isEverDisplayed;
	}

	void setIsEverDisplayed(boolean isEverDisplayed) {
		m_isEverDisplayed = isEverDisplayed;
	}

	/**
	 * @param timeElapsed
	 *            time in miliseconds
	 */
	public void addDisplayedTime(long timeElapsed) {
		// Adds to the running total that getRemainingTimeout subtracts from m_timeout.
		m_displayedTime += timeElapsed;
	}

	View createView(Context context, int width) {
		// Built once. With width below 250 and no existing view this returns null, and once built
		// the same view is returned whatever the width. For example, width 400 gives a text area
		// of 400 - 100 - 50 = 250.
		if (m_rootView == null && width >= 250) {
			LinearLayout layout = new LinearLayout(context);
			m_rootView = layout;
			layout.setGravity(Gravity.CENTER_VERTICAL);

			// leave some space from the left
			Space leftSpace = new Space(context);
			// A 100-pixel left gap, matching the 100 subtracted from the text width below.
			m_rootView.addView(leftSpace, new ViewGroup.LayoutParams(100, 35));

			m_textView = new TextView(context);
			m_textView.setText(m_title);
			m_textView.setTextColor(Color.WHITE);
			Typeface fontface = Typeface.create("Arial", Typeface.NORMAL);
			m_textView.setTypeface(fontface);
			m_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
			m_textView.setSingleLine(true);
			m_textView.setEllipsize(TextUtils.TruncateAt.END);

			// Leaves 50 pixels after the text for the 30-pixel close button.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width - 100 - 50, 35);
			params.setMargins(0, 0, 0, 5);
			m_rootView.addView(m_textView, params);

			m_btnClose = new Button(context);
			m_btnClose.setBackgroundResource(R.drawable.notification_btn_close);
			m_rootView.addView(m_btnClose, new LinearLayout.LayoutParams(30,30));
			// Measures and lays out immediately at the exact width and
			// DEFAULT_NOTIFICATION_HEIGHT, so the view has its size before any parent lays it out.
			int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(DEFAULT_NOTIFICATION_HEIGHT, View.MeasureSpec.EXACTLY);
			m_rootView.measure(widthSpec, heightSpec);
			m_rootView.layout(0, 0, m_rootView.getMeasuredWidth(), m_rootView.getMeasuredHeight());
			m_rootView.setBackgroundResource(R.drawable.notification_back);
		}
		return m_rootView;
	}

	synchronized View getBtnCancel() {
		// Returns null when the cancel button is disabled, and also when createView has not built
		// the button yet.
		return m_hasCancelButton ? m_btnClose : null;
	}

	@Override
	public synchronized boolean getShowProgress() {
		return m_showProgress;
	}

	@Override
	public synchronized void setShowProgress(boolean showProgress) {
		m_showProgress = showProgress;

	}

	synchronized void setContentIntent(PendingIntent contentIntent) {
		m_contentIntent = contentIntent;
	}

	synchronized void setDeleteIntent(PendingIntent deleteIntent) {
		m_deleteintent = deleteIntent;
	}
	
	/**
	 * Compares fields directly without locking. For example, a system notification with priority 0
	 * ranks above a non-system one with priority 5, and ties on both fall back to id order.
	 */
	@Override
	public int compareTo(WLDisplayNotificationData another) {
		// system notifications, higher priorities and newer ids compare greater
		if (m_isSystemNotification && !another.m_isSystemNotification)
			return 1;
		else if (!m_isSystemNotification && another.m_isSystemNotification)
			return -1;
		else if (m_priority < another.m_priority)
			return -1;
		else if (m_priority > another.m_priority)
			return 1;
		else if (m_id < another.m_id)
			return -1;
		else if (m_id > another.m_id)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Uses the URL as originally set rather than m_bitmapURL, which becomes empty once a
	 * downloaded bitmap is stored.
	 */
	public WLDisplayNotificationDataParcelable getParcelable()
	{
		WLDisplayNotificationDataParcelable parcelable = new WLDisplayNotificationDataParcelable();
		parcelable.setTitle(m_title);
		parcelable.setBitmapURL(m_originalBitmapUrl);
		parcelable.setHasCancelButton(m_hasCancelButton);
		return parcelable;
	}

	/**
	 * Fixed height, independent of title length or bitmap.
	 */
	int getHeight() {
		return DEFAULT_NOTIFICATION_HEIGHT;
	}
}
