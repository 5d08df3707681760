/*
 * Keeps a global font-size offset in the user preference "font_size", stepping it by 2 between -2
 * and 8, and tells registered listeners of each change. zoomIn and zoomOut read the stored value,
 * clamp the step, store the result, optionally show a toast previewing the size, then notify.
 * setCurrentTextScaleAndNotify stores and notifies without clamping. The listener set is static
 * and guarded by its own lock.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.widget.CustomToast;

import java.util.HashSet;

/**
 * app 全局字体大小缩放管理
 */
public class FontScaleManager {
    private static final String TAG = FontScaleManager.class.getSimpleName();

    // 默认字体缩放尺寸集合
    public static final float[] FONT_SCALES = {-2, 0, 2, 4, 6, 8};
    // 默认字体缩放尺寸
    private static final float DEFAULT_FONT_SIZE = 0;

    /**
     * 默认字体大小做小和最大限制
     */
    private static final float MIN_FONT_SIZE = -2;
    private static final float MAX_FONT_SIZE = 8;

    // 每次缩放的步长
    private static final float FONT_SIZE_STEP = 2;

    /**
     * Created lazily by getInstance; listeners live in a static set, so every instance shares
     * them.
     */
    private static FontScaleManager instance;

    // 字体改变的监听接口
    private static final HashSet<FontScaleListener> fontListeners = new HashSet<FontScaleListener>();
    private boolean scaleChanged = false;

    public static FontScaleManager getInstance(){
        if(instance == null){
            instance = new FontScaleManager();
        }
        return instance;
    }

    public boolean isScaleChanged() {
        return scaleChanged;
    }

    public void setScaleChanged(boolean scaleChanged) {
        this.scaleChanged = scaleChanged;
    }

    /**
     * 缩小一个级别的字体大小
     */
    public void zoomOut(Context context, boolean skipToast)
    {
        float fontSize = getCurrentFontSize(context);
        // At the lower bound only the toast is shown: nothing is stored and no listener is told.
        if(fontSize == MIN_FONT_SIZE){
            if(!skipToast){
                showToastNotification(context, fontSize);
            }
        }else{
            // Clamps to the minimum, so an off-grid stored value such as -1 goes to -2 rather than
            // -3.
            float newFontSize = (fontSize <= MIN_FONT_SIZE || fontSize - FONT_SIZE_STEP < MIN_FONT_SIZE) ? MIN_FONT_SIZE : (fontSize - FONT_SIZE_STEP);
            setCurrentTextScale(context, newFontSize);
            if(!skipToast){
                showToastNotification(context, newFontSize);
            }
            notifyListeners(context, newFontSize);
            LogUtil.d(TAG, "FontSize::zoomOut: "+newFontSize);
        }
    }

    /**
     * 放大一个级别的字体大小
     */
    public void zoomIn(Context context, boolean skipToast)
    {
        float fontSize = getCurrentFontSize(context);
        if(fontSize == MAX_FONT_SIZE){
            if(!skipToast){
                showToastNotification(context, fontSize);
            }
        }else{
            // Mirrors zoomOut: 6 becomes 8, and an off-grid 7 also becomes 8 rather than 9.
            float newFontSize = (fontSize > MAX_FONT_SIZE || fontSize + FONT_SIZE_STEP > MAX_FONT_SIZE) ? MAX_FONT_SIZE : (fontSize + FONT_SIZE_STEP);
            setCurrentTextScale(context, newFontSize);
            if(!skipToast){
                showToastNotification(context, newFontSize);
            }
            notifyListeners(context, newFontSize);
            LogUtil.d(TAG, "FontSize::zoomIn: "+newFontSize);
        }
    }

    /**
     * 获取当前字体的大小
     */
    public static float getCurrentFontSize(Context context) {
        // Defaults to 0 when nothing is stored.
        return PreferenceUtil.getUserFloat("font_size", DEFAULT_FONT_SIZE);
    }

    /**
     * 设置字体大小缩放值
     */
    public static void setCurrentTextScale(Context context, float newScale){
        LogUtil.d(TAG, "FontSize::setCurrentTextScale: "+newScale);
        // Stores without notifying; callers that need listeners updated use
        // setCurrentTextScaleAndNotify.
        PreferenceUtil.putUserFloat("font_size", newScale);
    }

    /**
     * 设置字体大小缩放值并发出回调通知
     */
    public void setCurrentTextScaleAndNotify(Context context, float newScale){
        LogUtil.d(TAG, "FontSize::setCurrentTextScaleAndNotify: "+newScale);
        PreferenceUtil.putUserFloat("font_size", newScale);
        notifyListeners(context, newScale);
    }

    /**
     * 获取当前的字体的大小索引
     */
    public static int getCurrentScaleIndex(Context context) {
        int index = -1;
        float size = PreferenceUtil.getUserFloat("font_size", DEFAULT_FONT_SIZE);
        for (int i=0;i<FONT_SCALES.length; i++){
            if(FONT_SCALES[i]==size){
                index = i;
                LogUtil.d(TAG, "FontSize::getCurrentScaleIndex: " + index);
                break;
            }
        }

        // A stored value missing from FONT_SCALES falls back to index 1, the default offset 0.
        if (index == -1) {
            LogUtil.e(TAG, "FontSize::getCurrentScaleIndex");
            index = 1;
        }
        return index;
    }

    /**
     * 字体大小改变后的监听器
     */
    public interface FontScaleListener {
        public void onFontChange(float scale);
    }

    /**
     * 注册字体修改变化的监听
     */
    public void registerOnFontChangeListener(FontScaleListener listener){
        // HashSet ignores a listener that is already registered, so registering twice needs only
        // one unregister.
        synchronized (fontListeners) {
            LogUtil.d(TAG, "FontSize::registerOnFontChangeListener: "+listener);
            fontListeners.add(listener);
        }
    }

    /**
     * 注销字体修改变化的监听
     */
    public void unRegisterOnFontChangeListener(FontScaleListener listener){
        synchronized (fontListeners) {
            LogUtil.d(TAG, "FontSize::unRegisterOnFontChangeListener: "+listener);
            fontListeners.remove(listener);
        }
    }

    /**
     * 通知监听者字体大小改变
     */
    private void notifyListeners(Context context, float fontSize) {
        HashSet<FontScaleListener> arrayList;
        synchronized (fontListeners) {
            // Listeners run on a copy taken under the lock, so a callback may register or
            // unregister without disturbing the loop, and the lock is not held during callbacks.
            arrayList = (HashSet<FontScaleListener>) fontListeners.clone();
        }
        for (FontScaleListener listener : arrayList) {
            listener.onFontChange(fontSize);
        }
    }

    @SuppressLint("InflateParams")
    private void showToastNotification(Context context, float fontSize){
        // 弹出一个当前字体变化Toast
        final int index = getCurrentScaleIndex(context);
        // The label is looked up by the stored value's index, so this array needs an entry for
        // every FONT_SCALES position.
        String[] textSizeStrings = context.getResources().getStringArray(R.array.font_size_array2);
        String sizeStr = textSizeStrings[index];


        LogUtil.d(TAG, "FontSize::showToastNotification: "+sizeStr);

        final Toast toast = CustomToast.createToast(context,
                sizeStr, 1000, true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View layout = inflater.inflate(R.layout.hi_font_size_changed_notification, null);
        TextView view = (TextView) layout.findViewById(R.id.font);
        // The preview text is drawn at 16dp plus the offset, for example 24dp at the maximum of 8.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16+fontSize);
        ((TextView)layout.findViewById(R.id.message)).setText(sizeStr);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
