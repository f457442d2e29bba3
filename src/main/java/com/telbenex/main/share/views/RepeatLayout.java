/*
 * A linear layout whose background is one bitmap tile, named by its RepeatLayout style attribute,
 * repeated across the width and placed near the bottom edge. The bitmap is built on the first
 * draw, when the width and height are known, and is then installed as the background.
 */
package com.telbenex.main.share.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import unnamed.ResIds;
import unnamed.ScreenUtils;

public class RepeatLayout extends LinearLayout {

    private int backgroundResId;
    private boolean backgroundDrawn = false;

    public RepeatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);


        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResIds.styleable.RepeatLayout);
        // This reads index 0 of the styleable array; if the attribute is absent, the id stays 0.
        backgroundResId = typedArray.getResourceId(0, 0);

        // a ViewGroup skips onDraw by default, so enable drawing
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is built only once, so later size changes keep the first bitmap.
        if (!backgroundDrawn) {
            Bitmap background = createRepeatedBitmap(getContext(), backgroundResId, getWidth(),
                    getHeight());
            backgroundDrawn = true;
            BitmapDrawable bitmapDrawable = new BitmapDrawable(background);
            //noinspection deprecation
            setBackgroundDrawable(bitmapDrawable);
        }
    }

    public static Bitmap createRepeatedBitmap(Context context, int resource, int width, int height) {
        Log.e("RepeatLayout", " width " + width + " height " + height);
        Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resource);
        // This is ceiling division: a width of 1000 and a tile of 300 give (1000 + 299) / 300 = 4
        // tiles and a result 1200 px wide.
        int count = (width + temp.getWidth() - 1) / temp.getWidth();

        Bitmap result = Bitmap.createBitmap(temp.getWidth() * count, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        // This centers the tile in a 35 dp band at the bottom, using integer division: a band of
        // 70 and a tile of 31 give 19, so a height of 200 puts the tile top at 200 - 70 + 19 =
        // 149.
        float tempY = (ScreenUtils.Density.dpToPx(context, 35.0F) - temp.getHeight()) / 2;
        float tmpY = (float)height - ScreenUtils.Density.dpToPx(context, 35.0F) + tempY;
        for (int index = 0; index < count; ++index) {
            canvas.drawBitmap(temp, index * temp.getWidth(), tmpY, null);
        }

        return result;
    }
}
