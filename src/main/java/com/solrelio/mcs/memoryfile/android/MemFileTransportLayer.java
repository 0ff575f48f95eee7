/*
 * Exposes the shared-memory reader and writer through the data-layer interface. A SERVICE-mode
 * instance builds only a reader over the to-service region and keeps its descriptor, and a
 * CLIENT-mode instance builds only a writer, so the mode fixes which of readData and
 * writeDataInternal has a file behind it.
 */
package com.solrelio.mcs.memoryfile.android;

import com.solrelio.mcs.common.MCSDataLayerBase;

import java.io.FileDescriptor;

public class MemFileTransportLayer extends MCSDataLayerBase {

	private MemoryFileBase readMemFile = null;
	private MemoryFileBase writeMemFile = null;
	
	private FileDescriptor m_serviceFD = null;
	
	public enum EProcessMode {
		CLIENT,
		SERVICE;
	}
	
	public MemFileTransportLayer(EProcessMode processMode, String id, FileDescriptor stmFD) {
		System.out.println("MemFileTransportLayer Constructor");
		if(processMode == EProcessMode.SERVICE){
			readMemFile = new MemoryFileReader(processMode, id, MemoryFileBase.EFileMode.READ, stmFD);
			m_serviceFD = readMemFile.getFileDescriptor();
		}
		
		if(processMode == EProcessMode.CLIENT)
		{
			writeMemFile = new MemoryFileWriter(processMode, id, MemoryFileBase.EFileMode.WRITE, stmFD);
		}
		
	}

	@Override
	public void closeConnection() {
		if(readMemFile != null) {
			readMemFile.cleanUp();
			// Nulling the field makes a later closeConnection skip this file.
			readMemFile = null;
		}
		
		if(writeMemFile != null) {
			writeMemFile.cleanUp();
			writeMemFile = null;
		}

	}

	@Override
	public int readData(byte[] buffer, int frameSize) {
		return readMemFile.readData(buffer, frameSize);
	}

	@Override
	protected void writeDataInternal(byte[] buf, int cbSize) {
		writeMemFile.writeData(buf, cbSize);
	}

}
