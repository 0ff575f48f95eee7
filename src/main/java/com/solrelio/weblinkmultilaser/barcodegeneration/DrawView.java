/*
 * Draws eight colored bars that encode a counter in base 3 (0 red, 1 green, 2 blue) across the
 * bottom third of the view, redrawing continuously through invalidate(). In run mode each frame
 * plays a tone, and the counter steps by 100 about every 33 ms and wraps to 0. In calibrate mode
 * it instead cycles all-red, all-green and all-blue every two seconds. Taps can advance the
 * counter through jump().
 */
package com.solrelio.weblinkmultilaser.barcodegeneration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View
{
    /**
     * Eight base-3 digits give 3^8 = 6561 codes, 0 to 6560.
     */
    private static final int NUM_BARS = 8;
    /**
     * 3280 is 11111111 in base 3 and 6560 is 22222222.
     */
    private static final int CALIBRATE_COLORS[] = { 0, 3280, 6560 }; // All red, all green, all blue
    private int m_number = 0;
    public boolean m_calibrate = false;
    private int m_width;
    private int m_height;
    private Paint m_paint;
    private long m_startTime = System.currentTimeMillis();
    public PlaySound m_Sound = new PlaySound();

    public DrawView(Context context)
    {
        super(context);
        init();
    }

    public DrawView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        m_paint = new Paint();
    }

    public void setDimensions(int width, int height)
    {
        m_width = width;
        m_height = height;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        m_paint.setColor(Color.WHITE);
        canvas.drawRect(0, m_height - (m_height / 3), m_width, m_height, m_paint);

        long time = System.currentTimeMillis();

        // If calibrating draw each color separately
        if (!m_calibrate)
        {
            // The tone frequency rises with the counter, from 300 Hz at 0 to 6800 Hz at 6500.
            m_Sound.genTone(m_number + 300, 33);
            m_Sound.playSound();
            
            MCSLogger.log(MCSLogger.eError, "count", "number: " + m_number);

            drawBars(canvas, generateBars(m_number));

            // At most one step per draw, and only once 33 ms have passed since the last step.
            if (time - m_startTime > 33)
            {
                m_number += 100;
                m_startTime = time;
            }

            // Values run 0, 100, ... 6500; the next step gives 6600, which resets to 0 before it
            // is ever drawn.
            if (m_number > 6561)
            {
                m_number = 0;
            }

            // Requests another draw at once, which keeps the animation going with no timer.
            invalidate();
        }
        else
        {
            // The counter here goes up by one each step, so taking it mod 3 cycles red, green,
            // blue.
            int num = m_number % 3;

            drawBars(canvas, generateBars(CALIBRATE_COLORS[num]));

            if (time - m_startTime > 2000)
            {
                ++m_number;
                m_startTime = time;
            }

            invalidate();
        }
    }

    public List<Bar> generateBars(int value)
    {
        List<Integer> nums;
        int digit = 0;
        // m_width / NUM_BARS is integer division, so a width of 100 gives bars 12 wide, not 12.5;
        // the margin trims 1/8 from each side of every bar.
        float barWidth = m_width / NUM_BARS;
        float margin = (float) (.125 * barWidth);
        float barHeight = m_height / 3;

        // Split value into a list
        nums = convertDecimalToBase3(value);

        // Add zeros
        while (nums.size() < NUM_BARS)
        {
            // Pads at the front so the most significant digit is leftmost: 5 gives [1,2] and
            // becomes [0,0,0,0,0,0,1,2]. Values of 6561 or more give nine digits, and only the
            // first eight are drawn.
            nums.add(0, 0);
        }

        // Build a bar for each digit
        List<Bar> bars = new ArrayList<Bar>();
        for (int i = 0; i < NUM_BARS; ++i)
        {
            digit = nums.get(i);
            int col = Color.BLACK;
            if (digit == 2)
                col = Color.BLUE;
            else if (digit == 1)
                col = Color.GREEN;
            else if (digit == 0)
                col = Color.RED;

            // Bar i spans from i*barWidth + margin to (i+1)*barWidth - margin across the bottom
            // third, leaving white gaps between bars.
            bars.add(new Bar(
                    m_height - barHeight,
                    (float) m_height,
                    margin + i * barWidth,
                    (i + 1) * barWidth - margin,
                    col));
        }
        
        return bars;
    }

    public void drawBars(Canvas canvas, List<Bar> bars)
    {
        for (Bar bar : bars)
        {
            m_paint.setColor(bar.fill);
            m_paint.setStrokeWidth(0);
            canvas.drawRect(bar.left, bar.top, bar.right, bar.bottom, m_paint);
        }
    }

    public List<Integer> convertDecimalToBase3(int dec)
    {
        // Divides repeatedly by 3 and inserts each remainder at the front. For 5 that gives
        // remainder 2, then 1, so the list is [1,2]. Zero or negative input gives an empty list.
        List<Integer> nums = new ArrayList<Integer>();
        while (dec > 0)
        {
            int rem = dec % 3;
            dec = (int) Math.floor(dec / 3);
            nums.add(0, rem);
        }
        return nums;
    }

    public void setCalibrateMode(boolean mode)
    {
        m_calibrate = mode;
    }

    public boolean getCalibrateMode()
    {
        return m_calibrate;
    }
    
    public void jump()
    {
        MCSLogger.log(MCSLogger.eError, "NUMBER", "current number " + m_number); 
        // Wraps to 0 once the value passes 6561, as onDraw does.
        m_number += 100;
        if (m_number > 6561)
        {
            m_number = 0;
        }
        MCSLogger.log(MCSLogger.eError, "NUMBER", "next number " + m_number); 
    }
}
