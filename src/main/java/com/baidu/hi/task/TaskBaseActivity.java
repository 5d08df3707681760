/*
 * Base activity for task screens that closes on a fling with direction code 4 and shows at most
 * one custom loading dialog at a time, dismissing it when destroyed.
 */
package com.baidu.hi.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;

/**
 *
 * <p>任务流Activity的基类。</p>
 */
public abstract class TaskBaseActivity extends BaseActivity implements TaskView {

    private AlertDialog alert;

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void checkFling(final int flingDirection) {
        if (flingDirection == 4) {
            finish();
        }
    }

    /**
     * <p>显示Progress.</p>
     */
    public void showProgress(final int stringRes) {
        // A new dialog is made only when none is showing, so repeated calls don't stack. The
        // layout is set after show() because the dialog installs its own content when first shown.
        if (alert == null || !alert.isShowing()) {
            alert = new ProgressDialog(TaskBaseActivity.this);
            alert.show();
            alert.setContentView(R.layout.task_loading_layout);
            alert.setCancelable(true);
            alert.setCanceledOnTouchOutside(false);
        }
    }

    public void dismissProgress() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        if (alert != null) {
            alert = null;
        }
        super.onDestroy();
    }


}
