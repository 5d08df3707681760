/*
 * Presenter for the record screen that adds no logic of its own. bindView and unbindView cast the
 * BaseView to RecordView and pass it back to BasePresenter, so passing any view that is not a
 * RecordView throws ClassCastException.
 */
package com.baidu.hi.luckymoney;

import android.app.Activity;

public class LuckyMoneyRecordPresenter extends BasePresenter {

    public interface RecordView extends BaseView {

    }

    private final boolean loadEnabled = false;

    @Override
    public void unbindView(BaseView view) {
        unbindRecordView((RecordView) view);
    }

    @Override
    public void bindView(BaseView view) {
        bindRecordView((RecordView) view);
    }

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
    }

    public void bindRecordView(RecordView view) {
        super.bindView(view);
    }

    public void unbindRecordView(RecordView view) {
        super.unbindView(view);
    }
}
