/*
 * Shows a notification strip with a main text and a right-hand text or icon, and routes taps on
 * either to a NotificationListener. show stores the listener, binds and fills the views, then
 * attaches the click handlers. The handlers read the listener field at tap time, so each show
 * replaces the earlier listener.
 */
package com.baidu.hi.common.chat.viewstub;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.baidu.hi.R;

public class NotificationBar implements NoticeBar {

    private ViewStub stub;
    private View notificationView;
    private TextView textView;
    private TextView rightView;
    NotificationListener listener;

    /**
     * Inflates the stub once. When the stub is absent, the strip is taken to be the parent of the
     * text view found in the given view. A zero text or right resource leaves that view's earlier
     * content unchanged.
     */
    private void bindNotification(final View activity, final int textRes, final int rightRes, boolean isIcon) {
        if (stub == null) {
            stub = (ViewStub) activity.findViewById(R.id.common_notification_parent);
            if (stub != null) {
                notificationView = stub.inflate();
                textView = (TextView) notificationView.findViewById(R.id.notification_text);
                rightView = (TextView) notificationView.findViewById(R.id.notification_right);
            } else {
                textView = (TextView) activity.findViewById(R.id.notification_text);
                rightView = (TextView) activity.findViewById(R.id.notification_right);
                if (textView != null && textView.getParent() instanceof View) {
                    notificationView = (View) textView.getParent();
                }
            }

        }
        if (notificationView != null) {
            notificationView.setVisibility(View.VISIBLE);
        }
        if (textView != null && textRes != 0) {
            textView.setText(textRes);
        }
        if (rightView != null && rightRes != 0) {
            // In icon mode, the text is cleared and the resource is drawn as a left compound
            // drawable. Otherwise the resource is used as text and any drawable is removed, so
            // switching modes leaves nothing behind.
            if (isIcon) {
                rightView.setText(null);
                rightView.setCompoundDrawablesWithIntrinsicBounds(rightRes, 0, 0, 0);
            } else {
                rightView.setText(rightRes);
                rightView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

        }

    }

    private void initListener() {

        if (notificationView != null) {
            notificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTextClick();
                    }
                }
            });
        }

        if (rightView != null) {
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRightClick();
                    }
                }
            });
        }
    }

    @Override
    public void show(View view, int textRes, int rightRes, boolean isIcon, NotificationListener listener) {
        this.listener = listener;
        bindNotification(view, textRes, rightRes, isIcon);
        initListener();
    }


    @Override
    public void dismiss() {
        if (notificationView != null) {
            notificationView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isVisible() {
        return notificationView != null && notificationView.getVisibility() == View.VISIBLE;
    }
}
