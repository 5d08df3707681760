/*
 * Shows the first target as an AlertDialog built from a layout with a title, content and an OK
 * button, and draws nothing on the canvas. draw shows the dialog on every call until OK is
 * pressed; OK cancels it, sets the confirmed flag and calls the listener supplied by the caller.
 * Both touch tests return false, so Showcase never consumes touches for this drawer.
 */
package com.baidu.hi.widget.showcase.drawer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.widget.showcase.R;
import com.baidu.hi.widget.showcase.target.DialogTarget;
import com.baidu.hi.widget.showcase.target.ShowcaseTarget;
import com.baidu.hi.widget.showcase.target.TargetResult;

public class DialogDrawer implements ShowcaseDrawer {
    private boolean mConfirmed;
    private AlertDialog mAlertDialog;
    private DialogTarget mDialogTarget;

    public DialogDrawer(Context context, TargetResult targetResult, final View.OnClickListener listener) {
        // Only index 0 is used, and the cast requires that entry to be a DialogTarget.
        mDialogTarget = (DialogTarget) targetResult.getTargetAt(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View view = View.inflate(context, R.layout.layout_dialog,null);
        builder.setView(view);
        mAlertDialog = builder.create();
        // Outside taps do not dismiss the dialog; the OK handler is the only place mConfirmed is
        // set.
        mAlertDialog.setCanceledOnTouchOutside(false);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content = (TextView) view.findViewById(R.id.content);
        title.setText(mDialogTarget.getTitle());
        content.setText(mDialogTarget.getContent());

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.cancel();
                mConfirmed = true;

                listener.onClick(v);
            }
        });
    }

    @Override
    public void prepare(int width, int height, View view) {

    }

    @Override
    public boolean draw(Canvas canvas, boolean show) {
        if (!mConfirmed) {
            mAlertDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public ShowcaseTarget getTarget() {
        return mDialogTarget;
    }

    @Override
    public boolean onInsideTouch(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        return false;
    }
}
