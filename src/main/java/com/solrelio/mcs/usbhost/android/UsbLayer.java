/*
 * Bridges a USB device to the data layer: connect claims interface 0 of a device still listed by
 * the UsbManager, takes its first bulk IN and OUT endpoints and starts a read thread. The read
 * thread fills a shared buffer by bulk transfers and calls notifyForData; readData drains that
 * buffer from the front. writeDataInternal sends in chunks and retries failed transfers while the
 * connection and read thread are live. All mutable fields are guarded by the UsbLayer instance
 * lock, and transfers run outside it on copied references. closeConnection stops the read thread,
 * releases and closes the connection, and posts a delayed connection-closed notification to the
 * main looper.
 */
package com.solrelio.mcs.usbhost.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.common.IMCSDataStats;
import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.datalayerext.IUSBControl;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * USB data layer implementation based on Android API.
 *
 * This layer will work with every USB device, not only AOA.
 * Call {@link #connect(UsbAddress)} to open the connection.
 * That method will scan the USB interface for BULK endpoints
 * and will use the first ones found. USB data read and write
 * are thread safe - you can call them from any thread.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbLayer extends MCSDataLayerBase implements IUSBControl
{
    private static final boolean DEBUG = false;
    private static final String TAG = "UsbLayer";

    /**
     * Sizes both the shared m_readBuffer and the read thread's scratch buffer, so one bulk read
     * always fits into an empty shared buffer.
     */
    @SuppressWarnings("all")
    private static final int READ_BUFFER_SIZE = 16384;
    /**
     * API level 28 (Android 9); below it, writes are split into MAX_AOA_CHUNK_SIZE pieces, and
     * from it on each transfer takes all remaining bytes.
     */
    private static final int ANDROID_P = 28;
    private static final int MAX_AOA_CHUNK_SIZE = 16384;
    /**
     * Milliseconds per bulk write; a transfer that times out returns a negative count, which the
     * write loop treats as retryable while the connection stays open.
     */
    private static final int WRITE_TIMEOUT = 500;
    private static final int READ_TIMEOUT_MS = 500;
    /**
     * Delay, in milliseconds, before notifyForConnectionClosed runs on the main looper.
     */
    private static final long DELAY_BEFORE_NOTIFICATION_MS = 500;

    /**
     * Counts consecutive failed writes for logging; a successful write or a close resets it to
     * zero.
     */
    private long m_errorCounter = 0;
    private UsbDeviceConnection m_connection = null;
    private UsbEndpoint m_readEndpoint = null;
    private UsbEndpoint m_writeEndpoint = null;
    private ReadThread m_readThread;
    /**
     * Shared between the read thread, which appends at m_bytesAvailable, and readData, which
     * removes from index 0; valid data always starts at index 0 and both fields are touched only
     * under the instance lock.
     */
    private byte [] m_readBuffer = new byte[READ_BUFFER_SIZE];
    private int m_bytesAvailable = 0;
    /**
     * Kept so closeConnectionInternal can release the claimed interface before closing.
     */
    private UsbInterface m_interface = null;

    /**
     * Opens the UsbLayer connection with the target device.
     *
     * @param address The USB address.
     * @return True if the operation was successful.
     */
    @SuppressLint("NewApi")
    public boolean connect(UsbAddress address)
    {
        // Refuses a second connect while a read thread is running; the lock is dropped before
        // opening the device so other callers are not blocked during the USB work.
        synchronized (this)
        {
            if (m_readThread != null && m_readThread.isRunning())
            {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Already connected!");
                return false;
            }
        }

        boolean success = false;

        UsbDevice device = address.getDevice();
        UsbManager manager = address.getManager();
        Map<String, UsbDevice> deviceList = manager.getDeviceList();

        // The device must still appear in getDeviceList; if it is gone, no state changes and false
        // is returned.
        if (deviceList.containsValue(device))
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, String.format(Locale.US, "connect: Opening AOA device %d [VendorID=%04X,ProductID=%04X]", device.getDeviceId(), device.getVendorId(), device.getProductId()));
            UsbInterface usb_interface = device.getInterface(0);
            UsbDeviceConnection connection = manager.openDevice(device);

            if (connection != null)
            {
                // The true flag forces the claim, detaching a kernel driver from the interface if
                // one holds it.
                if (connection.claimInterface(usb_interface, true))
                {
                    MCSLogger.log(MCSLogger.eDebug, TAG, "connect: AOA interface 0 claimed");

                    synchronized (this)
                    {
                        m_connection = connection;
                        // Each lookup takes the first endpoint of the wanted direction in the
                        // interface's endpoint order.
                        m_readEndpoint = getBulkReadEndpoint(usb_interface);
                        m_writeEndpoint = getBulkWriteEndpoint(usb_interface);
                        m_interface = usb_interface;

                        // Start read thread
                        m_readThread = new ReadThread();
                        // Started inside the lock, so the thread's first synchronized snapshot
                        // waits until this block has set all fields.
                        m_readThread.start();

                        success = true;
                    }
                }
                else
                {
                    MCSLogger.log(MCSLogger.eError, TAG, "connect: AOA interface 0 not claimed");
                    connection.close();
                    // Also clears any connection still left in the fields; its return value is
                    // ignored, so no connection-closed notification is posted here.
                    closeConnectionInternal();
                }
            }
            else
            {
                MCSLogger.log(MCSLogger.eError, TAG, "connect: AOA open device failed");
                closeConnectionInternal();
            }
        }
        else
        {
            MCSLogger.log(MCSLogger.eError, TAG, "connect: AOA device no longer exists");
        }

        return success;
    }

    @Override
    public boolean isReady()
    {
        synchronized (this)
        {
            // True from a successful connect until closeConnectionInternal clears the field.
            return m_connection != null;
        }
    }

    @Override
    public int readData(byte[] buffer, int maxLength)
    {
        final IMCSDataStats dataStats = getDataStats();
        int bytesRead = 0;

        try
        {
            synchronized (this)
            {
                // Copies at most maxLength bytes from the front; with no data or maxLength of zero
                // or less it returns 0 and leaves buffer untouched.
                if (m_readBuffer != null && m_bytesAvailable > 0 && maxLength > 0)
                {
                    bytesRead = Math.min(m_bytesAvailable, maxLength);
                    System.arraycopy(m_readBuffer, 0, buffer, 0, bytesRead);

                    // Example: 10 bytes available and maxLength 4 copy 4, shift the remaining 6 to
                    // index 0 and leave m_bytesAvailable at 6.
                    if (m_bytesAvailable > bytesRead)
                    {
                        // Move the unprocessed data at the beginning of the buffer
                        System.arraycopy(m_readBuffer, bytesRead, m_readBuffer, 0, m_bytesAvailable - bytesRead);
                    }

                    m_bytesAvailable -= bytesRead;
                }
            }

            if (dataStats != null && bytesRead > 0)
            {
                // Statistics are reported outside the lock, so a slow listener does not hold up
                // the read thread.
                dataStats.onDataReceived(bytesRead);
            }
        }
        catch (Exception e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "readData: Encountered an exception!", e);
            // Any failure, such as a destination buffer shorter than the copy, closes the whole
            // connection.
            closeConnection();
        }

        return bytesRead;
    }

    /**
     * Sends the data over USB.
     *
     * This is a synchronous function. It will retry imperatively
     * until it finished writing all data or until the connection
     * is closed.
     *
     * @param data The data to send.
     * @param length The length of the data buffer.
     */
    @Override
    protected void writeDataInternal(byte[] data, int length)
    {
        final IMCSDataStats dataStats = getDataStats();
        int offset = 0;

        try
        {
            // Ends when all bytes are sent, or silently with data unsent once isReady turns false.
            while (offset < length && isReady())
            {
                int chunkSize = Build.VERSION.SDK_INT < ANDROID_P ? MAX_AOA_CHUNK_SIZE : length;
                int remainingBytes = length - offset;
                // Example below API 28 with length 40000: transfers of 16384, 16384 and 7232
                // bytes, provided each is written in full.
                chunkSize = Math.min(chunkSize, remainingBytes);

                UsbDeviceConnection connection;
                UsbEndpoint writeEndpoint;
                ReadThread readThread;

                synchronized (this)
                {
                    // References are copied so the blocking transfer runs without the lock,
                    // letting readData and the read thread proceed.
                    connection = m_connection;
                    writeEndpoint = m_writeEndpoint;
                    readThread = m_readThread;
                }

                // getFileDescriptor returns -1 once the connection is closed; the thrown exception
                // goes to the catch below, which closes the layer.
                if (connection == null ||
                    connection.getFileDescriptor() == -1 ||
                    readThread == null ||
                    !readThread.isRunning())
                {
                    MCSLogger.log(MCSLogger.ELogType.eInfo, TAG, "writeDataInternal: Connection is closed, terminating ....");
                    throw new IOException("Connection is closed.");
                }

                int written;
                // The overload taking an offset exists from API 18; older versions copy the chunk
                // into a temporary array first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    written = connection.bulkTransfer(writeEndpoint, data, offset, chunkSize, WRITE_TIMEOUT);
                }
                else
                {
                    byte[] buffer = new byte[chunkSize];
                    System.arraycopy(data, offset, buffer, 0, chunkSize);
                    written = connection.bulkTransfer(writeEndpoint, buffer, chunkSize, WRITE_TIMEOUT);
                }

                // A result of zero neither advances nor sleeps, so the loop retries at once.
                if (written > 0)
                {
                    synchronized (this)
                    {
                        m_errorCounter = 0;
                    }

                    // A short write only advances by the count sent; the next chunk is recomputed
                    // from the remaining bytes.
                    offset += written;

                    // Callback for statistics
                    if (dataStats != null)
                    {
                        dataStats.onDataSent(written);
                    }
                }
                else if (written < 0)
                {
                    ReadThread readThreadCopy;

                    synchronized (this)
                    {
                        readThreadCopy = m_readThread;
                    }

                    // Logs the number of consecutive failures so far, then increments it.
                    MCSLogger.log(MCSLogger.eWarning, TAG, "writeDataInternal(" + length + ") error! count=" + m_errorCounter++);
                    MCSLogger.log(MCSLogger.eError, TAG, String.format(
                            Locale.US, "writeDataInternal: fd=%d readThreadAlive=%s",
                            connection.getFileDescriptor(),
                            (readThreadCopy == null || !readThreadCopy.isAlive()) ? "false" : "true"));

                    // Check if the connection is closed
                    if (connection.getFileDescriptor() != -1 &&
                        readThreadCopy != null &&
                        readThreadCopy.isRunning())
                    {
                        // The connection is still open, so wait briefly and retry the write
                        Thread.sleep(50);
                    }
                    else
                    {
                        MCSLogger.log(MCSLogger.ELogType.eInfo, TAG, "writeDataInternal: Connection is closed, terminating ....");
                        throw new IOException("File descriptor is closed.");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Also catches InterruptedException from the retry sleep.
            MCSLogger.log(MCSLogger.eError, TAG, "writeDataInternal caught exception, closing connection ...", e);
            closeConnection();
        }
    }

    /**
     * Closes the USB connection.
     *
     * If the connection was open, this method notifies for connection
     * closed through a handler on the main looper, after a short delay.
     */
    @Override
    public void closeConnection()
    {
        MCSLogger.log(MCSLogger.eDebug, TAG, "closeConnection: closing UsbLayer");
        synchronized (this)
        {
            // interrupt sets the thread's stop flag; the thread leaves its loop after its current
            // bulk transfer returns, within about READ_TIMEOUT_MS. Clearing the field lets a later
            // connect start a new thread.
            if (m_readThread != null && m_readThread.isAlive())
            {
                MCSLogger.log(MCSLogger.eDebug, TAG, "closeConnection: UsbLayerReadThread is still alive!");
                m_readThread.interrupt();
                m_readThread = null;
            }
        }

        MCSLogger.log(MCSLogger.eDebug, TAG, "closeConnection: UsbLayerReadThread already dead!");

        // Only a call that actually closed a connection posts the notification, so closes
        // triggered together by the read thread, readData and writeDataInternal produce one
        // notification per connection.
        if (closeConnectionInternal())
            notifyForConnectionClosedInternal();
    }

    /**
     * Takes the connection out of the fields under the lock before closing, so concurrent callers
     * see null and just one of them closes it. Release and close are guarded separately, so a
     * failed release still closes; returns true only when it closed a connection.
     */
    private boolean closeConnectionInternal()
    {
        MCSLogger.log(MCSLogger.eWarning, TAG, "closeConnectionInternal: ENTER!");

        UsbDeviceConnection connectionToClose;
        UsbInterface usb_interface;
        synchronized (this)
        {
            connectionToClose = m_connection;
            usb_interface = m_interface;
            m_connection = null;
            m_interface = null;
        }

        if (connectionToClose != null)
        {
            try
            {
                connectionToClose.releaseInterface(usb_interface);
            }
            catch (Exception e)
            {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to release interface!" , e);
            }
            
            try
            {
                connectionToClose.close();
            }
            catch (Exception e)
            {
                MCSLogger.log(MCSLogger.eError, TAG, "Failed to close the connection!" , e);
            }

            synchronized (this)
            {
                // Reset after the close so a later connect starts with an empty buffer and a zero
                // error count.
                m_readEndpoint = null;
                m_writeEndpoint = null;
                m_bytesAvailable = 0;
                m_errorCounter = 0;
            }

            MCSLogger.log(MCSLogger.eWarning, TAG, "closeConnectionInternal: Closed!");
            return true;
        }
        else
        {
            MCSLogger.log(MCSLogger.eWarning, TAG, "closeConnectionInternal: Already closed!");
        }

        return false;
    }

    /**
     * Sends with index 0 and counts it a success only when exactly dataLength bytes were
     * transferred.
     */
    @Override
    public boolean sendControlTransfer(int requestType, int request, int value, byte[] data, int dataLength, int timeOut)
    {
        boolean success = false;

        if (isReady())
        {
            UsbDeviceConnection connection;

            synchronized (this)
            {
                connection = m_connection;
            }

            if (connection != null)
            {
                int written = connection.controlTransfer(requestType, request, value, 0, data, dataLength, timeOut);
                success = (written == dataLength);
            }
        }

        return success;
    }

    @Override
    public boolean sendControlTransfer(int requestType, int request, int value, int index, int timeOut)
    {
        boolean success = false;

        if (isReady())
        {
            UsbDeviceConnection connection;

            synchronized (this)
            {
                connection = m_connection;
            }

            if (connection != null)
            {
                // A transfer with no data stage; a negative result is how the Android call reports
                // failure.
                int errCode = connection.controlTransfer(requestType, request, value, index, null, 0, timeOut);
                success =  errCode >= 0;
            }
        }

        return success;
    }

    /**
     * Returns the first bulk IN endpoint in interface order, or null if there is none.
     */
    private UsbEndpoint getBulkReadEndpoint(UsbInterface usb_interface)
    {
        final int count = usb_interface.getEndpointCount();

        for(int i = 0 ; i < count ; i++)
        {
            UsbEndpoint endpoint = usb_interface.getEndpoint(i);

            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                endpoint.getDirection() == UsbConstants.USB_DIR_IN)
            {
                return endpoint;
            }
        }

        return null;
    }

    /**
     * Returns the first bulk OUT endpoint in interface order, or null if there is none.
     */
    private UsbEndpoint getBulkWriteEndpoint(UsbInterface usb_interface)
    {
        final int count = usb_interface.getEndpointCount();

        for(int i = 0 ; i < count ; i++)
        {
            UsbEndpoint endpoint = usb_interface.getEndpoint(i);

            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            {
                return endpoint;
            }
        }

        return null;
    }

    private void notifyForConnectionClosedInternal()
    {
        // A Handler on the main looper makes notifyForConnectionClosed run on the main thread,
        // whichever thread closed the connection.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                notifyForConnectionClosed();
            }
        }, DELAY_BEFORE_NOTIFICATION_MS);
    }

    /**
     * The volatile m_stopped lets other threads read isRunning without the lock; m_buffer is
     * scratch space so the bulk read runs outside the lock.
     */
    private class ReadThread extends Thread
    {
        private volatile boolean m_stopped = false;
        private byte [] m_buffer = new byte[READ_BUFFER_SIZE];

        ReadThread()
        {
            setName("UsbLayerReadThread");
        }

        @Override
        public void interrupt()
        {
            // The flag is set first so the loop exits even if the blocking transfer ignores the
            // interruption.
            m_stopped = true;
            super.interrupt();
        }

        public boolean isRunning()
        {
            return !m_stopped;
        }

        @SuppressLint("NewApi")
        @Override
        public void run()
        {
            try
            {
                int size, bytesAvailable;
                MCSLogger.log("UsbLayer", "UsbLayerReadThread START");

                while (!isInterrupted() && !m_stopped)
                {
                    UsbDeviceConnection connection;
                    UsbEndpoint endpoint;
                    // Snapshots the buffer state and connection together so the transfer can run
                    // without holding the lock.
                    synchronized (UsbLayer.this)
                    {
                        size = m_readBuffer.length - m_bytesAvailable;
                        bytesAvailable = m_bytesAvailable;
                        connection = m_connection;
                        endpoint = m_readEndpoint;
                    }

                    // Reads only after readData has drained the buffer, so size is the whole
                    // buffer length and every read lands at index 0.
                    if (bytesAvailable == 0)
                    {
                        // A negative count, as on timeout, is skipped and the loop reads again;
                        // after a close the connection is null, the call throws, and the catch
                        // below runs closeConnection, which finds nothing left to close.
                        int count = connection.bulkTransfer(endpoint, m_buffer, Math.min(size, READ_BUFFER_SIZE), READ_TIMEOUT_MS);

                        synchronized (UsbLayer.this)
                        {
                            if (count > 0)
                            {
                                System.arraycopy(m_buffer, 0, m_readBuffer, m_bytesAvailable, count);
                                m_bytesAvailable += count;
                            }

                            // Rereads the count under the lock, since readData may have drained it
                            // since the snapshot.
                            bytesAvailable = m_bytesAvailable;
                        }

                        if (bytesAvailable > 0)
                            notifyForData();
                    }
                    else
                    {
                        // Data not yet consumed: waits 10 ms and notifies again, so the consumer
                        // is reminded until it drains the buffer.
                        MCSLogger.log("UsbLayer", "ReadThread: trying to notify for bytesAvailable=" + bytesAvailable);
                        Thread.sleep(10);
                        notifyForData();
                    }
                }
            }
            catch (Exception e)
            {
                MCSLogger.log(MCSLogger.eError, TAG, "UsbLayerReadThread encountered exception " + e.getMessage());
                closeConnection();
            }
            finally
            {
                // Marks the thread stopped however it ends, so isRunning turns false and pending
                // writes stop.
                m_stopped = true;
                MCSLogger.log(MCSLogger.eWarning, TAG, "UsbLayerReadThread finished");
            }
        }
    }
}
