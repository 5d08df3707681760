/*
 * Fills an edit box from the launching intent, then waits for one of two buttons. Confirm returns
 * the edited text and the audio-message flag; cancel returns RESULT_CANCELED with no data.
 * initParam writes into titleText and editText, so it depends on initView having bound them first.
 */
package com.baidu.hi.voiceinput;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

/**
 * Lets the user correct a recognised text before it is used. Takes the text as "voice_result"
 * (and a title as "VOICE_EDIT_TITLE"); on confirm the edited text goes back under "voice_result"
 * with RESULT_OK, on cancel nothing goes back.
 */
public class VoiceInputEditActivity extends BaseActivity {

    public static final String KEY_VOICE_RESULT = "voice_result";

    /**
     * Passed through unchanged: it is read in initParam and put back into the result on confirm,
     * and is false when absent.
     */
    public static final String KEY_FROM_AUDIO_MSG = "KEY_FROM_AUDIO_MSG";

    public static final String KEY_TITLE = "VOICE_EDIT_TITLE";

    private EditText editText;

    private TextView titleText;

    private View confirmButton;

    private View cancelButton;

    boolean fromAudioMessage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_input_edit;
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initView(Context context) {
        editText = (EditText) findViewById(R.id.voice_input_edit_text);
        titleText = (TextView) findViewById(R.id.voice_input_edit_title);
        confirmButton = findViewById(R.id.voice_input_edit_confirm);
        cancelButton = findViewById(R.id.voice_input_edit_cancel);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        String text = intent.getStringExtra(KEY_VOICE_RESULT);
        fromAudioMessage = intent.getBooleanExtra(KEY_FROM_AUDIO_MSG, false);
        String title = intent.getStringExtra(KEY_TITLE);
        // A missing or empty title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        // A missing text leaves the box empty, with no cursor placement.
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the text so the user can keep typing at its end.
            editText.setSelection(text.length());
        }
    }

    @Override
    protected void initListener(Context context) {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The cast only selects the CharSequence overload; the stored value is still the
                // plain String from toString, which drops any text spans. An empty box gives an
                // empty string, not null.
                data.putExtra(KEY_VOICE_RESULT, (CharSequence) editText.getText().toString());
                data.putExtra(KEY_FROM_AUDIO_MSG, fromAudioMessage);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data intent is set, so the caller gets nothing back besides the result code.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
