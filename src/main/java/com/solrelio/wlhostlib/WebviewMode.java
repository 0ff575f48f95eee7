/*
 * Limits how many webviews one named mode keeps active and keeps them in a most-recently-used
 * list, plus at most one pending view when pending is allowed. Views join through addWebview,
 * which registers this mode for their notifications. Activation, app-mode start and deactivation
 * callbacks then reorder, evict or drop them, with index 0 being the newest and eviction taking
 * the last entry. Evictions go through releaseViewHelper, which unregisters the mode and reports
 * to the webview manager, while onViewReleased only forgets a view whose release started
 * elsewhere.
 */
package com.solrelio.wlhostlib;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IWLWebviewNotification;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contains information for the mode and of the webviews belonging to this mode
 * 
 */
class WebviewMode implements IWLWebviewNotification {
	private static final String TAG = "WebviewMode";
	private int m_maxActiveViews;
	private String m_name;
	private ArrayList<WLWebViewWrapper> m_activeViews;
	/**
	 * Extra view kept beyond m_maxActiveViews when pending is allowed; there is at most one, and a
	 * new one releases the old.
	 */
	private WLWebViewWrapper m_pendingView;
	private boolean m_isPendingAllowed;
	private boolean m_isBackgroundAllowed = false;
	
	public WebviewMode(String name, int maxViews, boolean isPendingAllowed, boolean isBackgroundAllowed) {
		m_name = name;
		m_maxActiveViews = maxViews;
		m_isPendingAllowed = isPendingAllowed;
		m_isBackgroundAllowed = isBackgroundAllowed;
		m_activeViews = new ArrayList<WLWebViewWrapper>();
		// Checked after the fields are set; zero or a negative value throws, though
		// setMaxActiveViews later accepts zero.
		if(maxViews<1)
		{
			throw new IllegalArgumentException("maxViews must be positive integer number");
		}
	}
	
	synchronized void addWebview(WLWebViewWrapper view)
	{
		if(view == null)
			return;
		
		// A view that is already tracked, active or pending, is ignored so that it isn't
		// registered twice.
		if(m_activeViews.contains(view))
			return;
		
		if(m_pendingView == view)
			return;
		
		// When the list is full and pending is allowed, the new view replaces the pending one;
		// otherwise the last active view is evicted. E.g. with max 2 and [A,B], adding C without
		// pending releases B and gives [A,C].
		if(m_activeViews.size() < m_maxActiveViews)
			m_activeViews.add(view);
		else if(m_isPendingAllowed)
		{
			releaseViewHelper(m_pendingView);
			m_pendingView = view;
		}
		else
		{
			WLWebViewWrapper last = m_activeViews.remove(m_maxActiveViews - 1);
			if(last != null)
				releaseViewHelper(last);
			m_activeViews.add(view);
		}
		// Reached in every branch that keeps the view, so its later callbacks arrive here.
		view.registerNotification(this);
	}
	
	private void releaseViewHelper(WLWebViewWrapper view)
	{
		if(view != null)
		{
			view.unregisterNotification(this);
			WLHost.getInstance().getWebviewManager().onWebviewReleased(view, this, false);
		}
	}
	
	public boolean getIsPendingAllowed()
	{
		return m_isPendingAllowed;
	}
	
	public void setIsPendingAllowed(boolean allowed)
	{
		m_isPendingAllowed = allowed;
	}
	
	public int getMaxActiveViews()
	{
		return m_maxActiveViews;
	}
	
	public void setMaxActiveViews(int max)
	{
		if(max < 0)
		{
			throw new IllegalArgumentException("maxActiveViews cannot be negative number");
		}
		m_maxActiveViews = max;
		// Shrinking evicts from the end, the least recently used views first; setting 0 releases
		// all active views but keeps the pending one.
		while(m_activeViews.size() > max)
		{
			WLWebViewWrapper removed = m_activeViews.remove(m_activeViews.size() - 1);
			releaseViewHelper(removed);
		}
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}

