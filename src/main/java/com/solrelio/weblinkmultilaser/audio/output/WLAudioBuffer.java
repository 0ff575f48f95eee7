/*
 * Fixed-count ring of byte arrays that carries audio from a writer to a reader. The writer
 * reserves the slot at m_bufLast with nextBuffer, blocking on the semaphore when the ring is full,
 * and then calls commitBuffer or abortBuffer. The reader consumes from m_bufPos with readData or
 * discardBytes, which free finished slots and release their permits. The semaphore starts with
 * cntBufs-1 permits, so one slot always stays unused and m_bufPos == m_bufLast means empty. m_size
 * counts unread bytes, and the last read and written presentation times are tracked separately.
 */
package com.solrelio.weblinkmultilaser.audio.output;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class WLAudioBuffer 
{
	private final int m_bufferOffsets[];
	private final int m_bufferLengths[];
	private final byte[][] m_buffers;
	private final long[] m_bufferTimeUs;
	
	private final Object m_flag = new Object();
	private final Semaphore m_sem;
	/**
	 * True between nextBuffer and commitBuffer or abortBuffer; while it is set, further nextBuffer
	 * calls return the same reserved slot without taking another permit.
	 */
	private boolean m_uncommitted = false;
	private int m_bufPos = 0;
	private int m_bufLast = 0;
	private int m_size = 0;
	private long m_lastReadTimeUs;
	private long m_lastWriteTimeUs;
	
	
	/**
	 * Rounding step for getPreferredBufferSize; the mask arithmetic there only works because this
	 * is a power of two.
	 */
	private static final int PREFFERED_BUFFER_MULT = 1024;
	
	/**
	 * Example: cntBufs 4 gives 3 permits, so at most 3 slots hold data at once.
	 */
	WLAudioBuffer(int cntBufs, int bufSize)
	{
		if(cntBufs == 0 || bufSize == 0)
		{
			throw new IllegalStateException("WLAudioBuffer: cannot initialize to empty");
		}
		
		m_sem = new Semaphore(cntBufs - 1, false);
		m_buffers = new byte[cntBufs][];
		m_bufferOffsets = new int[cntBufs];
		m_bufferLengths = new int[cntBufs];
		m_bufferTimeUs = new long[cntBufs];
		m_lastReadTimeUs = 0;
		m_lastWriteTimeUs = 0;
		
		for(int i = 0; i < m_buffers.length; ++i)
		{
			m_buffers[i] = new byte[bufSize];
		}
		
		Arrays.fill(m_bufferOffsets, 0);
		Arrays.fill(m_bufferLengths, 0);
		Arrays.fill(m_bufferTimeUs, 0);

	}
	
	public int getSize()
	{
		synchronized (m_flag) 
		{
			return m_size;
		}
	}
	
	/**
	 * Blocks while every usable slot is filled, until a read frees one. A slot smaller than
	 * minSize is replaced by a larger array: minSize 1500 becomes 2048 bytes. The returned array
	 * is meant to be passed back to commitBuffer or abortBuffer.
	 */
	public byte[] nextBuffer(int minSize) throws InterruptedException
	{
		if(m_uncommitted == false)
		{
			m_sem.acquire(1);
			m_uncommitted = true;
		}
	
		if(m_buffers[m_bufLast].length < minSize)
		{
			m_buffers[m_bufLast] = new byte[getPreferredBufferSize(minSize)];
		}
		
		return m_buffers[m_bufLast];
	} 
	
	/**
	 * Stores the given array in the reserved slot, even if it is not the array nextBuffer
	 * returned, and advances m_bufLast. No notify is needed, because waiters only wait for the
	 * ring to drain.
	 */
	public void commitBuffer(byte[] buffer, int offset, int length, long presentationTimeUs)
	{
		synchronized (m_flag) 
		{
			m_buffers[m_bufLast] = buffer;
			m_bufferOffsets[m_bufLast] = offset;
			m_bufferLengths[m_bufLast] = length;
			m_bufferTimeUs[m_bufLast] = presentationTimeUs;
			m_lastWriteTimeUs = presentationTimeUs;
			m_size += length;
			m_bufLast = (m_bufLast + 1) % m_buffers.length;
			
			m_uncommitted = false;
		}
	}
	
	
	/**
	 * Gives the reserved slot back empty and returns its permit; does nothing if no slot is
	 * reserved.
	 */
	public void abortBuffer(byte[] buffer)
	{
		synchronized (m_flag) 
		{
			if(m_uncommitted)
			{
				m_buffers[m_bufLast] = buffer;
				m_bufferOffsets[m_bufLast] = 0;
				m_bufferLengths[m_bufLast] = 0;
				m_bufferTimeUs[m_bufLast] = 0;
				
				m_sem.release(1);
				m_uncommitted = false;
				
				m_flag.notifyAll();
			}
			
		}
	}
	
	public int writeData(byte[] data, int offset, int length) throws InterruptedException
	{
		return writeData(data, offset, length, 0);
	}

	/**
	 * Splits data across slots sized by each slot's array. With 1024-byte slots, length 2500 fills
	 * 1024, 1024 and 452 bytes, all with the same timestamp. nextBuffer(0) never grows a slot, and
	 * the call blocks while the ring is full.
	 */
	public int writeData(byte[] data, int offset, int length, long presentationTimeUs) throws InterruptedException
	{
		int writtenBytes = 0;
		
		while(length > 0)
		{
			byte[] buffer = nextBuffer(0);
			int writeLength = Math.min(buffer.length, length);
			System.arraycopy(data, offset, buffer, 0, writeLength);
			commitBuffer(buffer, 0, writeLength, presentationTimeUs);
			
			length -= writeLength;
			offset += writeLength;
			writtenBytes += writeLength;
		}
		
		return writtenBytes;
	}
	
	/**
	 * Copies across slots until length is met or the ring is empty, and never blocks. Example:
	 * slots holding 1024 and 452 bytes, reading 1200, take 1024 from the first slot, which is
	 * freed, and 176 from the second, which keeps offset 176 and length 276. Returns 0 when the
	 * ring is empty.
	 */
	public int readData(byte[] out, int offset, int length)
	{
		synchronized (m_flag) 
		{
			int totalLength = 0;
			while(m_bufPos != m_bufLast)
			{
				int readLength = Math.min(m_bufferLengths[m_bufPos], length);
				System.arraycopy(m_buffers[m_bufPos], m_bufferOffsets[m_bufPos], out, offset, readLength);
				
				offset += readLength;
				totalLength += readLength;
				length -= readLength;
				
				m_bufferLengths[m_bufPos] -= readLength;
				m_bufferOffsets[m_bufPos] += readLength;
				// Holds the timestamp of the slot touched last, not a time interpolated within it.
				m_lastReadTimeUs = m_bufferTimeUs[m_bufPos];
				m_size -= readLength;
				
				if(m_bufferLengths[m_bufPos] == 0)
				{
					m_bufPos = (m_bufPos + 1) % m_buffers.length;
					m_sem.release(1);
					m_flag.notifyAll();
				}
				
				if(length <= 0)
				{
					break;
				}	
			}
			
			return totalLength;
		}
	}

	/**
	 * Same slot walk as readData but without copying: it advances offsets, adjusts m_size and
	 * frees emptied slots.
	 */
	public int discardBytes(int countBytes) 
	{
		synchronized (m_flag) 
		{
			int totalLength = 0;
			
			while(m_bufPos != m_bufLast)
			{
				int discardLength = Math.min(m_bufferLengths[m_bufPos], countBytes);
				totalLength += discardLength;
				countBytes -= discardLength;
				
				m_bufferLengths[m_bufPos] -= discardLength;
				m_bufferOffsets[m_bufPos] += discardLength;
				m_lastReadTimeUs = m_bufferTimeUs[m_bufPos];
				m_size -= discardLength;
				
				if(m_bufferLengths[m_bufPos] == 0)
				{
					m_bufPos = (m_bufPos + 1) % m_buffers.length;
					m_sem.release(1);
					m_flag.notifyAll();
				}
				
				if(countBytes <= 0)
				{
					break;
				}	
			}
			
			return totalLength;
		}
	}
	
	/**
	 * Drops every committed slot and returns its permit. A slot reserved but not yet committed
	 * lies at m_bufLast and is not touched.
	 */
	public void flush()
	{
		synchronized (m_flag) 
		{
			while(m_bufPos != m_bufLast)
			{
				m_size -= m_bufferLengths[m_bufPos];
				m_bufferLengths[m_bufPos] = 0;
				m_bufferOffsets[m_bufPos] = 0;
				m_bufferTimeUs[m_bufPos] = 0;
				
				m_bufPos = (m_bufPos + 1) % m_buffers.length;
				m_sem.release(1);
				m_flag.notifyAll();
			}
		}
	
	}
	
	/**
	 * Waits on m_flag until the reader drains the ring; it relies on the notifyAll calls in
	 * readData, discardBytes, flush and abortBuffer.
	 */
	public void waitUntilEmpty() throws InterruptedException
	{
		synchronized (m_flag) 
		{
			while(m_bufPos != m_bufLast)
			{
				m_flag.wait();
			}
		}
	}
	
	public long getCurrentPresentationTime()
	{
		synchronized (m_flag) 
		{
			return m_lastReadTimeUs;
		}
	}
	
	public long getFilledPresentationTime()
	{
		synchronized (m_flag) 
		{
			return m_lastWriteTimeUs;
		}
	}

	/**
	 * Rounds up to a multiple of 1024: 1 gives 1024, 1024 stays 1024, 1025 gives 2048, and 0 stays
	 * 0.
	 */
	public int getPreferredBufferSize(int minSize)
	{
		return (minSize + PREFFERED_BUFFER_MULT - 1) & (~(PREFFERED_BUFFER_MULT - 1));
	}
}
