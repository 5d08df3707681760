/*
 * Groups stateless helpers used across the app. They show toasts on the main thread, convert sizes
 * with display metrics, pack and read little-endian integers for network data, test character
 * classes, cut text to a byte length, and query process, screen, audio and storage state. Helpers
 * that need a Context but take none read the application context and drop the work, return null or
 * fall back when it is not set. The only mutable state is the reusable toast, which is touched
 * only on the main thread, and a public debug flag.
 */
package com.baidu.hi.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.listener.VerificationListener;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.R;
import com.baidu.hi.widget.CustomDialogView;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 通用工具：提示、尺寸换算、字节序转换、字符判断、系统状态。
 * <p>
 * 网络报文的整数一律为小端序（低位在前），见 {@link #intToBytes}、{@link #readInt(DataInput)}。
 */
public final class CommonUtils {

    private static final String TAG = "CommonUtils2";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int PROMPT_COLOR = 0xFF2F86F2;

    /**
     * 为 true 时每次拉取应用列表和群列表都强制全量拉取（调试用）
     */
    public static boolean forceFullUpdate = false;

    /**
     * Handler on the main looper, used to move toast work onto the UI thread from any caller.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Last toast shown by showReusableToastText; it is read and replaced only inside main-thread
     * tasks, so it needs no lock.
     */
    private static Toast reusableToast;

    private CommonUtils() {
    }

    /**
     * Can be null before the application has set its context; each caller here checks for that.
     */
    private static Context app() {
        return HiApplication.context;
    }

    // ------------------------------------------------------------------ toasts

    private static void runOnMain(Runnable task) {
        // On the main thread the task runs at once, so toasts show in call order; from other
        // threads it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    private static void toast(final CharSequence text, final int duration) {
        final Context context = app();
        // Covers both a missing context and a null text from string(), so a resource toast
        // requested before startup is dropped without error.
        if (context == null || text == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    private static String string(int resId) {
        Context context = app();
        return context == null ? null : context.getString(resId);
    }

    public static void showToast(int resId) {
        toast(string(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    /**
     * 从任意线程发到主线程显示
     */
    public static void postToast(final int resId) {
        // Always posts, even from the main thread, so the toast appears only after the current
        // main-thread work finishes.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                showToast(resId);
            }
        });
    }

    public static void showLongToast(int resId) {
        toast(string(resId), Toast.LENGTH_LONG);
    }

    public static void showCustomToastShort(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public static void showCustomToastShortRes(int resId) {
        toast(string(resId), Toast.LENGTH_SHORT);
    }

    public static void showCustomToastLong(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    public static void showCustomToastLongRes(int resId) {
        toast(string(resId), Toast.LENGTH_LONG);
    }

    public static void showFormatToast(int resId, Object... args) {
        Context context = app();
        if (context != null) {
            // getString formats the resource text with args in the String.format way.
            toast(context.getString(resId, args), Toast.LENGTH_SHORT);
        }
    }

    public static void showFormattedToast(int resId, Object... args) {
        showFormatToast(resId, args);
    }

    public static void showImageToast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    /**
     * 复用同一个 Toast：新的提示立即替换还在显示的旧提示
     */
    public static void showReusableToast(int resId) {
        showReusableToastText(string(resId));
    }

    public static void showReusableToastText(final String text) {
        final Context context = app();
        if (context == null || text == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Cancelling first hides a toast still on screen, so rapid calls show only the
                // newest text instead of queuing several.
                if (reusableToast != null) {
                    reusableToast.cancel();
                }
                reusableToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                reusableToast.show();
            }
        });
    }

    public static String getStringById(int resId) {
        return string(resId);
    }

    /**
     * 资源文字加上提示色
     */
    public static CharSequence getPromptSpannable(Context context, int resId) {
        String text = context.getString(resId);
        SpannableString span = new SpannableString(text);
        // The span runs from 0 to the text length, and the exclusive-exclusive flag keeps text
        // inserted at either edge uncoloured.
        span.setSpan(new ForegroundColorSpan(PROMPT_COLOR), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    // ------------------------------------------------------------------ sizes

    private static DisplayMetrics metrics() {
        Context context = app();
        // Without an app context the system resources' metrics are used, so conversions still
        // return a value before startup.
        return context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics();
    }

    /**
     * @param unit {@link TypedValue} 的单位（1 dip，2 sp）
     */
    public static float dimenToPx(int unit, float value) {
        // applyDimension scales by density for dip and by scaledDensity for sp; 10 dip at density
        // 2.0 gives 20.0 px.
        return TypedValue.applyDimension(unit, value, metrics());
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: 10.5 dp at density 1.5 is 15.75, returned as 16.
        return Math.round(dp * metrics().density);
    }

    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dip(Context context, float px) {
        // Rounding means a round trip can drift: 3 px at density 2.0 is 1.5, rounded to 2 dp,
        // which dip2px turns back into 4 px.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int sp2px(Context context, float sp) {
        // scaledDensity includes the user's font-size setting, unlike the density used by dip2px.
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 开屏图的屏幕类型：高宽比不小于 2 的全面屏为 2，其它为 1
     */
    public static int getMainChatPlaceholderCritical(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Taking the longer side over the shorter makes the result the same in portrait and
        // landscape.
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        // The divisor is at least 1, so a zero-size display gives 0 / 1 and returns 1.
        int shortSide = Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
        // For example, 1080x2340 gives 2.17 and type 2, while 1080x1920 gives 1.78 and type 1.
        return longSide * 1.0f / shortSide >= 2.0f ? 2 : 1;
    }

    public static void setViewsVisible(boolean visible, View... views) {
        for (View view : views) {
            if (view != null) {
                // Hidden views use GONE, so they also give up their layout space; null entries are
                // skipped.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * 触点是否落在 view 的屏幕区域内
     */
    public static boolean isTouchInside(View view, MotionEvent event) {
        if (view == null || event == null) {
            return false;
        }
        int[] location = new int[2];
        // The view's screen position is compared with the raw event coordinates, so the test does
        // not depend on how the view is nested; points on the edges count as inside.
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    public static Drawable toGrayDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the colour filter does not grey other
        // drawables loaded from the same resource; the same object comes back, now filtered.
        Drawable gray = drawable.mutate();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to its grey level.
        matrix.setSaturation(0);
        gray.setColorFilter(new ColorMatrixColorFilter(matrix));
        return gray;
    }

    // ------------------------------------------------------------------ bytes (little endian)

    public static byte[] intToBytes(int value) {
        // Lowest byte first: 0x12345678 becomes 78 56 34 12.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] intToByte(int value) {
        // Keeps only the low 8 bits, so 300 becomes 44.
        return new byte[]{(byte) value};
    }

    /**
     * Writes the low 16 bits, low byte first; higher bits are dropped.
     */
    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte i holds bits 8i to 8i+7, so byte 0 is the least significant.
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }

    public static int readInt(byte[] bytes) {
        // Masking with 0xff stops negative bytes from sign-extending: FF 00 00 00 reads as 255,
        // not -1.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    public static long readLong(byte[] bytes) {
        long value = 0;
        // Walks from the last, most significant byte and shifts earlier results up, so 01 00 00 00
        // 00 00 00 00 gives 1.
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * DataInput.readInt is big-endian, so this reads four raw bytes and decodes them little-endian
     * instead; readFully throws EOFException when fewer than four remain.
     */
    public static int readInt(DataInput in) throws IOException {
        byte[] bytes = new byte[4];
        in.readFully(bytes);
        return readInt(bytes);
    }

    public static long readLong(DataInput in) throws IOException {
        byte[] bytes = new byte[8];
        in.readFully(bytes);
        return readLong(bytes);
    }

    public static short readShort(DataInput in) throws IOException {
        // The low byte comes first on the wire, so the bytes 34 12 give 0x1234.
        int low = in.readUnsignedByte();
        int high = in.readUnsignedByte();
        return (short) (low | high << 8);
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        // A null side returns the other array itself, not a copy; if both are null the result is
        // null.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static long[] toLongArray(Long[] values) {
        long[] result = new long[values == null ? 0 : values.length];
        for (int i = 0; i < result.length; i++) {
            // Null elements become 0, and a null array gives an empty result.
            result[i] = values[i] == null ? 0 : values[i];
        }
        return result;
    }

    // ------------------------------------------------------------------ comparing

    public static int compare(long a, long b) {
        // Same result as Long.compare; it avoids subtracting, which could overflow for far-apart
        // values.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * 比较两个 id 列表：结果的 "max" 是只在 newer 里的 id，"min" 是只在 older 里的 id（各自去重，保持原顺序）
     */
    public static Map<String, List<Long>> compareLists(List<Long> newer, List<Long> older) {
        // The sets give fast membership tests, and the lists are walked to keep their order; a
        // null list acts as empty.
        Set<Long> newSet = newer == null ? new HashSet<Long>() : new HashSet<>(newer);
        Set<Long> oldSet = older == null ? new HashSet<Long>() : new HashSet<>(older);
        List<Long> added = new ArrayList<>();
        List<Long> removed = new ArrayList<>();
        if (newer != null) {
            for (Long id : newer) {
                // The second check drops repeats within newer: newer [3,1,3,2] and older [2,4]
                // give max [3,1] and min [4].
                if (!oldSet.contains(id) && !added.contains(id)) {
                    added.add(id);
                }
            }
        }
        if (older != null) {
            for (Long id : older) {
                if (!newSet.contains(id) && !removed.contains(id)) {
                    removed.add(id);
                }
            }
        }
        // Both keys are always present, each with a list that may be empty.
        Map<String, List<Long>> result = new HashMap<>();
        result.put("max", added);
        result.put("min", removed);
        return result;
    }

    // ------------------------------------------------------------------ text

    public static boolean isCjkChar(char c) {
        // Works on one UTF-16 unit, so supplementary ideographs stored as surrogate pairs do not
        // match; CJK punctuation and full-width forms count as well as ideographs.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION && c >= 0x2018;
    }

    public static boolean isJapaneseChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.HIRAGANA || block == Character.UnicodeBlock.KATAKANA
                || block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS;
    }

    public static boolean isHangulChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.HANGUL_SYLLABLES || block == Character.UnicodeBlock.HANGUL_JAMO
                || block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO;
    }

    public static boolean containsCjk(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (isCjkChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 非空且每个字符都是中日韩文字
     */
    public static boolean isAllCjk(String text) {
        // Null or empty input gives false rather than an empty match; one non-CJK character
        // anywhere also gives false.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isCjkChar(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAsciiAlnum(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * 非空且全是 0-9
     */
    public static boolean isDigits(String text) {
        // Only ASCII digits count, so a sign, a space or a full-width digit gives false.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * 按 UTF-8 字节数截断，不截断半个字符。例如 ("中文abc", 7, "") 得到 "中文a"。
     *
     * @param suffix 截断时追加的后缀
     */
    public static String truncateByBytes(String text, int maxBytes, String suffix) throws UnsupportedEncodingException {
        // Text that already fits is returned unchanged, without the suffix.
        if (text == null || text.getBytes("UTF-8").length <= maxBytes) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // Encoding the single code point gives its UTF-8 length of 1 to 4 bytes, and stepping
            // by code point keeps surrogate pairs together.
            int len = new String(Character.toChars(cp)).getBytes("UTF-8").length;
            // Stops at the first character that does not fit; the suffix is added afterwards and
            // does not count toward maxBytes, so ("ab中", 4, "...") gives "ab...", because 2 + 3
            // exceeds 4.
            if (bytes + len > maxBytes) {
                break;
            }
            sb.appendCodePoint(cp);
            bytes += len;
            i += Character.charCount(cp);
        }
        return sb.append(suffix == null ? "" : suffix).toString();
    }

    public static String md5(String text) {
        return Md5Util.md5(text);
    }

    /**
     * 头像属性值（可能是地址或带扩展名的文件名）里的头像名：去掉路径和扩展名
     */
    public static String getFriendHeadName(String head) {
        if (head == null) {
            return null;
        }
        // Trims first, then keeps the part after the last slash and drops the last extension, so
        // "dir/abc.png" gives "abc".
        String name = head.trim();
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name whose last dot is its first character, such as ".png", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // ------------------------------------------------------------------ app / system state

    public static String getAppVersionName(Context context) {
        return ApplicationInfoUtil.getVersionName(context);
    }

    public static String getUserAgent() {
        Context context = app();
        String version = context == null ? "" : ApplicationInfoUtil.getVersionName(context);
        // The version is empty when no app context exists yet; the OS release and device model
        // come from Build.
        return "baiduhi_android/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getProcessName(Context context) {
        // Matches this process's pid against the running processes; returns null when the list is
        // unavailable or has no match.
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static boolean isAppOnForeground(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        String packageName = context.getPackageName();
        // Only the process whose name equals the package name is checked; other processes of the
        // app are ignored.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (packageName.equals(info.processName)) {
                // Only IMPORTANCE_FOREGROUND counts, so any lower importance returns false.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isRunningOnBackground(Context context) {
        // Also true when the context is null or process info is unavailable, since
        // isAppOnForeground returns false then.
        return !isAppOnForeground(context);
    }

    /**
     * className（ComponentName.toString() 的形式）是否是本任务栈最上层的界面
     */
    @SuppressWarnings("deprecation")
    public static boolean isTopActivity(String className, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Only the front task is requested.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        // Accepts either the ComponentInfo{package/class} form or the bare class name.
        return top.toString().equals(className) || top.getClassName().equals(className);
    }

    public static boolean isKeyguardLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A null context or a missing service counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    /**
     * 当前版本的引导页还没看过（安装或升级后），需要先看引导页；看过的版本由 Guide.setGuided 记下
     */
    public static boolean isNotSupported(Context context) {
        SharedPreferences sp = context.getSharedPreferences("first_pref", Context.MODE_PRIVATE);
        // True when no version is stored yet or the stored one differs from the running version
        // name, for example stored 1.0 while running 1.1.
        return !ApplicationInfoUtil.getVersionName(context).equals(sp.getString("first_usever", null));
    }

    public static boolean isAndroidLollipopNotHuawei() {
        // True on API 21 and above unless the manufacturer string equals the excluded name,
        // ignoring case.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !"huawei".equalsIgnoreCase(DeviceInfo.Manufacturer.getManufacturer());
    }

    /**
     * 外部存储可用空间是否不少于 bytes；不足或未挂载时提示并返回 false
     */
    public static boolean checkSdcardSpace(long bytes) {
        // The mount state is checked first, so free space is asked only of a mounted volume; each
        // failure shows its own toast.
        if (!StorageUtil.isSdcardMounted()) {
            showToast(R.string.no_sdcard);
            return false;
        }
        if (StorageUtil.getAvailableSdcardBytes() < bytes) {
            showToast(R.string.sdcard_no_space);
            return false;
        }
        return true;
    }

    /**
     * 只在老虚拟机（Android 5.0 以前的 Dalvik）上主动回收内存
     */
    public static void runGcIfOldVm() {
        // Below API 21 only; on later versions this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.gc();
        }
    }

    /**
     * 按应用设置的语言更新 context 的资源配置
     */
    @SuppressWarnings("deprecation")
    public static void updateLocale(Context context) {
        if (context == null) {
            return;
        }
        Locale locale = Locale.getDefault();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // The default Locale is set on the resources' Configuration object in place, then
        // updateConfiguration applies it together with the current display metrics.
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static boolean isBluetoothHeadsetConnected() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A disabled or missing adapter counts as not connected.
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            LogUtil.e(TAG, "isBluetoothHeadsetConnected", e);
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isHeadsetPlugged(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isWiredHeadsetOn();
    }

    public static void stopBluetoothSco(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.isBluetoothScoOn()) {
            // Nothing happens when SCO is off; otherwise routing is turned off before the SCO link
            // is stopped.
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
    }

    // ------------------------------------------------------------------ screens and dialogs

    /**
     * 用浏览器打开 url
     */
    public static void openUrl(Context context, String url, Bundle extras) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // the platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 打开系统通讯录的"新建联系人"，预填姓名、职位、邮箱、电话和备注
     *
     * @throws android.content.ActivityNotFoundException 没有通讯录应用
     */
    public static void showContactMenu(Activity activity, String name, String displayName, String title,
                                       String email, String phone, String remark) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // A non-empty displayName is used instead of name.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, TextUtils.isEmpty(displayName) ? name : displayName);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, remark);
        activity.startActivity(intent);
    }

    /**
     * 显示验证码对话框：确定时把输入交给 listener；"换一张"时关掉对话框并以空验证码交给 listener，
     * 服务器随后下发新的验证码图
     */
    public static void showVerifyCodeDialog(Bitmap bitmap, final Context context, final VerificationListener listener,
                                            final VerifyCodeType type) {
        if (bitmap == null || context == null) {
            return;
        }
        // The one-element array lets the anonymous callbacks reach the dialog, which is known only
        // after buildPhotoDialog returns; the null checks cover a callback that runs before that.
        final CustomDialogView[] holder = new CustomDialogView[1];
        holder[0] = DialogLogic.getInstance().buildPhotoDialog(context, context.getString(R.string.dialog_verifycode_title),
                context.getString(R.string.dialog_verifycode_msg), null, null, new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        if (holder[0] != null && listener != null) {
                            // The typed code is trimmed; type must be non-null, because its value
                            // is read here and in onConfirm.
                            listener.onVerification(holder[0].verifyCodeEdit.getText().toString().trim(), type.getValue());
                        }
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        return true;
                    }
                }, new DialogLogic.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        if (holder[0] != null && holder[0].isShowing()) {
                            holder[0].dismiss();
                        }
                        if (listener != null) {
                            // An empty code tells the listener that a new image is wanted.
                            listener.onVerification("", type.getValue());
                        }
                    }
                }, bitmap);
    }

    /**
     * 用系统的图片编辑打开 path；编辑结果由编辑应用保存，callback 收到原路径
     */
    public static void startImageEdit(Activity activity, String path, ValueCallback<String> callback, Object... params) {
        if (activity == null || TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(Uri.parse("file://" + path), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            // The callback runs as soon as the editor has started, not after editing ends.
            if (callback != null) {
                callback.onResult(path);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "startImageEdit", e);
            showToast(R.string.send_intent_not_found_activity);
        }
    }
}
