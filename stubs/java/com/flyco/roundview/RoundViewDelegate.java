// Stand-in for FlycoRoundView's RoundViewDelegate (not served by any registry; the app's variant
// has these member names): paints the view's background as a GradientDrawable with the given
// corner radii and solid colour. The view keeps its XML background until a setter is called.
package com.flyco.roundview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class RoundViewDelegate {

    private final View view;
    private int solidColor = Color.TRANSPARENT;
    private int topLeft, topRight, bottomLeft, bottomRight;

    public RoundViewDelegate(View view) {
        this.view = view;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) solidColor = ((ColorDrawable) background).getColor();
    }

    public void setCornerRadiusTopLeft(int radius) {
        topLeft = radius;
        paint();
    }

    public void setCornerRadiusTopRight(int radius) {
        topRight = radius;
        paint();
    }

    public void setCornerRadiusBottomLeft(int radius) {
        bottomLeft = radius;
        paint();
    }

    public void setCornerRadiusBottomRight(int radius) {
        bottomRight = radius;
        paint();
    }

    public void setBackgroundColor(int color) {
        setSolidColor(color);
    }

    public int getSolidColor() {
        return solidColor;
    }

    public void setSolidColor(int color) {
        solidColor = color;
        paint();
    }

    private void paint() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(solidColor);
        drawable.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft});
        view.setBackground(drawable);
    }
}
