/*
 * Crops a bitmap to its centered square and paints that square as a circle, optionally inside a
 * ring of solid border color, as a Picasso transformation.
 */
package com.calvalio.CTPM.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {
    /**
     * Ring width in pixels; the image circle's radius is reduced by this amount, and a value of 0
     * draws no ring.
     */
    private int borderWidth;
    private int borderColor;

    public CircleTransformation() {
        this(0, 0);
    }

    public CircleTransformation(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    public Bitmap transform(Bitmap source) {
        // The crop square is centered on the source, so for a 300x200 source size is 200, x is 50
        // and y is 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(size, size, source.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(1);
        float r = (float) size / 2.0F;
        // The ring is a full circle painted first, and the smaller image circle drawn over it
        // leaves the edge showing: with size 200 and borderWidth 4, r is 100 and the image radius
        // is 96, so a 4-pixel ring remains.
        if (this.borderWidth > 0 && this.borderColor != 0) {
            paint.setColor(this.borderColor);
            canvas.drawCircle(r, r, r, paint);
        }

        // The CLAMP shader samples the cropped square at canvas coordinates, so the circle takes
        // its pixels from the image rather than from the paint color.
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setColor(-1);
        canvas.drawCircle(r, r, r - (float) this.borderWidth, paint);
        squaredBitmap.recycle();
        return output;
    }

    /**
     * The same key is returned whatever the border settings.
     */
    public String key() {
        return "circle";
    }
}
