package com.baidu.hi.luckymoney;

import android.app.Activity;

import com.baidu.hi.HiApplication;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;

/**
 * presenter base class
 *
 * @param <U> view for presenter
 */

abstract class BasePresenter<U extends BaseView> {

	/**
	 * Null until bindView and again after unbindView.
	 */
	private U view;

	/**
	 * bind view
	 *
	 * @param view view for presenter
	 */
	public void bindView(U view) {
		HiApplication.getInstance().registerBus(this);
		this.view = view;
	}

	/**
	 * unbind view
	 *
	 * @param view view for presenter
	 */
	void unbindView(U view) {
		// Subclasses override unregisterBus; the view is cleared after it returns.
		unregisterBus(view);
		this.view = null;
	}

	void unregisterBus(U view) {
		HiApplication.getInstance().unregisterBus(this);
	}

	U getView() {
		return view;
	}

	/**
	 * bind activity
	 *
	 * @param activity bound activity
	 */
	public void attachActivity(Activity activity) {
		LuckyMoneyLogic.getInstance().hideSoftInput(activity);
	}

}
