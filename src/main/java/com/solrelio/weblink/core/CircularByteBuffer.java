package com.solrelio.weblink.core;

/**
 * Simple implementation of a circular byte buffer.
 */
public class CircularByteBuffer {
	private byte[] m_data = null;
	
	private int m_capacity = 0;
	private int m_writePos = 0;
	private int m_readPos = 0;
	/**
	 * When false, unread data is [m_readPos, m_writePos) and equal positions mean empty. When
	 * true, writing has wrapped: data is [m_readPos, m_capacity) followed by [0, m_writePos), and
	 * equal positions mean full, so all m_capacity bytes are usable.
	 */
	private boolean m_flipped = false;
	
	public CircularByteBuffer(int size) {
		m_capacity = size;
		m_data = new byte[size];
	}

	/**
	 * Resets the positions pointing to the end and beginning of the data in the buffer. 
	 * It doesn't erase the buffer's content. 
	 */
	public void reset() {
		m_readPos = m_writePos = 0;
		m_flipped = false;
	}
	
	/**
	 * @return Number of bytes available to read from the buffer.
	 */
	public int available() {
		// Example: capacity 8, flipped, read at 6, write at 2 gives 8 - 6 + 2 = 4 readable bytes.
		if (m_flipped == false)
			return m_writePos - m_readPos;
		else
			return m_capacity - m_readPos + m_writePos;
	}
	public int getCapacity() {
		return m_capacity;
	}
	
	/**
	 * @return Number of bytes available to write to the buffer. 
	 */
	public int remainingCapacity() {
		// When not flipped, only the space up to the end is counted; the bytes before m_readPos
		// become writable only once a put wraps.
		if (m_flipped == false)
			return m_capacity - m_writePos;
		else
			return m_readPos - m_writePos;
	}
	
	/**
	 * Writes 1 byte in the buffer. If there is not enough space to write the 
	 * byte, it does nothing and it doesn't throw any exception.
	 * 
	 * @param value - Value as a byte.
	 * @return True if the operation succeeded (there was at least one free byte in 
	 * the buffer) or false if there was no space left to write in the buffer.
	 */
	public boolean put(byte value) {
		if (m_flipped == false) { 
			// Currently writing data towards the buffer's end.
			if (m_writePos == m_capacity) {  
				// The flag is set even if the byte is then refused. With m_readPos at 0, the
				// buffer then counts as full with m_capacity bytes, which matches its content.
				m_writePos = 0;
				m_flipped = true;
				if (m_writePos < m_readPos)
					m_data[m_writePos++] = value;
				else
					return false;
			} else {
				m_data[m_writePos++] = value;
			}
		} else {
			if (m_writePos < m_readPos)
				m_data[m_writePos++] = value;
			else
				return false;
		}
		return true;
	}
	
	/**
	 * Writes len bytes to the buffer. data must be at least offset + len size.
	 * 
	 * @param data - Buffer with the bytes that will be copied to the circular 
	 * 		buffer. 
	 * @param offset - Offset in the data buffer.
	 * @param len - Number of bytes to be written.
	 * @return Number of bytes written to the buffer. If the buffer has less 
	 * 		than len bytes free, returns the number of bytes that are 
	 * 		successfully written. 
	 */
	public int put(byte[] data, int offset, int len) {
		if (m_flipped == false) { 
			// Currently writing data towards the buffer's end.
			int bytesFitting = m_capacity - m_writePos;
			int firstPart = len - 0;
			if (len <= bytesFitting) {
				// All the bytes fit easily in the buffer.
				System.arraycopy(data, offset, m_data, m_writePos, firstPart);
				m_writePos += firstPart;
				return firstPart;
			} else {
				// Some of the bytes fit easily in the buffer, others need to be 
				// written to the beginning of the buffer.
				System.arraycopy(data, offset, m_data, m_writePos, bytesFitting);
				m_writePos = 0;
				m_flipped = true;
				// Example: capacity 8, read 3, write 6, len 5. Two bytes fill the tail, then
				// min(3, 3) = 3 go to the front. Write ends at 3, equal to read, so the buffer is
				// full and 5 is returned.
				int secondPart = Math.min(m_readPos, len - bytesFitting) - m_writePos; 
				System.arraycopy(data, offset + bytesFitting, m_data, m_writePos, 
						secondPart);
				m_writePos += secondPart;
				
				return bytesFitting + secondPart;
			}
		} else {
			// Currently writing data towards the buffer's beginning.
			int writePos = Math.min(m_readPos, m_writePos + len);
			int bytesWritten = writePos - m_writePos; 
			System.arraycopy(data, offset, m_data, m_writePos, bytesWritten);
			m_writePos = writePos;
			
			return bytesWritten;
		}

	}
	
