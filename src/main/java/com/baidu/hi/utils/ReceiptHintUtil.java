/*
 * Builds the receipt marker that goes in the message input box. A string resource is drawn in blue
 * onto a bitmap, and a DisplayImageSpan spanning the whole string wraps that bitmap so the editor
 * shows the text as one image. containsReceiptSpan and hasReceiptSpan detect the marker by looking
 * for any DisplayImageSpan in a text. getReceiptPrefix returns a prompt spannable built from a
 * separate string resource.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

/**
 * 消息发送回执辅助类
 */
public class ReceiptHintUtil {

    private static final Typeface songTypeface;
    static {
        // Created once when the class loads and shared by every bitmap renderTextBitmap draws.
        songTypeface = Typeface.create("宋体", Typeface.NORMAL);
    }

    /**
     * 根据文字 渲染出bitmap
     * 
     * @param text
     * @param textSize
     * @return
     */
    private static Bitmap renderTextBitmap(String text, int textSize) {
        // The text is shortened before it is measured, so the bitmap width follows the shortened
        // text rather than the original.
        text = StringUtil.ellipsizeByWidth(text, 20);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTypeface(songTypeface);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setTextSize(textSize);
        // Width is the text's advance truncated to int, and height comes from the font metrics, so
        // the bitmap fits one line of text exactly.
        int width = (int) paint.measureText(text);
        int height = (int) textHeight(paint);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing at x 0 and this baseline puts the glyph tops at the bitmap's top edge.
        canvas.drawText(text, 0, baselineOffset(paint), paint);
        return bitmap;
    }

    private static float baselineOffset(Paint paint) {
        final Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so with ascent -15 and leading 0 the baseline sits 15 px down.
        return fm.leading - fm.ascent;
    }

    private static float textHeight(Paint paint) {
        final Paint.FontMetrics fm = paint.getFontMetrics();
        // With ascent -15 and descent 4 the line is 19 px tall.
        return fm.descent - fm.ascent;
    }

    /**
     * 创建消息回执类
     * @return
     */
    public static SpannableStringBuilder createReceiptHint(Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // 16 dp is converted to pixels for the device density, so the text keeps the same physical
        // size on every screen.
        int textSize = CommonUtils.dip2px(context, 16.0F);
        String text = HiApplication.getInstance().getResources().getString(R.string.receipt_msg_in_edittext);
        SpannableString ss = new SpannableString(text);
        DisplayImageSpan displayImageSpan = new DisplayImageSpan(context, renderTextBitmap(text, textSize), text,
                -2147483647L);
        // The span covers every character, so the whole string is replaced by its image, and
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
        ss.setSpan(displayImageSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss);
        // 小米和OPPO设备后面追加一个零宽空格
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("OPPO")){
            ssb.append("\u200B");
        }
        return ssb;
    }

    /**
     * 输入框中的发送回执是否存在
     * @param ssb
     * @return
     */
    public static boolean containsReceiptSpan(SpannableStringBuilder ssb) {
        // Any DisplayImageSpan counts, not only one made by createReceiptHint.
        DisplayImageSpan spans[] = ssb.getSpans(0, ssb.length(), DisplayImageSpan.class);
        return  (spans != null && spans.length > 0);
    }

    /**
     * 判断输入消息是否含有发送回执
     * @return
     */
    public static boolean hasReceiptSpan(CharSequence body) {
        if ((body != null) && (body instanceof Spanned)) {
            // Only Spanned text can carry spans, so a plain String yields false; other Spanned
            // input is copied into a builder so containsReceiptSpan can be reused.
            SpannableStringBuilder ssb = new SpannableStringBuilder(body);
            return containsReceiptSpan(ssb);
        }
        return false;
    }

    /**
     * 获取发送回执前缀
     * @param context
     * @return
     */
    public static synchronized CharSequence getReceiptPrefix(Context context) {
        return CommonUtils.getPromptSpannable(context, R.string.receipt_msg_prefix);
    }
}
