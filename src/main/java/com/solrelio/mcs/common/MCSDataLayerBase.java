package com.solrelio.mcs.common;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the data and close listeners of a data layer. Listeners are told over a snapshot, so they
 * may unregister from inside a callback; registering twice keeps one entry. A close is told to the
 * close listeners and to the data listeners, since those are close listeners too.
 */
public abstract class MCSDataLayerBase implements IMCSDataLayer {
	private final CopyOnWriteArrayList<IMCSDataLayerNotification> m_dataNotifications = new CopyOnWriteArrayList<IMCSDataLayerNotification>();
	private final CopyOnWriteArrayList<IMCSConnectionClosedNotification> m_closeNotifications = new CopyOnWriteArrayList<IMCSConnectionClosedNotification>();
	private EWriteMode m_writeMode = EWriteMode.eDirect;

	protected abstract void writeDataInternal(byte[] data, int length);

	@Override
	public void writeData(byte[] data, int length) {
		writeDataInternal(data, length);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Layers that open their link on their own have nothing to do here.
	 */
	@Override
	public void sendConnect() {
	}

	@Override
	public IMCSDataStats getDataStats() {
		return null;
	}

	@Override
	public void setWriteMode(EWriteMode writeMode, int desiredMaxWriteSize) {
		m_writeMode = writeMode;
	}

	@Override
	public EWriteMode getWriteMode() {
		return m_writeMode;
	}

	@Override
	public <T> T getCapabilityInterface(Class<T> interfaceType) {
		return interfaceType.isInstance(this) ? interfaceType.cast(this) : null;
	}

	@Override
	public void registerNotification(IMCSDataLayerNotification notification) {
		if (notification != null) {
			m_dataNotifications.addIfAbsent(notification);
		}
	}

	@Override
	public void unRegisterNotification(IMCSDataLayerNotification notification) {
		m_dataNotifications.remove(notification);
	}

	@Override
	public void registerCloseNotification(IMCSConnectionClosedNotification notification) {
		if (notification != null) {
			m_closeNotifications.addIfAbsent(notification);
		}
	}

	@Override
	public void unregisterCloseNotification(IMCSConnectionClosedNotification notification) {
		m_closeNotifications.remove(notification);
	}

	protected void notifyForData() {
		for (IMCSDataLayerNotification notification : m_dataNotifications) {
			notification.onDataReceived(this);
		}
	}

	protected void notifyForConnectionClosed() {
		Set<IMCSConnectionClosedNotification> notifications = new LinkedHashSet<IMCSConnectionClosedNotification>(m_closeNotifications);
		notifications.addAll(m_dataNotifications);
		for (IMCSConnectionClosedNotification notification : notifications) {
			notification.onConnectionClosed(this);
		}
	}

	protected void clearNotifiables() {
		m_dataNotifications.clear();
		m_closeNotifications.clear();
	}
}
