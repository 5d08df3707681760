// Stand-in for com.baidu.wallet.base.widget.dialog.PromptDialog, the maker's payment SDK: a dialog with a message and two buttons.
package com.baidu.wallet.base.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends Dialog {
    private final TextView message;
    private final Button positive;
    private final Button negative;

    public PromptDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(context);
        positive = new Button(context);
        negative = new Button(context);
        root.addView(message);
        root.addView(positive);
        root.addView(negative);
        setContentView(root);
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
    }

    public void setPositiveBtn(String text, View.OnClickListener listener) {
        positive.setText(text);
        positive.setOnClickListener(listener);
    }

    public void setNegativeBtn(String text, View.OnClickListener listener) {
        negative.setText(text);
        negative.setOnClickListener(listener);
    }
}
