/*
 * Splits a DataBuffer into chunks of at most 65536 bytes and hands the result to a caller-supplied
 * AIDLTransferHandler. A buffer at or under the limit goes to onSingleTransfer as the array,
 * position and size of its copy(). A larger one is read into equal-sized chunk arrays that go to
 * onMultiTransfer.
 */
package com.solrelio.weblink.utils;

import com.solrelio.weblink.core.DataBuffer;

import java.lang.reflect.Array;

public class AIDLUtils
{
    public static final int MAX_AIDL_BUFFER_SIZE = 65536;
    
    public static interface AIDLTransferHandler
    {
        public void onSingleTransfer(
            byte[] data,
            int pos,
            int size);
        
        public void onMultiTransfer(
            byte[][] dataBuffers,
            int[] bufferSizes,
            int numBuffers,
            int totalSize);
    }
    
    /**
     * A null handler throws. A null buffer returns false without calling the handler. Otherwise
     * exactly one handler callback runs and the method returns true.
     */
    public static boolean splitDataBufferForAIDL(
        AIDLTransferHandler handler,
        DataBuffer dataBuffer)
    {
        if(handler == null)
        {
            throw new IllegalArgumentException("handler cannot be null.");
        }
        
        if(dataBuffer == null)
        {
            return false;
        }
        
        if(dataBuffer.getSize() > MAX_AIDL_BUFFER_SIZE)
        {
            int totalSize = dataBuffer.getSize();
            // This is ceiling division. For example, 150000 bytes gives (150000 + 65535) / 65536 =
            // 3 chunks, and the last chunk holds 18928 bytes.
            int numBuffers = (totalSize + (MAX_AIDL_BUFFER_SIZE - 1)) / MAX_AIDL_BUFFER_SIZE ;
            // This builds a rectangular numBuffers × 65536 array, so every chunk, including the
            // last, has full length; sizes[] says how much of each is filled.
            byte[][] dataBuffers = (byte[][]) Array.newInstance(byte.class, numBuffers, MAX_AIDL_BUFFER_SIZE);
            int[] sizes = new int[numBuffers];
            
            for (int i = 0; i < numBuffers; ++i)
            {
                // getBytes returns the byte count for chunk i. A count of zero or less is stored
                // and ends the loop, leaving later sizes at their default 0, while numBuffers is
                // still passed unchanged.
                sizes[i] = dataBuffer.getBytes(dataBuffers[i], 0, dataBuffers[i].length );
                if( sizes[i] <= 0)
                {
                    break;
                }
            }
            
            handler.onMultiTransfer(dataBuffers, sizes, numBuffers, totalSize);
        }
        else
        {
            DataBuffer bufCopy = dataBuffer.copy();
            handler.onSingleTransfer(bufCopy.getData(), bufCopy.getPos(), bufCopy.getSize());
        }
        
        return true;
    }
}
