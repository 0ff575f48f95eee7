/*
 * Carries a byte stream over an Android Open Accessory connection. open() gets the accessory's
 * file descriptor from UsbManager, wraps it in input and output streams, and starts a reader
 * thread that fills a shared buffer and signals listeners through notifyForData. readData drains
 * that buffer, and a one-permit semaphore guards it between the two threads. Writes go straight to
 * the output stream in chunks. Closing either interrupts a live reader and closes the descriptor,
 * so the thread's exit path runs cleanupConnection, or cleans up directly; a second semaphore lets
 * closeConnection wait for that exit.
 */
package com.solrelio.mcs.accessory.android;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.solrelio.mcs.common.IMCSDataStats;
import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AndroidAccessoryLayer extends MCSDataLayerBase
{
	private static final String TAG = "AndroidAccessoryLayer";
	private static final boolean DEBUG = false;
	// just for testing purposes
	private boolean mDumpDataToFile = false;
	public boolean getDumpInfo() {
		return mDumpInfo;
	}

	public void setDumpInfo(boolean dumpInfo) {
		this.mDumpInfo = dumpInfo;
	}

	/**
	 * When true, writeDataInternal logs the size of each chunk it writes.
	 */
	private boolean mDumpInfo;
	private FileOutputStream m_outputDumpFile;
	
	private UsbManager mUSBManager;
	private ParcelFileDescriptor mFileDescriptor;
	private UsbAccessory mAccessory;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;
	private Thread readerThread;

	/**
	 * Received but unconsumed bytes occupy mBuffer[0..mBytesAvail); readData keeps them packed at
	 * the front.
	 */
	private final byte[] mBuffer;
	private int mBytesAvail;

	/**
	 * Checked by writeDataInternal's chunk loop, not by the reader thread, which tests its own
	 * field of the same name.
	 */
	private boolean m_stopRequested = false;

	/**
	 * Held by the reader thread from its start until after its cleanup, so a successful tryAcquire
	 * in closeConnection means the thread has finished.
	 */
	private Semaphore m_isThreadFinished = new Semaphore(1);
    /**
     * Guards mBuffer and mBytesAvail; the reader holds it across its blocking read, so readData
     * waits until that read returns.
     */
    private Semaphore m_isBufferUsed = new Semaphore(1);

    /**
     * The 16384-byte receive buffer is allocated once and reused for every connection.
     */
    public AndroidAccessoryLayer(UsbManager _usbManager)
	{
		super();
		readerThread = null;
		mUSBManager = _usbManager;
		mBuffer = new byte[16384];

        if (mDumpDataToFile)
        {
            // just for testing purposes
            File dumpFile = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "Android_AOALayer_dump.bin");
            try
            {
                m_outputDumpFile = new FileOutputStream(dumpFile);
                MCSLogger.log(TAG, "Dump file - " + dumpFile.getAbsolutePath());
            }
            catch (FileNotFoundException e)
            {
                MCSLogger.log(TAG, "Failed to create debug file - " + dumpFile.getAbsolutePath(), e);
            }
        }
	}
	
	public UsbAccessory getAccessory()
	{
		return mAccessory;
	}

	/**
	 * Returns true only when a descriptor was obtained and the reader thread was started.
	 */
	synchronized public boolean open(UsbAccessory _accessory)
	{
		boolean opened = false;
		
		try
		{
			mFileDescriptor = mUSBManager.openAccessory(_accessory);
		}
		catch (IllegalArgumentException e)
		{
			MCSLogger.log(TAG, "open:", e);
			mFileDescriptor = null;
		}
		catch (SecurityException e)
		{
			MCSLogger.log(TAG, "open:", e);
		}

		if(mFileDescriptor != null)
		{
			MCSLogger.log(TAG, "Retrieving accessory's file descriptor");
			FileDescriptor fd = mFileDescriptor.getFileDescriptor();
			mAccessory = _accessory;
			mInputStream = new FileInputStream(fd);
			mOutputStream = new FileOutputStream(fd);
			// Each new connection starts with an empty buffer.
			mBytesAvail = 0;

			readerThread = new Thread(new Runnable()
			{
				// This field shadows the outer m_stopRequested, so closeConnectionAsync setting
				// the outer flag does not end this loop; it ends on interruption or on an
				// exception thrown by the read.
				private boolean m_stopRequested = false;

				@Override
				public void run()
				{
					try
					{
						MCSLogger.log(TAG, "ADK read thread started");
				
						m_isThreadFinished.acquire();
						while( !m_stopRequested && !Thread.interrupted())
						{
						    m_isBufferUsed.acquire();
                    	    
							int index = mBytesAvail;
							int avail = mBuffer.length - index;
							int rec = 0;
							
							// New data is read only once readData has drained the buffer
							// completely, so each read can fill all 16384 bytes.
							if( index == 0)
							{
								EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
								rec = mInputStream.read(mBuffer, index, avail);
								EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
								if (rec > 0)
								{
									if (index != mBytesAvail)
									{
										System.arraycopy(mBuffer, index,
											mBuffer, mBytesAvail, rec);
									}
									// For example, a 600-byte read into an empty buffer leaves
									// mBytesAvail at 600.
									mBytesAvail += rec;

                                    // Released before notifying so a readData call made in
                                    // response can take the permit.
                                    m_isBufferUsed.release();
                                    notifyForData();
								}
                                else
                                {
                                    // nothing read, just try again
                                    MCSLogger.log(TAG, "ReadThread: nothing read with bytes=" + index);
                                    m_isBufferUsed.release();
                                    Thread.sleep(10);
                                    notifyForData();
                                }
                            }
							else
							{
                                // The consumer has not emptied the buffer yet, so the thread
                                // renotifies every 10 ms until it does.
                                MCSLogger.log(TAG, "ReadThread: trying to notify for bytes=" + index);
                                m_isBufferUsed.release();
                                Thread.sleep(10);
                                notifyForData();
                            }
						}
					}
					catch (IOException e)
					{
						// The read event may have started without ending, so it is ended here.
						MCSLogger.log(TAG, "IOException in main ADK thread", e);
						EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
						m_stopRequested = true;
					}
                    catch (InterruptedException e)
                    {
                    	EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
                    	m_stopRequested = true;
                    }
					catch (Throwable e)
					{
						MCSLogger.log(TAG, "Exception in main ADK thread", e);
						EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_AOA_STREAM_READ);
						m_stopRequested = true;
					}

                    // An exception thrown during the read leaves the permit held by this thread;
                    // returning it keeps readData from blocking forever.
                    if (m_isBufferUsed.availablePermits() == 0)
                    {
                        m_isBufferUsed.release();
                    }
                    try
					{
						MCSLogger.log(TAG, "ADK read thread finished");
						// When the thread is running, its exit path is where the streams get
						// closed. closeConnectionAsync only interrupts it and closes the descriptor.
						cleanupConnection();
					}
					catch (Throwable e)
					{
						MCSLogger.log(TAG, "Exception during connection closing after main ADK thread exited");
						MCSLogger.log(TAG, e.toString());
					}

					// Released last so a waiting closeConnection resumes only after cleanup has
					// run.
					m_isThreadFinished.release();
				}
			}, "ADK reading thread");

			readerThread.start();
			opened = true;
			EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_ACCESSORY_OPENED);
			MCSLogger.log(TAG, "Accessory opened successfully");
		}
		else
		{
			MCSLogger.log(TAG, "mFileDescriptor null, cannot open accessory!");
		}

		return opened;
	}

	/**
	 * Copies at most _maxLen bytes from the front of the buffer and shifts the rest down. With
	 * 1000 bytes buffered and _maxLen 300, 300 bytes are returned and the other 700 move to index
	 * 0, leaving mBytesAvail at 700. Returns 0 when interrupted while waiting, when the buffer is
	 * empty or when _maxLen is not positive; dataStats still receives the count, including 0.
	 */
	@Override
	public int readData(byte[] _data, int _maxLen)
	{
		int bytesRead = 0;

		IMCSDataStats dataStats = getDataStats();
        boolean acquired = false;
        try
        {
            m_isBufferUsed.acquire();
            acquired = true;
        }
        catch (InterruptedException e)
        {
            MCSLogger.log(TAG, "Thread was interrupted ", e);
        }

        if (acquired && mBuffer != null && mBytesAvail > 0 && _maxLen > 0)
		{
			bytesRead = Math.min(mBytesAvail, _maxLen);
			
			System.arraycopy(mBuffer, 0, _data, 0, bytesRead);
			
			if( mBytesAvail > bytesRead)
			{
				System.arraycopy(mBuffer, bytesRead, mBuffer, 0, mBytesAvail - bytesRead);
			}
			mBytesAvail -= bytesRead;
		}
        if (acquired)
            m_isBufferUsed.release();

        if( dataStats != null)
		{
			dataStats.onDataReceived(bytesRead);
		}
		return bytesRead;
	}

    /**
     * Blocks up to 2 seconds for the reader thread to exit, then returns whether or not it did.
     */
    @Override
    public void closeConnection()
    {
        MCSLogger.log(TAG, "closeConnection(): ");

        closeConnectionAsync();

        // wait up to 2 seconds for the reader thread to finish
        if (readerThread != null && readerThread.isAlive())
        {
            try
            {
                if (m_isThreadFinished.tryAcquire(2000, TimeUnit.MILLISECONDS))
                {
                    // The permit is handed straight back so a later wait succeeds too.
                    m_isThreadFinished.release();
                    MCSLogger.log(TAG, "closeConnection(): Semaphore timeout acquired");
                }
                else
                {
                    MCSLogger.log(TAG, "closeConnection(): Semaphore timeout expired");
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        MCSLogger.log(TAG, "closeConnection(): END");
    }

	/**
	 * Does not wait: with a live reader thread, cleanup is left to that thread's exit path,
	 * otherwise it runs here on the calling thread. Setting m_stopRequested stops any
	 * writeDataInternal chunk loop before its next chunk.
	 */
	public void closeConnectionAsync()
	{
        MCSLogger.log(TAG, "closeConnectionAsync()");

        m_stopRequested = true;
		if( readerThread != null && readerThread.isAlive())
		{
			if( !readerThread.isInterrupted())
			{
                MCSLogger.log(TAG, "closeConnectionAsync() interrupting");
                readerThread.interrupt();
      		}
			// An interrupt does not end a blocked read; closing the descriptor does.
			ParcelFileDescriptor fileDescriptor = mFileDescriptor;
			if (fileDescriptor != null)
			{
				try
				{
					fileDescriptor.close();
				}
				catch (IOException e)
				{
					// do nothing
				}
			}
		}
    	else
    	{
    		cleanupConnection();
    	}
     }

	/**
	 * Streams and descriptor are closed only while a descriptor is still recorded, but listener
	 * notification and clearing run on every call.
	 */
	public synchronized void cleanupConnection()
	{
		MCSLogger.log(MCSLogger.ELogType.eDebug, "AndroidAccessoryLayer", "cleanupConnection()");
        ParcelFileDescriptor prevFileDescriptor = mFileDescriptor;

        if (m_outputDumpFile != null)
        {
            try
            {
                m_outputDumpFile.close();
            }
            catch (IOException e)
            {
                // do nothing
            }
        }
		try
		{
			if (prevFileDescriptor != null)
			{
                EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_ACCESSORY_OPENED);
                mFileDescriptor = null;
				mInputStream.close();
	            mOutputStream.close();
	            prevFileDescriptor.close();
				MCSLogger.log(TAG, "Accessory closed");
			}
		}
		catch (IOException e)
		{
			// do nothing
        }
        finally
		{
			// The finally block nulls the fields even when one of the closes throws.
			mInputStream = null;
			mOutputStream = null;
			mFileDescriptor = null;
			mAccessory = null;
		}
    	notifyForConnectionClosed();
    	clearNotifiables();
        MCSLogger.log(TAG, "cleanupConnection() FINISHED");
    }

	/**
	 * Sends _data in chunks of at most 4096 bytes while locking the output stream, so concurrent
	 * callers cannot interleave chunks. Nothing is written and no stats are reported when no
	 * stream is open.
	 */
	@Override
	protected void writeDataInternal(byte[] _data, int _size)
	{
		 try
		 {
		 	if (mOutputStream != null)
			{
		    	synchronized(mOutputStream)
	    		{

                    IMCSDataStats dataStats = getDataStats();
                    int offset = 0;
					int remaining = _size;
					while (remaining > 0 && !m_stopRequested)
					{
						// For _size 4096 the single chunk would be 4096, a multiple of 512, so
						// 3839 bytes go first and the remaining 257 follow; for 8192 the chunks
						// are 4096, then 3839, then 257.
						int bytesToSend = Math.min(4096, remaining);
                        // keep the last chunk from being a multiple of 512 bytes
                        if (bytesToSend == remaining && bytesToSend % 512 == 0)
                            bytesToSend -= 257;

						EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_AOA_STREAM_WRITE);
						mOutputStream.write(_data, offset, bytesToSend);
						EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_AOA_STREAM_WRITE);
                        if (mDumpInfo)
                        {
                            MCSLogger.log(TAG, "Writing " + bytesToSend + " bytes.");
                        }
                        if (m_outputDumpFile != null)
                        {
                            m_outputDumpFile.write(_data, offset, bytesToSend);
                            m_outputDumpFile.flush();
                        }
						
						remaining -= bytesToSend;
						offset += bytesToSend;
					}

					if( dataStats != null)
					{
						// offset equals the bytes actually written, which falls short of _size
						// when the loop stopped on m_stopRequested.
						dataStats.onDataSent(offset);
					}
				}
			}
		}
		catch (Exception e)
		{
			MCSLogger.log(TAG,"FAILED");
			MCSLogger.log(TAG, e.toString());
			EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_AOA_STREAM_WRITE);

			// Any write failure tears the connection down without waiting for the reader thread.
			closeConnectionAsync();
		}
	}
}
