/*
 * Consumes the bytes that a writer puts into the data area and tracks progress through the
 * header's read-size counter and read offset. Each readData call loads the header and takes the
 * gap between the written and read counters, capped at frameSize. It copies that many bytes,
 * continuing from the start of the area when the end is reached, then stores the new read size and
 * offset.
 */
package com.solrelio.mcs.memoryfile.android;

import com.solrelio.mcs.memoryfile.android.MemFileTransportLayer.EProcessMode;

import java.io.FileDescriptor;

public class MemoryFileReader extends MemoryFileBase {

	public MemoryFileReader(EProcessMode processMode, String id, EFileMode fileMode, FileDescriptor stmFD) {
		super(processMode, id, fileMode, stmFD);
	}



	@Override
	public int readData(byte[] buffer, int frameSize) {
		System.out.println("readData():- ProcessMode: " + m_currentProcessMode.name() + " FileMode: "+ m_currentFileMode.name() + " FileName via getClass().getCanonicalName(): " + m_memoryFile.getClass().getCanonicalName() + " FileHandler: " + m_memoryFile.toString());
		
		int totalReadBytes = 0;
		int writtenSize, amount, filledSize, readSize, readOffset;
		
		// Reread on every call so the current written size is seen.
		m_headerByteData.clear();
		readFileHeader(m_headerByteData);
		writtenSize = m_headerByteData.getInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes);
		readSize = m_headerByteData.getInt(READ_SIZE_INDEX * s_intSizeInBytes);
		readOffset = m_headerByteData.getInt(READ_OFFSET_INDEX * s_intSizeInBytes);
		System.out.println("From File writtenSize: " + m_headerByteData.getInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes));

		getClientPID();
		getServicePID();
		// Taken from the header snapshot above, not from the two getter calls.
		int servicePID = m_headerByteData.getInt(SERVICE_PID_INDEX * s_intSizeInBytes);
		int clientPID = m_headerByteData.getInt(CLIENT_PID_INDEX * s_intSizeInBytes);
		System.out.println("servicePID: " + servicePID + " clientPID: " + clientPID + " writtenSize: " + writtenSize + " readSize: " + readSize + " readOffset: " + readOffset);
		// The counters wrap past Integer.MAX_VALUE the way the writer carries them, so a written
		// size below the read size is a wrapped one. The distance is capped at the caller's frame size.
		amount = Math.min(frameSize, writtenSize >= readSize ? writtenSize - readSize : Integer.MAX_VALUE - readSize + writtenSize);
		// Equal counters mean there is nothing new; returns 0 and leaves the header unchanged.
		if(writtenSize == readSize) {
			return totalReadBytes;
		} else {
			// Sizes have wrapped around Integer.MAX_VALUE
			if(checkBufferOverflow(readSize, amount)) {
				filledSize = writtenSize;
			} else if(writtenSize < readSize) {
				filledSize = writtenSize;
			} else {
				filledSize = writtenSize;
			}
		}
		
		if(amount > 0) {
			int bytesRead = 0, passLength;
			// E.g. amount 100 at offset 63950 reads 30 bytes here, then the loop restarts at
			// offset 0 for the other 70.
			passLength = checkEOF(amount, readOffset);
			while(true)  {
				int readBytes = readData( buffer, totalReadBytes, readOffset, passLength - bytesRead);
				totalReadBytes += readBytes;
				readOffset += readBytes;
				// Wraps readSize past Integer.MAX_VALUE when the int sum turns negative.
				readSize = checkBufferOverflow(readSize, readBytes) ? readBytes - (Integer.MAX_VALUE - readSize) : readSize + readBytes;
				bytesRead += readBytes;
				if(bytesRead >= passLength) {
					// Continue from the start of the data area when the end was reached
					if(totalReadBytes < amount) {
						passLength = amount - totalReadBytes;
						readOffset = 0;
						bytesRead = 0;
					} else
						break;
				}
				
			} 
		}
		
		writeReadSizeAndReadOffset(readSize, readOffset);
		return totalReadBytes;
	}

	/**
	 * Read size (byte 12) and read offset (byte 16) go out in one 8-byte header write.
	 */
	private void writeReadSizeAndReadOffset(int readSize, int readOffset) {
		m_headerByteData.clear();
		m_headerByteData.putInt(READ_SIZE_INDEX * s_intSizeInBytes, readSize);
		m_headerByteData.putInt(READ_OFFSET_INDEX * s_intSizeInBytes, readOffset);
		writeFileHeader(m_headerByteData, READ_SIZE_INDEX * s_intSizeInBytes, READ_SIZE_INDEX * s_intSizeInBytes, 2 * s_intSizeInBytes);
	}

	@Override
	protected void cleanUp(){
		super.cleanUp();
	}

	private boolean checkBufferOverflow(int size, int amount){
		return (size + amount < 0);
	}
}