	@Override
	public synchronized void onAppModeStarted(IWebviewWrapper view, String mode) {
		// DEFAULT_MODE reacts only to a null mode, and any other mode only to its own name.
		if((m_name.equals("DEFAULT_MODE") && mode != null) ||
			(!m_name.equals("DEFAULT_MODE") && !m_name.equals(mode)))
		{
			return;
		}
		
		// A pending view that starts is promoted to the front of the active list, and an active
		// one just moves to the front.
		if(m_pendingView == view)
		{
			m_pendingView = null;
		}
		
		if(m_activeViews.contains(view))
		{
			m_activeViews.remove(view);
		}
		else
		{
			//we need to limit the views in this mode
			int count = m_activeViews.size();
			// A new view entering a full list evicts the last entry first, e.g. with max 1 and
			// [A], starting B releases A and gives [B].
			if(count == m_maxActiveViews)
			{
				WLWebViewWrapper last = m_activeViews.remove(m_maxActiveViews - 1);
				if (last != null && last != view) {
					releaseViewHelper(last);
				}
			}
		}
		m_activeViews.add(0, (WLWebViewWrapper) view);
		
	}

	@Override
	public synchronized void onActivated(IWebviewWrapper view) {
		if(m_activeViews.contains(view))
		{
			m_activeViews.remove(view);
			// Views allowed in background move to the front; others go just after the leading run
			// of background-allowed views, e.g. [bgA,bgB,C] activating D gives [bgA,bgB,D,C].
			if(view.isBackgroundAllowed())
			{
				m_activeViews.add(0, (WLWebViewWrapper) view);
			}
			else
			{
				Iterator<WLWebViewWrapper> iterator = m_activeViews.iterator(); 
				int index = 0;
				while (iterator.hasNext() && iterator.next().isBackgroundAllowed()) index++;
				m_activeViews.add(index, (WLWebViewWrapper) view);
			}
		}
		else if (view != m_pendingView) {
			MCSLogger.log(
					TAG,
					"The passed view is not in the list of active or pending views! URL: "
							+ view.getUrl());
			// An unknown view becomes the pending one only when pending is allowed, which releases
			// the old pending view; otherwise it is only logged.
			if (m_isPendingAllowed) {
				releaseViewHelper(m_pendingView);
				m_pendingView = (WLWebViewWrapper) view;
			}
		}
	}
	
	@Override
	public synchronized void onDeactivated(IWebviewWrapper view) {
		// A view is dropped on deactivation only when neither it nor this mode allows background,
		// and it is released only if it was actually tracked.
		if(!view.isBackgroundAllowed() && !m_isBackgroundAllowed)
		{
			boolean removed = m_activeViews.remove(view);
			if(m_pendingView == view)
			{
				m_pendingView = null;
				removed = true;
			}
			if(removed)
			{
				releaseViewHelper((WLWebViewWrapper) view);
			}
		}
		
	}

	synchronized boolean hasWebview(WLWebViewWrapper view)
	{
		if(m_pendingView == view)
			return true;
		
		return m_activeViews.contains(view);
	}

	@Override
	public void onViewReleased(IWebviewWrapper view) {
		((WLWebViewWrapper) view).unregisterNotification(this);
		m_activeViews.remove(view);
		if(m_pendingView == view)
		{
			m_pendingView = null;
		}
	}

	/**
	 * Gets a value indicating whether the views for this mode should continue to run 
	 * after the host application goes into background 
	 */
	public boolean isBackgroundAllowed() {
		return m_isBackgroundAllowed;
	}

	/**
	 * Sets a value indicating whether the views for this mode should continue to run 
	 * after the host application goes into background 
	 */
	public void setIsBackgroundAllowed(boolean value) {
		this.m_isBackgroundAllowed = value;
	}

	/**
	 * Releases all views assigned to this mode
	 */
	public void releaseViews() {
		// Iterates a copy, so changes to m_activeViews during the manager calls can't disturb the
		// loop.
		for (WLWebViewWrapper view : (ArrayList<WLWebViewWrapper>)m_activeViews.clone()) 
		{
			releaseViewHelper(view);
		}
		m_activeViews.clear();
		
		releaseViewHelper(m_pendingView);
		m_pendingView = null;
	}
	
	/**
	 * Returns whether the view was tracked here; only then is it released and reported.
	 */
	public boolean releaseView(WLWebViewWrapper view) {
		boolean released = false;
		
		if(m_activeViews.contains(view))
		{
			m_activeViews.remove(view);
			released = true;
		}
		
		if(m_pendingView == view)
		{
			m_pendingView = null;
			released = true;
		}
		
		if(released)
		{
			releaseViewHelper(view);
		}
		return released;
	}
}
