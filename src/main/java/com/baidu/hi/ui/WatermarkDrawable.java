package com.baidu.hi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.baidu.hi.R;

public class WatermarkDrawable extends Drawable {
    private final Context context;
    private final String watermarkText;
    private final int textColor;
    private final int textSize;
    private final int backgroundColor;
    private final Paint paint = new Paint();
    private final int rotate;

    private Bitmap bitmap = null;

    public WatermarkDrawable(Context context, String text) {
        this.context = context;
        this.watermarkText = text;
        this.textColor = ContextCompat.getColor(context, R.color.water_mark_color);
        this.textSize = 42;
        this.backgroundColor = ContextCompat.getColor(context, R.color.background_6_0);
        this.rotate = -20;
    }

    public WatermarkDrawable(Context context, String text, Bitmap bitmap) {
        this.context = context;
        this.watermarkText = text;
        this.textColor = ContextCompat.getColor(context, R.color.water_mark_color);
        this.textSize = 42;
        this.backgroundColor = ContextCompat.getColor(context, R.color.background_6_0);
        this.rotate = -20;
        this.bitmap = bitmap;
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.save();
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            canvas.drawBitmap(bitmap, matrix, paint);
        } else {
            int deltaDegress = 200;
            int maxHeight = deltaDegress;
            int maxWidth = deltaDegress;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    Point point = new Point();
                    windowManager.getDefaultDisplay().getSize(point);
                    maxWidth += point.x;
                    maxHeight += point.y;
                }
            } else {
                maxWidth += getBounds().right;
                maxHeight += getBounds().bottom;
                canvas.rotate(rotate);
            }

            canvas.drawColor(backgroundColor);
            paint.setColor(textColor);
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(watermarkText);

            int i = 0;
            float x;
            float y;
            float deltaX = textWidth * 2 + 20; //两个水印组间隔
            float deltaY = 100; // 一行水印的间隔
            for (y = 100; y <= maxHeight; y += deltaY) {
                for (x = -maxWidth + (i % 2) * textWidth; x < maxWidth; x += deltaX) {
                    canvas.drawText(watermarkText, x, y, paint);
                }
                i++;
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
