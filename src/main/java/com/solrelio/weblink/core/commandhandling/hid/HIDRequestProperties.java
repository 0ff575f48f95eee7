package com.solrelio.weblink.core.commandhandling.hid;

import com.solrelio.weblink.core.DataBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of a HID request, one HIDPropertyInfo per property ID. Setting a property again
 * replaces its value. The ID's upper 4 bits give the value type (0x5000 int, 0x1000 byte).
 */
public class HIDRequestProperties {
	private static final short TARGET_AREA_RECT = 0x5001;
	private static final short TARGET_AREA_ORIENTATION = 0x1001;
	private static final short SRC_ACTION_RECT = 0x5005;
	private static final short SRC_ACTION_ORIENTATION = 0x1002;
	private static final short PHONE_SCREEN_WIDTH = 0x5009;
	private static final short PHONE_SCREEN_HEIGHT = 0x500A;

	private final Map<Short, HIDPropertyInfo> m_properties = new LinkedHashMap<Short, HIDPropertyInfo>();

	/** The phone screen area that remote touches map to. */
	public void setTargetAreaRect(Rect rect) {
		setRect(TARGET_AREA_RECT, TARGET_AREA_ORIENTATION, rect);
	}

	/** The area of the client display in which touches are captured. */
	public void setSrcActionRect(Rect rect) {
		setRect(SRC_ACTION_RECT, SRC_ACTION_ORIENTATION, rect);
	}

	public void setPhoneScreenSize(int width, int height) {
		set(new HIDPropertyInfo(PHONE_SCREEN_WIDTH, width));
		set(new HIDPropertyInfo(PHONE_SCREEN_HEIGHT, height));
	}

	/** Left, top, right and bottom go in 4 int properties from firstId, the orientation in a byte one. */
	private void setRect(short firstId, short orientationId, Rect rect) {
		int[] values = {rect.left, rect.top, rect.right, rect.bottom};
		for (int i = 0; i < values.length; i++) {
			set(new HIDPropertyInfo((short) (firstId + i), values[i]));
		}
		set(new HIDPropertyInfo(orientationId, (byte) rect.m_orientation.ordinal()));
	}

	private void set(HIDPropertyInfo property) {
		m_properties.put(property.getPropertyId(), property);
	}

	public short getPropertyCount() {
		return (short) m_properties.size();
	}

	public int calcSerializedSize() {
		int size = 0;
		for (HIDPropertyInfo property : m_properties.values()) {
			size += property.getWriteSize();
		}
		return size;
	}

	public void writeToBuffer(DataBuffer buffer, int pos) {
		for (HIDPropertyInfo property : m_properties.values()) {
			pos = property.writeToBuffer(buffer, pos);
		}
	}

	/** Reads count properties from pos; throws when one is incomplete or of an unknown type. */
	public void readFromBuffer(DataBuffer buffer, int pos, short count) {
		for (int i = 0; i < count; i++) {
			HIDPropertyInfo property = new HIDPropertyInfo();
			pos = property.readFromBuffer(buffer, pos);
			set(property);
		}
	}

	/** The properties as "id=value" pairs, the ID in hex. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (HIDPropertyInfo property : m_properties.values()) {
			text.append(text.length() > 0 ? ", " : "").append(Integer.toHexString(property.getPropertyId() & 0xFFFF))
					.append('=').append(property);
		}
		return text.toString();
	}

	/** A rectangle in pixels, with the orientation of the screen it lies on. */
	public static class Rect {
		public enum ERectOrientation {
			ePortrait, eLandscape, eReversePortrait, eReverseLandscape
		}

		public int left;
		public int top;
		public int right;
		public int bottom;
		private ERectOrientation m_orientation = ERectOrientation.ePortrait;

		public Rect(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		public void setOrientation(ERectOrientation orientation) {
			m_orientation = orientation;
		}

		@Override
		public String toString() {
			return "Rect(" + left + ", " + top + " - " + right + ", " + bottom + ", " + m_orientation + ")";
		}
	}
}
