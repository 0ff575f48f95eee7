/*
 * Keeps the latest samples in a fixed-size ring buffer with a running sum, so each put and each
 * average takes constant time; all three public methods synchronize on the instance.
 */
package com.solrelio.mcs.utils;

import java.util.Arrays;

public class RollingAverage
{
	private static final String TAG = "RollingAverage";
	
    protected final long[] m_arr;
    protected int m_pos;
    protected long m_sum;
    protected long m_count;
    
    public RollingAverage(int size)
    {
        if (size <= 0)
        	throw new IllegalArgumentException(TAG + ": bad size=" + size);

        m_arr = new long[size];
        Arrays.fill(m_arr, 0L);
        m_pos = 0;
        m_sum = 0;
        m_count = 0;
    }

    synchronized public void putValue(long value)
    {
        // Removes the value being overwritten from the sum, which is zero until the buffer wraps.
        m_sum -= m_arr[m_pos];
        m_arr[m_pos] = value;
        m_sum += value;
        // Wraps the write index, for example 0, 1, 2, 0 for size 3.
        m_pos = (m_pos + 1) % m_arr.length;
        m_count++;
    }

    synchronized public long getAverage()
    {
        // Divide by the number of values stored so far until the buffer has filled up
        if (m_count > 0)
            return m_sum / (m_arr.length > m_count ? m_count : m_arr.length);
        else
            return 0;
    }

    synchronized public void reset()
    {
        Arrays.fill(m_arr, 0L);
        m_pos = 0;
        m_sum = 0;
        m_count = 0;
    }

    
}
