/*
 * EditText whose input connection can change the IME options to a send action, and which turns
 * each one-character backspace from the keyboard into a DEL key press and release. Errors the
 * keyboard throws while finishing composing text are swallowed. The options are changed only when
 * ChatSettings allows it, and the change is made to outAttrs after the base class has filled it.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.baidu.hi.logic.ChatSettings;

//信息输入
public class ChatEditText extends EditText {
	public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (ChatSettings.getInstance().shouldFixImeOptions()) {
            // The low byte holds the action, so XOR with it clears just those bits. Example:
            // imeOptions 0x10000006 gives action 6, 6 & 4 is nonzero, the XOR leaves 0x10000000,
            // and the OR makes 0x10000004.
            int imeAction = outAttrs.imeOptions & 0xff;
            int imeActionSend = 4;
            if ((imeAction & imeActionSend) != 0) 	{
            	// 清除原有的 action 位，只保留发送
            	outAttrs.imeOptions = (imeAction^outAttrs.imeOptions);
            	outAttrs.imeOptions |= imeActionSend;
            }
            // 去掉 IME_FLAG_NO_ENTER_ACTION
            if ((outAttrs.imeOptions&0x40000000) != 0) {
                outAttrs.imeOptions &= ~0x40000000;
            }
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // 删除一个字符时改为发送 DEL 按键事件
                if (beforeLength == 1 && afterLength == 0) {
                    // The release is sent only if the press was accepted, so the result is true
                    // only when both were.
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

            @Override
            public boolean finishComposingText() {
                // Starts true, so a thrown RuntimeException reports success to the caller.
                boolean finishComposingText = true;
                try {
                    finishComposingText = super.finishComposingText();
                } catch (RuntimeException e) {
                    // 忽略输入法抛出的异常
                }
                return finishComposingText;
            }

        };
    }

}
