package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Touch input from the client, in encoded-frame coordinates. Payload layout: point count at 8,
 * then 16 bytes per point: pointer ID, action (0 down, 1 up, 2 move), x and y.
 */
public class TouchCommand extends Command {
	public static final short ID = 0x0048;
	private static final int POINT_SIZE = 16;

	public TouchCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	/**
	 * @param points pointer ID, action, x and y of each point, one after the other
	 */
	public TouchCommand(int... points) {
		super(ID, 4 + 4 * points.length);
		m_binaryCommandContainer.putInt(8, points.length / 4);
		for (int i = 0; i < points.length; i++) {
			m_binaryCommandContainer.putInt(12 + 4 * i, points[i]);
		}
	}

	/** Also refuses a point count that the payload cannot hold. */
	@Override
	public boolean isValid() {
		return hasPayload(4) && getPointCount() >= 0 && getPointCount() <= (Integer.MAX_VALUE - 4) / POINT_SIZE
				&& hasPayload(4 + POINT_SIZE * getPointCount());
	}

	public int getPointCount() {
		return m_binaryCommandContainer.getInt(8);
	}

	public int getPointerID(int index) {
		return m_binaryCommandContainer.getInt(12 + POINT_SIZE * index);
	}

	public int getAction(int index) {
		return m_binaryCommandContainer.getInt(16 + POINT_SIZE * index);
	}

	public int getX(int index) {
		return m_binaryCommandContainer.getInt(20 + POINT_SIZE * index);
	}

	public int getY(int index) {
		return m_binaryCommandContainer.getInt(24 + POINT_SIZE * index);
	}
}
