/*
 * A numeric on-screen keyboard that types into a bound EditText and keeps its text grouped, with a
 * space after the third character. Each key press first removes that separator, then inserts or
 * deletes one character at the cursor, then puts the separator back, so the cursor arithmetic
 * works on plain text. onDraw paints a custom background over the keys with codes -10 and -5, and
 * adds a scaled delete icon on the -5 key. Keys have no effect until setEditText is called.
 */
package com.baidu.hi.hpOfficeScreen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.baidu.hi.hpOfficeScreen.StyleAttrs;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

/**
 * 支持回退按钮的数字键盘
 */
public class PasswordKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {
	private final static String TAG = "PasswordKeyboardView";

	private Drawable deleteIcon;
	private Rect iconBounds;
	private int keyBackgroundColor;
	private float textSize;
	private EditText editText;
	private float emptyTextSize;
	private int maxLength;

	public PasswordKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public PasswordKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	// 从布局属性中载入配置
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// Styled attributes are read by index, with defaults of 23 for the text size, 14 for the
		// empty-state text size and 7 for the maximum length.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				StyleAttrs.PasswordKeyboardStyle.PasswordKeyboardView, defStyleAttr, 0);
		deleteIcon = typedArray.getDrawable(1);
		keyBackgroundColor =
				typedArray.getColor(0, 0);
		textSize = typedArray.getDimension(4, 23f);
		emptyTextSize = typedArray
				.getDimensionPixelSize(2, 14);
		// The maximum length counts the separator. With 7, typing stops once text such as "123
		// 456" reaches 7 characters, so six digits fit.
		maxLength = typedArray.getInt(3, 7);
		typedArray.recycle();

		setKeyboard(new Keyboard(context, R.xml.keyboard_numbers));
		setEnabled(true);
		// 关闭自带的预览PopupWindow
		setPreviewEnabled(false);
		setOnKeyboardActionListener(this);
	}

	private void drawDeleteIcon(Keyboard.Key key, Canvas canvas) {
		if (deleteIcon == null) {
			return;
		}
		// The bounds are computed once, from the first delete key drawn, and reused after that.
		if (iconBounds == null || iconBounds.isEmpty()) {
			// 先缩放到按键里面
			int intrinsicWidth = deleteIcon.getIntrinsicWidth();
			int intrinsicHeight = deleteIcon.getIntrinsicHeight();
			int iconWidth;
			int iconHeight;
			// Scales the icon to fit the key width and then the key height, keeping its aspect
			// ratio: a 60 by 40 icon in a 48 by 100 key becomes 48 by 32.
			if (intrinsicWidth > key.width) {
				iconWidth = key.width;
				iconHeight = iconWidth * intrinsicHeight / intrinsicWidth;
			} else {
				iconWidth = intrinsicWidth;
				iconHeight = intrinsicHeight;
			}
			if (iconHeight > key.height) {
				iconHeight = key.height;
				iconWidth = intrinsicWidth * iconHeight / intrinsicHeight;
			}

			// 居中
			int iconLeft = key.x + (key.width - iconWidth) / 2;
			int iconTop = key.y + (key.height - iconHeight) / 2;

			iconBounds = new Rect(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
		}
		if (iconBounds != null && !iconBounds.isEmpty()) {
			deleteIcon.setBounds(iconBounds.left, iconBounds.top, iconBounds.right, iconBounds.bottom);
			deleteIcon.draw(canvas);
		}
	}

	private void drawKeyBackground(Keyboard.Key key, Canvas canvas, int backgroundColor) {
		ColorDrawable drawable = new ColorDrawable(backgroundColor);
		drawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
		drawable.draw(canvas);
	}

	private void insertSeparator(Editable text, int index) {
		// Expects text without a separator; text of three or fewer characters gets none.
		if (text.length() > 3) {
			text.insert(3, " ");
			// 只有插入点在第三位及其以后才加1
			if (index > 1) {
				editText.setSelection(index + 1);
			}
		}
	}

	/**
	 * 移除分隔符
	 *
	 * @param text  待处理字符串，作为输出参数
	 * @param index 光标位置
	 * @return 移除分隔符之后，新的光标位置
	 */
	private int removeSeparator(Editable text, int index) {
		if (text.length() > 3) {
			// Deletes whatever sits at index 3, relying on this class to keep a space there
			// whenever the text is longer than three characters.
			text.delete(3, 4);
			// 光标在分隔符之后时，前移一位
			if (index > 2) {
				index--;
			}
		}
		return index;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (Keyboard.Key key : keys) {
			// These are drawn after the default rendering, so the colored background covers those
			// keys.
			if (key.codes[0] == -10) {
				drawKeyBackground(key, canvas, keyBackgroundColor);
			} else if (key.codes[0] == -5) {
				drawKeyBackground(key, canvas, keyBackgroundColor);
				drawDeleteIcon(key, canvas);
			}
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (editText == null) {
			return;
		}
		// Keys with code -10 never change the text; any other non-delete code is inserted as the
		// character with that code.
		Editable editable = editText.getText();
		int index = editText.getSelectionStart();
		// Nothing is deleted when the cursor is at the start. With "123 4" and the cursor just
		// after the space, removing the separator gives "1234" with the cursor at 3. The deletion
		// then gives "124", and text of three characters gets no separator back.
		if (index > 0 && (primaryCode == Keyboard.KEYCODE_DELETE) && editable != null && editable.length() > 0) {
			// 先移除分隔符，再回删，最后重新插入分隔符
			index = removeSeparator(editable, index);
			// 回删
			editable.delete(index - 1, index);
			// 插入分隔符
			insertSeparator(editable, index - 1);
		} else if (primaryCode != -10
				&& primaryCode != Keyboard.KEYCODE_DELETE
				&& editable.length() < maxLength
				) {
			// 首先移除分隔符
			index = removeSeparator(editable, index);
			// 再插入输入字符
			editable.insert(index, Character.toString((char) primaryCode));
			// 再插入分隔符
			insertSeparator(editable, index + 1);
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
		// After each key release, switches the field to the empty-state size if it has no text,
		// otherwise to the normal size, both in pixels.
		if (editText != null && editText.length() == 0) {
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, emptyTextSize);
		} else if (editText != null) {
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	@Override
	public void onText(CharSequence text) {
		// Text from keys arrives only through onKey; this callback only logs.
		LogUtil.d(TAG, "--onText--" + text);

	}

	/**
	 * 设置PasswordKeyboardView当前绑定的EditText
	 *
	 * @param editText 需要绑定的EditText
	 */
	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void swipeDown() {
		LogUtil.d(TAG, "--swipeDown--");
	}

	@Override
	public void swipeLeft() {
		LogUtil.d(TAG, "--swipeLeft--");
	}

	@Override
	public void swipeRight() {
		LogUtil.d(TAG, "--swipeRight--");
	}

	@Override
	public void swipeUp() {
		LogUtil.d(TAG, "--swipeUp--");
	}
}