	/**
	 * Reads 1 byte from the buffer.
	 * 
	 * @return Byte value.
	 * @throws Exception - Throws exception when there is no data left to read.
	 */
	public byte get() throws Exception {
		if (m_flipped == false) { 
			// Currently reading data from the buffer's beginning.
			if (m_readPos < m_writePos)
				return m_data[m_readPos++];
			else 
				throw new Exception("Buffer is empty!");
		} else {
			// Currently reading data from the buffer's end.
			if (m_readPos == m_capacity) {
				// Reading has reached the end of storage while flipped. It wraps to 0 and leaves
				// flipped mode before checking the front segment.
				m_readPos = 0;
				m_flipped = false;

				// After flipping, there still might be data left to read if the 
				// writing hasn't reached the end of the buffer.
				if (m_readPos < m_writePos) {
					return m_data[m_readPos++];
				} else {
					throw new Exception("Buffer is empty!");
				}
			} else {
				return m_data[m_readPos++];
			}
		}
	}
	
	/**
	 * Reads len bytes from the buffer. data must be at least offset + len size.
	 * 
	 * @param data - Buffer for the data. Data will be written starting at position 
	 * 		offset. It can be null if this method is only used to discard len bytes
	 * 		from the circular buffer. 
	 * @param offset - Offset in the data buffer from where the data will be written. 
	 * @param len - Number of bytes that will be read from the circular buffer.
	 * @return Number of bytes read from the buffer.
	 */
	public int get(byte[] data, int offset, int len) {
		int bytesRead = 0;

		if (m_flipped == false) {
			// The buffer is currently reading data starting from the beginning of the 
			// buffer and it will continue doing so up to the position of m_writePos. 
			int readPos = Math.min(m_writePos, m_readPos + len);
			bytesRead = readPos - m_readPos; 
			if (data != null) {
				System.arraycopy(m_data, m_readPos, data, offset, bytesRead);
			}
			m_readPos = readPos;
		} else {
			// The buffer is currently reading data starting from the end of the buffer 
			// and it will reach the end first. Then it wraps around to the beginning 
			// of the buffer to read what is left.
			
			int bytesFitting = m_capacity - m_readPos;
			int firstPart = len; 
			if (len <= bytesFitting) {
				// All the data that needs to be read fits easily (starting at the 
				// current position) until the end of the buffer.
				bytesRead = firstPart;
				if (data != null) {
					System.arraycopy(m_data, m_readPos, data, offset, firstPart);
				}
				m_readPos += firstPart;
			} else {
				// Part of the data can be read until the end of the buffer and 
				// wrap around needs to happen to read the rest.
				bytesRead = bytesFitting;
				if (data != null) {
					System.arraycopy(m_data, m_readPos, data, offset, bytesFitting);
				}
				m_readPos += bytesFitting;
				m_readPos = 0;
				m_flipped = false;
				
				// Now start reading from the beginning of the buffer.
				int secondPart = Math.min(m_writePos, len - bytesFitting) - m_readPos; 
				if (data != null) {
					System.arraycopy(m_data, m_readPos, data, offset + bytesFitting, 
							secondPart);
				}
				bytesRead += secondPart;
				m_readPos += secondPart;
			}
		}
		
		return bytesRead;
	}
	
	public void resize(int newSize) {
		int available = available();
		if (available > 0) {
			if (newSize > m_capacity) {
				// Growing drains the content and writes it back from index 0, so the data is
				// contiguous afterwards. The put runs while m_capacity still holds the old size.
				// That is enough because available never exceeds it, and m_capacity is updated
				// last.
				byte[] backUp = new byte[available];
				get(backUp, 0, available);
				m_data = new byte[newSize]; 
				reset();
				put(backUp, 0, available);
			} else {
				// The buffer can't shrink while keeping its content, so the data 
				// is discarded. 
				m_capacity = newSize;
				reset();
			}
		} else {
			// Empty buffer: make sure the storage can hold the new capacity.
			if (newSize > m_data.length) {
				m_data = new byte[newSize];
			}
			reset();
		}
		// Positions are bounded by m_capacity, not m_data.length, so an array longer than the
		// capacity is kept and used only up to m_capacity.
		m_capacity = newSize;
	}
	
