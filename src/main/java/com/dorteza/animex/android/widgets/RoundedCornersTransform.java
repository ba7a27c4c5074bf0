/*
 * Picasso passes each loaded bitmap to transform and caches the result under key(). transform
 * paints the source through a clamped BitmapShader into a new ARGB_8888 bitmap of the same size.
 * Only a rounded rectangle, inset by margin on every side, is filled, so the border and the cut
 * corners stay transparent.
 */
package com.dorteza.animex.android.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds a poster's corners, inset by a margin.
 */
public class RoundedCornersTransform implements Transformation {

    public enum CornerMode {
        ALL
    }

    private final int radius;
    private final int margin;
    private final CornerMode mode;

    public RoundedCornersTransform(int radius, int margin, CornerMode mode) {
        this.radius = radius;
        this.margin = margin;
        this.mode = mode;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // With margin 4 on a 200×300 source, the rectangle runs from (4,4) to (196,296), and
        // radius serves as both corner radii.
        new Canvas(output).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);
        // Picasso requires a transformation that returns a new bitmap to recycle the source, and
        // the source is not read again once it has been drawn.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso caches transformed bitmaps by this key, so the key carries every constructor
        // value.
        return "rounded(radius=" + radius + ", margin=" + margin + ", mode=" + mode + ")";
    }
}
