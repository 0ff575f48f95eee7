package com.solrelio.weblink.core.commandhandling.hid;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.Command;

/**
 * The client's answer to a HIDRequestCommand. Payload layout, like the request's: status at 8,
 * HID device type at 10, device ID at 12, request ID at 14 (all shorts).
 */
public class HIDStatusCommand extends Command {
	public final static short ID = 0x00B1;

	public HIDStatusCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public HIDStatusCommand(EHIDStatus status, HIDRequestCommand.EHIDType type, short deviceId, short requestId) {
		super(ID, 8);
		m_binaryCommandContainer.putShort(8, (short) status.ordinal());
		m_binaryCommandContainer.putShort(10, type.getValue());
		m_binaryCommandContainer.putShort(12, deviceId);
		m_binaryCommandContainer.putShort(14, requestId);
	}

	@Override
	public boolean isValid() {
		return hasPayload(8);
	}

	/** The status; a value this side doesn't know reads as HS_UNAVAILABLE. */
	public EHIDStatus getStatus() {
		int status = m_binaryCommandContainer.getShort(8);
		EHIDStatus[] values = EHIDStatus.values();
		return status >= 0 && status < values.length ? values[status] : EHIDStatus.HS_UNAVAILABLE;
	}

	public short getDeviceId() {
		return m_binaryCommandContainer.getShort(12);
	}

	/** The states of a remote HID device; the wire value is the position in this list. */
	public enum EHIDStatus {
		HS_REQUESTED,
		HS_STARTED,
		HS_STOPPED,
		HS_UNSUPPORTED_HID_TYPE,
		HS_UNSUPPORTED_ACTION,
		HS_MISSING_PROPERTY,
		HS_FAILED_HID_REPORT,
		HS_FAILED_TO_STOP_DEVICE,
		HS_UNAVAILABLE,
		HS_DEVICE_NOT_STARTED
	}
}
