/*
 * Wraps an Android MemoryFile as a one-way byte channel: the first 20 bytes are five big-endian
 * ints (service pid, client pid, written-size counter, read-size counter, read offset) and the
 * remaining 63980 bytes are the data area. The constructor runs init, which sizes the header
 * buffers and calls openMemoryFile to pick the region name from the process and file mode, claim
 * this side's pid slot and zero this side's counters. Subclasses supply the framing in
 * readData(byte[],int) and writeData(byte[],int), and the offset-based overloads here shift every
 * data position past the header.
 */
package com.solrelio.mcs.memoryfile.android;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import com.solrelio.mcs.memoryfile.android.MemFileTransportLayer.EProcessMode;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class MemoryFileBase {
	protected EProcessMode m_currentProcessMode;
	protected EFileMode m_currentFileMode;
	protected static final int s_totalFileSize = 64000;

	protected MemoryFile m_memoryFile = null;
	
	/**
	 * Static, yet recomputed by every init; the values are always 4, 20 and 63980.
	 */
	protected static int s_intSizeInBytes = 0;
	protected static int s_headerSizeInBytes = 0;
	protected static int s_dataSizeInBytes = 0;
	
	/**
	 * Int slots in the header; the byte offset is index times 4, e.g. READ_OFFSET_INDEX is byte
	 * 16.
	 */
	protected static final int SERVICE_PID_INDEX = 0; 
	protected static final int CLIENT_PID_INDEX = 1;
	protected static final int WRITTEN_SIZE_INDEX = 2;
	protected static final int READ_SIZE_INDEX = 3;
	protected static final int READ_OFFSET_INDEX = 4;
	protected static final int TOTAL_NO_OF_INDEXS = 5;
	/**
	 * Scratch space for single pid reads and writes; its backing array goes straight to
	 * MemoryFile.
	 */
	private ByteBuffer m_singleIntByteBuffer = null;
	
	protected RandomAccessFile m_randomFileHandler = null;
	
	protected IntBuffer m_headerIntData = null;
	protected ByteBuffer m_headerByteData = null;
	
	protected static final String s_toClientFileName = "MCS_ToClient";
	protected static final String s_toServiceFileName = "MCS_ToService";
	
	protected enum EFileMode {
		WRITE,
		READ;
	}
	
	public MemoryFileBase(EProcessMode processMode, String id, EFileMode fileMode, FileDescriptor stmFD){
		init(processMode, id, fileMode, stmFD);
	}

	protected void init(EProcessMode processMode, String id, EFileMode fileMode, FileDescriptor stmFD) {
		s_intSizeInBytes = Integer.SIZE / 8;
		s_headerSizeInBytes = s_intSizeInBytes * TOTAL_NO_OF_INDEXS;
		s_dataSizeInBytes = MemoryFileBase.s_totalFileSize - s_headerSizeInBytes;	
		
		m_singleIntByteBuffer = ByteBuffer.allocate(s_intSizeInBytes);
		
		m_headerIntData = IntBuffer.allocate(TOTAL_NO_OF_INDEXS);
		m_headerByteData = ByteBuffer.allocate(TOTAL_NO_OF_INDEXS*s_intSizeInBytes);
		// Copies the five zero ints of the new IntBuffer into the byte header through an int view.
		m_headerByteData.asIntBuffer().put(m_headerIntData);
		
		m_currentProcessMode = processMode;
		m_currentFileMode = fileMode;
		openMemoryFile(id, android.os.Process.myPid(), stmFD);
	}

	protected FileDescriptor getFileDescriptor() {
		
		FileDescriptor tmpFileDescriptor = null;
		if(m_memoryFile != null && m_currentProcessMode == EProcessMode.SERVICE) {
			tmpFileDescriptor = MemoryFileUtil.getFileDescriptor(m_memoryFile);
		}
		return tmpFileDescriptor;
	}
	
	protected ParcelFileDescriptor getParcelFileDescriptor() {
		
		ParcelFileDescriptor tmpFileDescriptor = null;
		if(m_memoryFile != null && m_currentProcessMode == EProcessMode.SERVICE) {
			tmpFileDescriptor = MemoryFileUtil.getParcelFileDescriptor(m_memoryFile);
		}
		return tmpFileDescriptor;
	}
	
	private void openMemoryFile(String id, int pid, FileDescriptor stmFD){
		
		String fileName = null;
		
		// The name follows the direction of the data, not the caller: CLIENT+WRITE and
		// SERVICE+READ share the to-service name, and the other two pairings share the to-client
		// name.
		if(	(m_currentProcessMode == EProcessMode.CLIENT && m_currentFileMode == EFileMode.WRITE) ||
			(m_currentProcessMode == EProcessMode.SERVICE && m_currentFileMode == EFileMode.READ )) {
			fileName = s_toServiceFileName + "_" + id;
		} else if(	(m_currentProcessMode == EProcessMode.CLIENT && m_currentFileMode == EFileMode.READ) ||
					(m_currentProcessMode == EProcessMode.SERVICE && m_currentFileMode == EFileMode.WRITE )) {
			fileName = s_toClientFileName + "_" + id;
		}

		try{
			if(m_currentProcessMode == EProcessMode.SERVICE){
				m_memoryFile = new MemoryFile(fileName, s_totalFileSize);
			} else if(m_currentProcessMode == EProcessMode.CLIENT){
				m_memoryFile = new MemoryFile(fileName, s_totalFileSize);
			}
		} catch(IOException e) {
			e.printStackTrace();
			// With no region, the pid claim and the header reset below are skipped.
			m_memoryFile = null;
			return;
		}
		
		System.out.println("openMemoryFile:- ProcessMode: " + m_currentProcessMode.name() + " FileMode: "+ m_currentFileMode.name() + " FileName: " + fileName + " FileName via getClass().getCanonicalName(): " + m_memoryFile.getClass().getCanonicalName() + " FileHandler: " + m_memoryFile.toString());
		
		// A pid slot of 0 counts as unclaimed and gets this pid; a different non-zero pid drops
		// the handle and leaves the header as it is; the same pid falls through and resets the
		// counters again.
		if(m_currentProcessMode == EProcessMode.CLIENT) {				
			int clientPID = getClientPID();
			if(clientPID == 0) {
				writeClientPID(pid);
			} else if(pid != clientPID) {
				m_memoryFile = null;
				return;
			}
		} else if(m_currentProcessMode == EProcessMode.SERVICE) {
			int servicePID = getServicePID();
			if(servicePID == 0) {
				writeServicePID(pid);
			} else if(pid != servicePID) {
				m_memoryFile = null;
				return;
			}
		}

		resetSizeAndOffsetDataInHeader();
	}

	/**
	 * Zeros only the counters this side owns: a writer clears the written size at byte 8, and a
	 * reader clears the read size and read offset at bytes 12 to 19 in one 8-byte write. The
	 * buffer index and the file offset are the same value.
	 */
	private void resetSizeAndOffsetDataInHeader() {
		
		if(m_memoryFile != null) {
			m_headerByteData.clear();
			if(m_currentFileMode == EFileMode.WRITE) {
				m_headerByteData.putInt(WRITTEN_SIZE_INDEX * s_intSizeInBytes, 0);
				writeFileHeader(m_headerByteData, WRITTEN_SIZE_INDEX * s_intSizeInBytes, WRITTEN_SIZE_INDEX * s_intSizeInBytes, s_intSizeInBytes);
			} else if(m_currentFileMode == EFileMode.READ) {
				m_headerByteData.putInt(READ_SIZE_INDEX * s_intSizeInBytes, 0);
				m_headerByteData.putInt(READ_OFFSET_INDEX * s_intSizeInBytes, 0);
				writeFileHeader(m_headerByteData, READ_SIZE_INDEX * s_intSizeInBytes, READ_SIZE_INDEX * s_intSizeInBytes, 2 * s_intSizeInBytes);
			}
		}
	}
	
	/**
	 * Frees this side's pid slot by writing 0, clears its counters, marks the region purgeable and
	 * closes it; it does nothing if opening failed.
	 */
	protected void cleanUp(){
		
		if(m_memoryFile != null) {
			System.out.println("cleanUp():- ProcessMode: " + m_currentProcessMode.name() + " FileMode: "+ m_currentFileMode.name());
			if(m_currentProcessMode == EProcessMode.CLIENT) {
				writeClientPID(0);
			} else if(m_currentProcessMode == EProcessMode.SERVICE) {
				writeServicePID(0);
			}
			resetSizeAndOffsetDataInHeader();
			try {
				m_memoryFile.allowPurging(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_memoryFile.close();
		}
	}

	/**
	 * Returns 0 here; MemoryFileReader overrides it.
	 */
	protected int readData(byte[] buffer, int frameSize) {
		return 0;
	}

	/**
	 * readOffset is relative to the data area, so readOffset 0 reads region byte 20. Returns 0 if
	 * the read throws.
	 */
	protected int readData(byte[] buffer, int bufferOffset, int readOffset, int amount){
		
		int readBytes = 0;
		try {
			readBytes = m_memoryFile.readBytes(buffer, readOffset + s_headerSizeInBytes, bufferOffset, amount);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return readBytes;
	}

	protected void writeData(byte[] buffer, int cbSize){
	}
	
	/**
	 * dataOffset is also relative to the data area and is shifted by the 20 header bytes.
	 */
	protected void writeData(byte[] buffer, int bufferOffset, int dataOffset, int amount){
		
		try {
			m_memoryFile.writeBytes(buffer, bufferOffset, dataOffset + s_headerSizeInBytes, amount);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes pid big-endian into the 4-byte scratch array, then writes it to the service slot at
	 * byte 0; writeClientPID does the same at byte 4.
	 */
	protected void writeServicePID(int pid){
		m_singleIntByteBuffer.clear();
		m_singleIntByteBuffer.asIntBuffer().put(pid);
		System.out.println("writeServicePID() - wPid: " + pid);
		try {
			m_memoryFile.writeBytes(m_singleIntByteBuffer.array(), 0 , SERVICE_PID_INDEX * s_intSizeInBytes, s_intSizeInBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void writeClientPID(int pid){
		m_singleIntByteBuffer.clear();
		m_singleIntByteBuffer.asIntBuffer().put(pid);
		System.out.println("writeClientPID() - wPid: " + pid);
		try {
			m_memoryFile.writeBytes(m_singleIntByteBuffer.array(), 0 , CLIENT_PID_INDEX * s_intSizeInBytes, s_intSizeInBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	protected int getServicePID(){
		m_singleIntByteBuffer.clear();
		int retPID = 0;
		try {
		    // clear() resets the position, so getInt decodes from index 0. If the read throws, the
		    // result stays 0, which looks the same as an unclaimed slot.
		    m_memoryFile.readBytes(m_singleIntByteBuffer.array(), SERVICE_PID_INDEX * s_intSizeInBytes, 0, s_intSizeInBytes);
			retPID = m_singleIntByteBuffer.getInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("getServicePID() - retPID: " + retPID);
		return retPID;
	}

	protected int getClientPID(){
		m_singleIntByteBuffer.clear();
		int retPID = 0;
		try {
			m_memoryFile.readBytes(m_singleIntByteBuffer.array(), CLIENT_PID_INDEX * s_intSizeInBytes, 0, s_intSizeInBytes);
			retPID = m_singleIntByteBuffer.getInt();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("getClientPID() - retPID: " + retPID);
		return retPID;
	}

	/**
	 * Copies all 20 header bytes to index 0 of the buffer's array, so callers read each field with
	 * an absolute getInt at index times 4.
	 */
	protected int readFileHeader(ByteBuffer headerBuffer){
		int readBytes = 0;
		try {
			readBytes = m_memoryFile.readBytes(headerBuffer.array(), 0 * s_intSizeInBytes, 0, TOTAL_NO_OF_INDEXS*s_intSizeInBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return readBytes;
	}

	protected void writeFileHeader(ByteBuffer buffer, int offset, int fileOffset, int size){
		try {
			m_memoryFile.writeBytes(buffer.array(), offset, fileOffset, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps a chunk to the end of the data area: amount 100 at offset 63950 gives 63980 - 63950 =
	 * 30, while amount 100 at offset 0 stays 100.
	 */
	protected int checkEOF(int amount, int offset){
		return (amount + offset <= s_dataSizeInBytes) ? amount : s_dataSizeInBytes - offset;
	}
}
