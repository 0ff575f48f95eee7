/*
 * Builds a vertical layout holding a Calibrate/Run button above a DrawView, sized to the source
 * dimensions passed in and rendered without a window. The button text mirrors the DrawView's
 * calibrate flag, and the owner reads the button bounds for hit-testing taps.
 */
package com.solrelio.weblinkmultilaser.barcodegeneration;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class BarcodeOverlayView extends LinearLayout
{
    private Button m_button;
    private DrawView m_drawView;
    private int m_width;
    private int m_height;
    
    private float m_scaleX;
    private float m_scaleY;

    public BarcodeOverlayView(Context context, float scaleX, float scaleY)
    {
        super(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        
        // The two scale arguments are the source width and height in pixels, so they also become
        // the exact layout size.
        m_width = (int)scaleX;
        m_height = (int)scaleY;

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // The X ratio divides by display height and the Y ratio by display width; both shrink or
        // grow the button only, not the layout.
        m_scaleX = scaleX / (float)height;
        m_scaleY = scaleY / (float)width;
        
        m_button = new Button(context);
        m_button.setText("Calibrate");
        m_button.setScaleX(m_scaleX);
        m_button.setScaleY(m_scaleY);
        this.addView(m_button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        m_drawView = new DrawView(context);
        this.addView(m_drawView);

        // Measures and lays out by hand at exactly the source size, so child positions are valid
        // before draw() is called on an outside canvas.
        this.measure(
                MeasureSpec.makeMeasureSpec(m_width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(m_height, MeasureSpec.EXACTLY));
        
        this.layout(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
    }

    public void setCalibrateMode(boolean mode)
    {
        if (mode)
            m_button.setText("Run");
        else
            m_button.setText("Calibrate");

        m_drawView.setCalibrateMode(mode);
    }

    public boolean getCalibrateMode()
    {
        return m_drawView.getCalibrateMode();
    }

    public Button getButton()
    {
        return m_button;
    }
    
    public DrawView getDrawView()
    {
        return m_drawView;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if(m_scaleY < 0.5f)
        {
            // For example, with a Y ratio of 0.4 and a button bottom of 100, the button moves up
            // by 40 pixels.
            m_button.setTranslationY( -(m_button.getBottom() * m_scaleY) );
        }
        // Gives the DrawView the full width and only the height below its own top edge.
        m_drawView.setDimensions(m_width, (int)(m_height-m_drawView.getY()));
    }

}