	public int getReadPos() {
		return m_readPos;
	}
	
	public int getWritePos() {
		return m_writePos;
	}
	
	/**
	 * Returns the internal array itself, so writes through it change the buffered content.
	 * getReadPos and getWritePos index into this array.
	 */
	public byte[]  getData() {
		return m_data;
	}
	
	/**
	 * Asking for more than is available empties the buffer and returns the count that was there.
	 * Otherwise exactly bytesCount bytes are dropped.
	 */
	public int discardBytesFromStart(int bytesCount) {
		int bytesDiscarded = 0;		
		int bytesAvailable = available();
		
		if (bytesAvailable < bytesCount) {
			reset();
			bytesDiscarded = bytesAvailable;
		} else {
			if (m_flipped == false) {
				int readPos = Math.min(m_writePos, m_readPos + bytesCount);
				bytesDiscarded = readPos - m_readPos; 
				m_readPos = readPos;
			} else {
				// Buffer is reading data starting from the end of the buffer 
				// and it will reach the end first. Then it wraps around to the beginning 
				// of the buffer to read what is left.
				int bytesFitting = m_capacity - m_readPos;
				if (bytesCount <= bytesFitting) {
					// All the data that needs to be read fits easily (starting at the 
					// current position) until the end of the buffer.
					bytesDiscarded = bytesCount;
					m_readPos += bytesCount;
				} else {
					// Part of the data can be read until the end of the buffer and 
					// wrap around needs to happen to read the rest.
					bytesDiscarded = bytesFitting;
					m_flipped = false;
					
					// Now start reading from the beginning of the buffer.
					m_readPos = Math.min(m_writePos, bytesCount - bytesFitting);  
					bytesDiscarded += m_readPos;
				}
			}
		}
		
		return bytesDiscarded;
	}
	
	/**
	 * Reads len bytes from the buffer starting from the current m_readPos position, without 
	 * removing them from the buffer (If you want to remove them from the buffer, use get()). 
	 * data must be at least offset + len size.
	 * 
	 * @param data - Buffer for the data. Data will be written starting at position 
	 * 		offset. It can be null, in which case nothing is copied. 
	 * @param offset - Offset in the data buffer from where the data will be written. 
	 * @param len - Number of bytes that will be read from the circular buffer.
	 * @return Number of bytes read from the buffer.
	 */
	public int peek(byte[] data, int offset, int len) {
		if (m_flipped == false) {
			// The buffer is currently reading data starting from the beginning of the 
			// buffer and it will continue doing so up to the position of m_writePos. 
			int readPos = Math.min(m_writePos, m_readPos + len);
			int bytesRead = readPos - m_readPos; 
			if (data != null) {
				System.arraycopy(m_data, m_readPos, data, offset, bytesRead);
			}
			return bytesRead;
		}
		else {
			// The buffer is currently reading data starting from the end of the buffer 
			// and it will reach the end first. Then it wraps around to the beginning 
			// of the buffer to read what is left.
			
			int bytesFitting = m_capacity - m_readPos;
			int firstPart = len; 
			if (len <= bytesFitting) {
				// All the data that needs to be read fits easily (starting at the 
				// current position) until the end of the buffer.
				if (data != null) {
					System.arraycopy(m_data, m_readPos, data, offset, firstPart);
				}
				return firstPart;
			} else {
				// Part of the data can be read until the end of the buffer and 
				// wrap around needs to happen to read the rest.
				if (data != null) {
					System.arraycopy(m_data, m_readPos, data, offset, bytesFitting);
				}
				
				// Now start reading from the beginning of the buffer.
				int secondPart = Math.min(m_writePos, len - bytesFitting); 
				if (data != null) {
					// Positions are left untouched, so the front segment is read from index 0
					// directly rather than through m_readPos.
					System.arraycopy(m_data, 0, data, offset + bytesFitting, secondPart);
				}
				return bytesFitting + secondPart;
			}
		}
	}
}
