package com.log.me.once.roundimage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

/**
 * Builds a Picasso transformation that draws the loaded picture with rounded corners, or as an
 * oval filling the picture's bounds.
 */
public class RoundedTransformationBuilder {
    private float cornerRadius = 0;
    private boolean oval = false;

    /**
     * The radius is converted to pixels with the device's display density.
     */
    public RoundedTransformationBuilder cornerRadiusDp(float radius) {
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius,
                Resources.getSystem().getDisplayMetrics());
        return this;
    }

    public RoundedTransformationBuilder oval(boolean oval) {
        this.oval = oval;
        return this;
    }

    public Transformation build() {
        final float radius = cornerRadius;
        final boolean isOval = oval;
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
                Canvas canvas = new Canvas(output);
                if (isOval) {
                    canvas.drawOval(bounds, paint);
                } else {
                    canvas.drawRoundRect(bounds, radius, radius, paint);
                }
                // Picasso requires the source to be recycled when a new bitmap is returned.
                source.recycle();
                return output;
            }

            /**
             * Picasso caches transformed pictures under this key, so it names every setting.
             */
            @Override
            public String key() {
                return "rounded(radius=" + radius + ", oval=" + isOval + ")";
            }
        };
    }
}
