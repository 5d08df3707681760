/*
 * Turns numeric result codes from the voice presenter into calls on a VoiceEventListener. The
 * public onResult(int, Object) drops null payloads, sends every String payload to the private
 * overload and handles only code 1007 for other payloads, casting them to byte[]. The private
 * overload switches on the code. Partial text is split at a NUL separator into two colored spans,
 * and final text is split at it into two strings. Error text is read as JSON for a code and a
 * description, and volume text is parsed as an integer. Every listener call is skipped when the
 * listener is null.
 */
package com.baidu.hi.voiceinput;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.presenter.VoicePresenter;
import com.baidu.hi.utils.LogUtil;

public class VoiceResultHandler implements VoicePresenter.VoiceResultListener {
    private final VoiceEventListener listener;
    /**
     * A one-character string holding char 0. It serves both as the indexOf target and as the
     * replaceAll pattern, where it matches only itself.
     */
    private static final String SEPARATOR = String.valueOf((char) 0);

    public VoiceResultHandler(VoiceEventListener listener) {
        this.listener = listener;
    }

    private void onResult(int errorCode, String content) {

        LogUtil.D("VoiceInvokeCallBack", "--onResult--code:" + errorCode + "   result:" + content);

        switch (errorCode) {
            // Codes 1001 and 1008 both end in onAsrExit.
            case 1001:
                if (listener != null) {
                    listener.onAsrExit();
                }
                break;
            case 1002:
                // 分隔符之前与之后的文字用不同颜色显示
                int colorNumIndex = content.indexOf(SEPARATOR);
                // Without a separator the split point is the end of the text, so all of it gets
                // the first color and the second span is empty. Example: "ab\0cd" gives index 2,
                // the stripped text "abcd", chars 0 to 2 in new_c_2 and chars 2 to 4 in c_3.
                if (colorNumIndex < 0) {
                    colorNumIndex = content.length();
                }
                // Stripping the separators before building the spans keeps the index valid,
                // because the characters before the first separator do not move.
                content = content.replaceAll(SEPARATOR, "");
                SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                ssb.setSpan(new ForegroundColorSpan(HiApplication.getInstance().getResources().getColor(R.color.new_c_2)), 0, colorNumIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(HiApplication.getInstance().getResources().getColor(R.color.c_3)), colorNumIndex, content.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (listener != null) {
                    listener.onPartialResult(ssb);
                }
                break;
            case 1003:
                // 按分隔符拆成前后两段
                int index = content.indexOf(SEPARATOR);
                String func = content;
                String rest = "";
                // Only the first separator splits: "open\0x\0y" gives func "open" and rest "x\0y".
                // Without a separator, func is the whole content and rest is empty.
                if (index != -1) {
                    func = content.substring(0, index);
                    if (content.length() > index) {
                        rest = content.substring(index + 1);
                    }
                }
                if (listener != null) {
                    listener.onFinalResult(func, rest);
                }
                break;
            case 1004:
                if (listener != null) {
                    listener.onAsrFinishSuccess();
                }
                break;
            case 1005:
                if (listener != null) {
                    String errorDesc = "";
                    int voiceErrorCode = 0;
                    // Keys that are absent leave the defaults, so the listener receives 0 and "".
                    JSONObject obj = JSON.parseObject(content);
                    if (obj.containsKey("voice_error_code")) {
                        voiceErrorCode = obj.getInteger("voice_error_code");
                    }
                    if (obj.containsKey("voice_error_desc")) {
                        errorDesc = obj.getString("voice_error_desc");
                    }
                    listener.onAsrFinishError(voiceErrorCode, errorDesc);
                }
                break;
            case 1006:
                if (listener != null) {
                    // Non-numeric content makes parseInt throw NumberFormatException, which
                    // nothing here catches.
                    listener.onVolumeChanged(Integer.parseInt(content));
                }
                break;
            case 1008:
                if (listener != null) {
                    listener.onAsrExit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(int errorCode, Object obj) {

        // Null payloads are dropped before any code is looked at.
        if (null == obj)
            return;

        // A String payload goes to the text handler whatever its code, so a 1007 that carries a
        // String reaches that handler's default branch.
        if (obj instanceof String) {
            onResult(errorCode, (String) obj);
            return;
        }
        switch (errorCode) {
            case 1007:
                if (listener != null) {
                    // Code 1007 must carry a byte[]; any other type fails the cast with
                    // ClassCastException.
                    listener.onAudioData((byte[]) obj);
                }
                break;
            default:
                break;
        }
    }
}
