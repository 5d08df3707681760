/*
 * Last step of binding: it shows the server's message with clickable links and a confirm button
 * that closes the screen. RESULT_OK is set at creation, so the caller receives it however this
 * screen is closed.
 */
package com.baidu.eap.lib.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.baidu.eap.lib.R;
import com.baidu.eap.lib.ui.drawables.RoundedBackgroundDrawable;

public final class BindDeviceConfirmActivity extends BaseBindDeviceActivity {

    private TextView infoView;
    private View confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_device_confirm);
        // Setting the result now means that leaving with the system back key also reports success.
        setResult(RESULT_OK);

        this.infoView = (TextView) findViewById(R.id.textViewInfo);
        this.confirmButton = findViewByName("buttonConfirm");
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickConfirm(v);
            }
        });
        this.confirmButton.setBackgroundDrawable(new RoundedBackgroundDrawable(this, null, null, null, null));
        // LinkMovementMethod makes links in the message clickable.
        this.infoView.setMovementMethod(LinkMovementMethod.getInstance());
        this.infoView.setText(getIntent().getStringExtra("message"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hide back button.
        View imageViewBack = findViewByName("imageViewBack");
        // Only the layout's back button is hidden; the system back key still closes the screen.
        imageViewBack.setVisibility(View.INVISIBLE);
    }

    public void didClickConfirm(View view) {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }
}
