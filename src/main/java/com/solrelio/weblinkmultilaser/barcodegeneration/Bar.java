/*
 * Holds one bar's edges in canvas pixels and its fill color, as built by DrawView.generateBars and
 * painted by drawBars.
 */
package com.solrelio.weblinkmultilaser.barcodegeneration;

public class Bar
{
    public float top;
    public float bottom;
    public float left;
    public float right;
    public int fill;

    public Bar(float t, float b, float l, float r, int f)
    {
        top = t;
        bottom = b;
        left = l;
        right = r;
        fill = f;
    }
}
