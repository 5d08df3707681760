/*
 * A RoundCornerImageView that draws a lowercased file name over its image in translucent white.
 * The name is kept only for a listed set of file types; every other case stores an empty string.
 * setFileName detects the type from the name, while setFileInfo takes it from the caller. Both can
 * switch to the large text metrics and then invalidate. onDraw shortens the stored name to fit the
 * width and places it either vertically centred or at the top-left margin, depending on fileType.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.utils.CommonUtils;

import java.util.Locale;

/**
 * 带文件名的RoundCornerImageView.
 *
 */
public class IconRoundImageView extends RoundCornerImageView {

    /**
     * Null until a setter runs; after that it is at least an empty string.
     */
    private String       text;
    /**
     * Margins are in dp and the size is in sp, converted at draw time; the large mode sets 13, 7
     * and 14, and a later call with the flag false does not restore the small values.
     */
    private int          textMarginX = 8; //dp
    private int          textMarginY = 4;
    private int          textSize    = 10;

    private FILE_TYPE fileType;
    /**
     * 构造器1.
     */
    public IconRoundImageView(Context context) {
        super(context);
    }

    /**
     * 构造器2.
     */
    public IconRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造器3.
     */
    public IconRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (text == null) {
            return;
        }

        Paint p = new Paint();
        Rect r = new Rect();
        p.setColor(Color.WHITE);
        // Alpha 153 out of 255 gives roughly 60 percent opacity.
        p.setAlpha(153);
        p.setDither(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(CommonUtils.sp2px(getContext(), textSize));
        p.setAntiAlias(true);

        // breakText counts how many characters fit within the width minus 10 px, and the last
        // three of those are replaced by "..."; for example, 20 characters that fit keep 17 plus
        // the ellipsis. The shortened name overwrites the field, so later draws reuse it.
        if (p.measureText(text) > getMeasuredWidth() - 10) {
            int limit = p.breakText(text,
                    0,
                    text.length(),
                    true,
                    getMeasuredWidth() - 10,
                    null);
            text = text.substring(0, limit - 3) + "...";
        }

        Paint.FontMetricsInt fontMetrics = p.getFontMetricsInt();
        p.getTextBounds(text, 0, text.length(), r);

        int y;
        if (fileType == FILE_TYPE.APK || fileType == FILE_TYPE.OTHERS || fileType == FILE_TYPE.UNKNOWN) {
            //APK和其他类型文件，文字展示在中间正方形区域
            y = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
            canvas.drawText(text, (getMeasuredWidth() - r.width()) / 2, y, p);
        } else {
            //其他类型文件，文字展示在左上角
            y = CommonUtils.dip2px(getContext(), textMarginY) - fontMetrics.ascent;
            canvas.drawText(text, CommonUtils.dip2px(getContext(), textMarginX), y, p);
        }
    }

    /**
     * 设置文件名.
     * @param string 文件名
     * @param size 是否使用大尺寸
     */
    public void setFileName(final String string, boolean size) {
        if (size) {
            textMarginX = 13;
            textMarginY = 7;
            textSize    = 14;
        }

        if (string != null) {
            fileType = FileTypeDetector.detectFileType(string);
            // Only these types keep their name; all others store an empty string, which onDraw
            // draws as nothing.
            if (fileType == FILE_TYPE.ZIP ||
                    fileType == FILE_TYPE.PDF ||
                    fileType == FILE_TYPE.PS ||
                    fileType == FILE_TYPE.AI ||
                    fileType == FILE_TYPE.AE ||
                    fileType == FILE_TYPE.PAGES ||
                    fileType == FILE_TYPE.NUMBER ||
                    fileType == FILE_TYPE.KEY ||
                    fileType == FILE_TYPE.AXURE ||
                    fileType == FILE_TYPE.IMAGE ||
                    fileType == FILE_TYPE.MUSIC ||
                    fileType == FILE_TYPE.VIDEO) {
                text = string.toLowerCase(Locale.US);
            } else {
                text = "";
            }
        } else {
            text = "";
        }

        invalidate();
    }

    public void setFileInfo(final FILE_TYPE filetype, final String filename, boolean isLarge) {
        if (isLarge) {
            textMarginX = 13;
            textMarginY = 7;
            textSize    = 14;
        }

        // If either argument is null, the text is emptied and fileType keeps its previous value.
        if (filetype != null && filename != null) {
            fileType = filetype;

            if (fileType == FILE_TYPE.ZIP ||
                    fileType == FILE_TYPE.PDF ||
                    fileType == FILE_TYPE.PS ||
                    fileType == FILE_TYPE.AI ||
                    fileType == FILE_TYPE.AE ||
                    fileType == FILE_TYPE.PAGES ||
                    fileType == FILE_TYPE.NUMBER ||
                    fileType == FILE_TYPE.KEY ||
                    fileType == FILE_TYPE.AXURE ||
                    fileType == FILE_TYPE.IMAGE ||
                    fileType == FILE_TYPE.MUSIC ||
                    fileType == FILE_TYPE.VIDEO) {
                text = filename.toLowerCase(Locale.US);
            } else {
                text = "";
            }
        } else {
            text = "";
        }

        invalidate();
    }



}
