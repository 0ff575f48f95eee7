/*
 * Checks that once a reader has consumed everything a writer put into a memory file, the next
 * frame is read from the start of the region rather than after the old data. Writer and reader are
 * created in opposite process modes and then made to share one region object.
 */
package com.solrelio.mcs.memoryfile.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solrelio.mcs.memoryfile.android.MemFileTransportLayer.EProcessMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MemoryFileWriterTest {

	@Test
	public void frameAfterEverythingWasReadIsReadFromTheStart() {
		MemoryFileWriter writer = new MemoryFileWriter(EProcessMode.CLIENT, "test", MemoryFileBase.EFileMode.WRITE, null);
		MemoryFileReader reader = new MemoryFileReader(EProcessMode.SERVICE, "test", MemoryFileBase.EFileMode.READ, null);
		// one region, as the two processes would share it
		reader.m_memoryFile = writer.m_memoryFile;
		byte[] buffer = new byte[16];

		writer.writeData("first".getBytes(), 5);
		assertEquals(5, reader.readData(buffer, buffer.length));
		writer.writeData("second".getBytes(), 6);

		// Reading 6 bytes equal to "second" shows the new frame came back whole, not mixed with
		// leftovers of "first".
		assertEquals(6, reader.readData(buffer, buffer.length));
		assertEquals("second", new String(buffer, 0, 6));
	}
}
