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
		
		System.out.println("writeData():- ProcessMode: " + m_currentProcessMode.name() + " FileMode: "+ m_currentFileMode.name() + " FileName via getClass().getCanonicalName(): " + m_fileHandler.getClass().getCanonicalName() + " FileHandler: " + m_fileHandler.toString());
		// A frame larger than the 63980-byte data area is dropped silently.
		if(cbSize > s_dataSizeInBytes) {
			return;
		}
		
		int writtenSizeTmp, readSizeTmp, readOffsetTmp, amount, offset;
		
		m_headerByteData.clear();
		readFileHeader(m_headerByteData);
		writtenSizeTmp = m_headerByteData.getInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes);
		readSizeTmp = m_headerByteData.getInt(READ_SIZE_INDEX * s_intSizeInBytes);
		readOffsetTmp = m_headerByteData.getInt(READ_OFFSET_INDEX * s_intSizeInBytes);
		getClientPID();
		getServicePID();
		int servicePID = m_headerIntData.get(SERVICE_PID_INDEX);
		int clientPID = m_headerIntData.get(CLIENT_PID_INDEX);
		System.out.println("servicePID: " + servicePID + " clientPID: " + clientPID + " writtenSize: " + writtenSizeTmp + " readSize: " + readSizeTmp + " readOffset: " + readOffsetTmp);
		boolean areSizesEqual = false;
		// The reader has consumed everything, so both counters and the write position restart at
		// 0.
		if(checkIfSizesAreEqual(writtenSizeTmp, readSizeTmp)) {
			m_writeOffset = 0;
			writtenSizeTmp = 0;
			areSizesEqual = true;
		}
		
		int writtenBytes = 0;
		int wrappedAroundValue;
		
		// The written counter is carried past Integer.MAX_VALUE. For example, a written size of
		// MAX_VALUE - 5 plus 10 bytes gives 5.
		if(checkBufferOverflowAndReset(writtenSizeTmp, cbSize)) {
			wrappedAroundValue = cbSize - (Integer.MAX_VALUE - writtenSizeTmp);
		} else {
			wrappedAroundValue = writtenSizeTmp + cbSize;
		}
		
		int tmpWriteOffset = 0;
		int startWriteOffset = m_writeOffset;
		amount = cbSize;
		// The first chunk runs to the end of the data area; the rest is written from offset 0.
		offset = checkEOF(amount,  m_writeOffset);
		while(true) {
			// Write only when both positions are 0 (first chunk only), when the reader is behind the
			// writer, or when this chunk ends before the reader's offset.
			if((writtenBytes == 0 || readOffsetTmp != 0) && checkIfSpaceAvailableToWrite(offset, readOffsetTmp)) {
				
				writeData(buffer, writtenBytes, m_writeOffset, offset);
				m_writeOffset += offset;
				writtenBytes += offset;
				
				// If we're finished writing, break out of the loop
				if (writtenBytes == amount)
					break;
				
                offset = amount - writtenBytes;
                m_writeOffset = 0;
                tmpWriteOffset = 0;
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
				tmpWriteOffset += 100;
				if(tmpWriteOffset > 10000) {
					m_writeOffset = startWriteOffset;
					return;
				}
				m_headerByteData.clear();
				readFileHeader(m_headerByteData);
				readOffsetTmp = m_headerByteData.getInt(READ_OFFSET_INDEX * s_intSizeInBytes);
			}
		}		
		
		m_headerByteData.clear();
		int headerBufferOffset = 0;
		// When the counters were restarted, the read size at byte 12 is cleared in the same header
		// write. It lies right after the written size, so the write spans 8 bytes instead of 4.
		if(areSizesEqual == true) {
			//Update what read was, equal to what written is
			m_headerByteData.putInt(READ_SIZE_INDEX * s_intSizeInBytes, 0);
			headerBufferOffset++;
		}
		//Update written value in Header
		m_headerByteData.putInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes, wrappedAroundValue);
		writeFileHeader(m_headerByteData, WRITTEN_SIZE_INDEX * s_intSizeInBytes,
						(WRITTEN_SIZE_INDEX * s_intSizeInBytes),
						(headerBufferOffset + 1) * s_intSizeInBytes);
		
		System.out.println("To File writtenSize: " + wrappedAroundValue);
		
		/*To Check what is written in File*/
		m_headerByteData.clear();
		readFileHeader(m_headerByteData);
		System.out.println("To File writtenSize from Byte: " + m_headerByteData.getInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes));
	}

	private boolean checkIfSpaceAvailableToWrite(int offset, int readOffsetTmp){
		return ((readOffsetTmp == 0 &&  m_writeOffset == 0) || readOffsetTmp < m_writeOffset || (m_writeOffset + offset) < readOffsetTmp); 
	}
	
	@Override
	protected void cleanUp(){
		// A reused instance starts writing at offset 0 again.
		m_writeOffset = 0;
		super.cleanUp();
	}

	private boolean checkBufferOverflowAndReset(int writtenSizeTmp, int amount){
		return (writtenSizeTmp + amount < 0);
	}

	private boolean checkIfSizesAreEqual(int writtenSizeTmp, int readSizeTmp){
		return (writtenSizeTmp == readSizeTmp && writtenSizeTmp != 0);
	}
	
}
