package com.solrelio.mcs.memoryfile.android;

import com.solrelio.mcs.memoryfile.android.MemFileTransportLayer.EProcessMode;

import java.io.FileDescriptor;

/**
 * Appends one whole frame per call into the ring and publishes it by advancing the written size.
 */
public class MemoryFileWriter extends MemoryFileBase {

	private int m_writeOffset = 0;
	public MemoryFileWriter(EProcessMode processMode, String id, EFileMode fileMode, FileDescriptor stmFD) {
		super(processMode, id, fileMode, stmFD);
	}

	@Override
	protected void writeData(byte[] buffer, int cbSize){
		
		System.out.println("writeData():- ProcessMode: " + m_currentProcessMode.name() + " FileMode: "+ m_currentFileMode.name() + " FileName via getClass().getCanonicalName(): " + m_memoryFile.getClass().getCanonicalName() + " FileHandler: " + m_memoryFile.toString());
		// A frame larger than the 63980-byte data area is dropped silently.
		if(cbSize > s_dataSizeInBytes) {
			return;
		}
		
		int writtenSize, readSize, readOffset, amount, chunkLength;
		
		m_headerByteData.clear();
		readFileHeader(m_headerByteData);
		writtenSize = m_headerByteData.getInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes);
		readSize = m_headerByteData.getInt(READ_SIZE_INDEX * s_intSizeInBytes);
		readOffset = m_headerByteData.getInt(READ_OFFSET_INDEX * s_intSizeInBytes);
		getClientPID();
		getServicePID();
		int servicePID = m_headerIntData.get(SERVICE_PID_INDEX);
		int clientPID = m_headerIntData.get(CLIENT_PID_INDEX);
		System.out.println("servicePID: " + servicePID + " clientPID: " + clientPID + " writtenSize: " + writtenSize + " readSize: " + readSize + " readOffset: " + readOffset);
		boolean areSizesEqual = false;
		// The reader has consumed everything, so both counters and both positions restart at 0.
		if(checkIfSizesAreEqual(writtenSize, readSize)) {
			m_writeOffset = 0;
			writtenSize = 0;
			readOffset = 0;
			areSizesEqual = true;
		}
		
		int writtenBytes = 0;
		int newWrittenSize;
		
		// The written counter is carried past Integer.MAX_VALUE. For example, a written size of
		// MAX_VALUE - 5 plus 10 bytes gives 5.
		if(checkBufferOverflow(writtenSize, cbSize)) {
			newWrittenSize = cbSize - (Integer.MAX_VALUE - writtenSize);
		} else {
			newWrittenSize = writtenSize + cbSize;
		}
		
		int waitedMillis = 0;
		int startWriteOffset = m_writeOffset;
		amount = cbSize;
		// The first chunk runs to the end of the data area; the rest is written from offset 0.
		chunkLength = checkEOF(amount,  m_writeOffset);
		while(true) {
			// Write only when both positions are 0 (first chunk only), when the reader is behind the
			// writer, or when this chunk ends before the reader's offset.
			if((writtenBytes == 0 || readOffset != 0) && checkIfSpaceAvailableToWrite(chunkLength, readOffset)) {
				
				writeData(buffer, writtenBytes, m_writeOffset, chunkLength);
				m_writeOffset += chunkLength;
				writtenBytes += chunkLength;
				
				// If we're finished writing, break out of the loop
				if (writtenBytes == amount)
					break;
				
                chunkLength = amount - writtenBytes;
                m_writeOffset = 0;
                waitedMillis = 0;
                if (writtenBytes >= amount)
                    break;

			} else {
				// Waits 100 ms per retry. After more than 10000 ms in total the frame is abandoned
				// and the written size is not advanced.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					m_writeOffset = startWriteOffset;
					return;
				}
				waitedMillis += 100;
				if(waitedMillis > 10000) {
					m_writeOffset = startWriteOffset;
					return;
				}
				m_headerByteData.clear();
				readFileHeader(m_headerByteData);
				readOffset = m_headerByteData.getInt(READ_OFFSET_INDEX * s_intSizeInBytes);
			}
		}		
		
		m_headerByteData.clear();
		int extraHeaderInts = 0;
		// When the counters were restarted, the read size at byte 12 and the read offset at byte 16
		// are cleared in the same header write. They lie right after the written size, so the write
		// spans 12 bytes instead of 4.
		if(areSizesEqual == true) {
			//Update what read was, equal to what written is
			m_headerByteData.putInt(READ_SIZE_INDEX * s_intSizeInBytes, 0);
			m_headerByteData.putInt(READ_OFFSET_INDEX * s_intSizeInBytes, 0);
			extraHeaderInts += 2;
		}
		//Update written value in Header
		m_headerByteData.putInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes, newWrittenSize);
		writeFileHeader(m_headerByteData, WRITTEN_SIZE_INDEX * s_intSizeInBytes,
						(WRITTEN_SIZE_INDEX * s_intSizeInBytes),
						(extraHeaderInts + 1) * s_intSizeInBytes);
		
		System.out.println("To File writtenSize: " + newWrittenSize);
		
		/*To Check what is written in File*/
		m_headerByteData.clear();
		readFileHeader(m_headerByteData);
		System.out.println("To File writtenSize from Byte: " + m_headerByteData.getInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes));
	}

	private boolean checkIfSpaceAvailableToWrite(int length, int readOffset){
		return ((readOffset == 0 &&  m_writeOffset == 0) || readOffset < m_writeOffset || (m_writeOffset + length) < readOffset); 
	}
	
	@Override
	protected void cleanUp(){
		// A reused instance starts writing at offset 0 again.
		m_writeOffset = 0;
		super.cleanUp();
	}

	private boolean checkBufferOverflow(int writtenSize, int amount){
		return (writtenSize + amount < 0);
	}

	private boolean checkIfSizesAreEqual(int writtenSize, int readSize){
		return (writtenSize == readSize && writtenSize != 0);
	}
	
}
