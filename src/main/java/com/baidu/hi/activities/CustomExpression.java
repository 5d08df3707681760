/*
 * Manages the user's custom emoticons in a draggable grid, with an edit mode for multi-select
 * deletion and drag-to-reorder. Each user action sets isSortChanged or isDeletedSelected, or
 * neither, and then calls initCustomExpressData. That call runs InitDataTask on the thread pool.
 * The task's background step either hands the pending change to ExpressionLogic or reloads mList.
 * Its UI-thread step pushes mList into the adapter and refreshes the count and the delete button.
 * mHandler handles messages 458755 and 458756 by toasting, hiding the loading overlay and
 * reloading. mList, mSelectedList and the flags are shared between the UI thread and the
 * background task.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.CustomExpressAdapter;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * this activity is for custom-express management
 */
public class CustomExpression extends BaseActivity {
	static final String TAG = "CustomExpression";
	NaviBar navibar;
	CustomExpressAdapter mAdapter;
	/**
	 * Written by the background task and read by the UI-thread listeners. Outside edit mode, its
	 * last element is the add placeholder with displayType 3.
	 */
	final List<CustomEmotion> mList = new CopyOnWriteArrayList<CustomEmotion>();
	/**
	 * Selected emotions keyed by md5, so an item is held once however often it is toggled. Reloads
	 * use it to carry each selection onto the freshly fetched beans.
	 */
	final Map<String, CustomEmotion> mSelectedList = new HashMap<String, CustomEmotion>();
	TextView mCountView;
	DynamicGridView mDraggableView;

	boolean isEditMode = false;
	/**
	 * isDeletedSelected and isSortChanged tell the next background run to pass a delete or a
	 * reorder to ExpressionLogic instead of reloading. That run clears the flag.
	 */
	boolean isDeletedSelected = false;
	boolean isSortChanged = false;
	private ViewStub mCommonLoadingStub;
	View mCommonLoadingView;
	private Button mDeletedBtn;

	@Override
	protected int getLayoutId() {
		return R.layout.custom_expresstion;
	}

	@Override
	protected void initView(Context context) {
		navibar = (NaviBar)findViewById(R.id.navibar_layout);
		mDraggableView = (DynamicGridView) findViewById(R.id.dynamic_grid);
		mCountView = (TextView) findViewById(R.id.count);
		mDeletedBtn = (Button) findViewById(R.id.delete_button);
	}

	@Override
	protected void initParam(Context context) {
		navibar.setForwardEnable(true);
		navibar.setForwardVisibility(View.VISIBLE);
		navibar.setForwardTitle(getResources().getString(
				R.string.cface_manage_edit));

		initCustomExpressData();
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 458755:
				int browSize = msg.arg1;
				int browOk = msg.arg2;
				// Both arguments at -1 only shows the overlay. Otherwise arg1 is the total and
				// arg2 the successful count. For example, 5 and 3 format the mixed message with 3
				// and 2, equal values give the success toast, and 0 successes gives the failure
				// toast.
				if (browSize == -1 && browOk == -1) {
					String tip = getString(R.string.cface_add_loading_msg);
					startCommonLoading(tip);
				} else {
					if (browSize == browOk) {
						Toast.makeText(CustomExpression.this,
								R.string.cface_add_loading_suc, Toast.LENGTH_SHORT)
								.show();
					} else if (browOk == 0) {
						Toast.makeText(CustomExpression.this,
								R.string.cface_add_loading_fail,
								Toast.LENGTH_SHORT).show();
					} else {
						String tip = String.format(getString(R.string.cface_add_suc_fail),
								browOk, browSize - browOk);
						Toast.makeText(CustomExpression.this, tip,
								Toast.LENGTH_SHORT).show();
					}
					dismissCommonLoading("");
					initCustomExpressData();
				}
				break;
			case 458756:
				// Only arg1 equal to 0 hides the overlay. Any other value reloads but leaves the
				// overlay shown.
				if (msg.arg1 == 0) {
					dismissCommonLoading("");
				}
				initCustomExpressData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected Handler initHandler() {
		return mHandler;
	}

	@Override
	protected void initListener(Context context) {
		navibar.setForwardListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, the toggle always leaves edit mode, drops any pending reorder or
				// delete, and shows the network error.
				if (!NetworkUtil.isConnected()) {
					startAndStopEditMode(false);
					isSortChanged = false;
					isDeletedSelected = false;
					dismissCommonLoading(getString(R.string.alert_network_error));
				} else {
					startAndStopEditMode(!isEditMode);
				}
				// Every toggle starts with an empty selection. The reload then rebuilds mList,
				// adding or removing the add item to match the new mode.
				mSelectedList.clear();
				initCustomExpressData();
			}
		});
		
		mDeletedBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LogUtil.d(TAG, "CFACE::Confirm DELETED: " + mSelectedList.size());
				final Context context = CustomExpression.this;
				DialogLogic.getInstance().showContextDialogIfActive(
						context, 
						context.getString(R.string.expression_delete_title),
						context.getString(R.string.cface_deleted_confirm), 
						context.getString(R.string.cface_deleted_cancel),
						context.getString(R.string.cface_deleted_ok),
						new DialogLogic.DialogCallback(){
							@Override
							public boolean leftLogic() {
								return true; //left is cancel
							}

							@Override
							public boolean rightLogic() {
								// Offline, the selection is discarded. Online, setting
								// isDeletedSelected before the reload makes that background run
								// pass mSelectedList to ExpressionLogic instead of fetching the
								// list.
								if (!NetworkUtil.isConnected()) {
									isSortChanged = false;
									isDeletedSelected = false;
									mSelectedList.clear();
									dismissCommonLoading(getString(R.string.alert_network_error));
								} else {
									isDeletedSelected = true;
									startCommonLoading(getString(R.string.capture_process));
								}
								startAndStopEditMode(false);
								initCustomExpressData();
								return true;
							}
						});
			}
		});
		
		mDraggableView.setUndoSupportEnabled(false);
		mDraggableView.setWobbleInEditMode(false);
		mDraggableView.setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				LogUtil.d(TAG, "CFACE::onActionDrop");
				mDraggableView.stopEditMode();
				// Order values run downward from the size. With 4 items, the first gets 4 and the
				// last gets 1. In edit mode mList holds no add item, so every entry here is a real
				// emotion.
				int size = mList.size();
				for (int i = 0; i < size; i++) {
					mList.get(i).setOrder(size - i);
					mList.get(i).setDisplayOrder(size - i);
				}
				// Makes the following background run send the new order instead of reloading,
				// which would overwrite the dragged order.
				isSortChanged = true;
				startCommonLoading(getString(R.string.capture_process));
				initCustomExpressData();
			}
		});
		
		mDraggableView.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
				LogUtil.d(TAG, "CFACE::onDragStarted:" + position);
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				LogUtil.d(TAG, "CFACE::onDragPositionsChanged:" + oldPosition + " TO " + newPosition);
				// Keeps mList in step with the grid as the dragged cell passes others: the item is
				// removed at the old index and reinserted at the new one.
				mList.add(newPosition, mList.remove(oldPosition));
			}
		});
		
		mDraggableView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {				
				LogUtil.d(TAG, "CFACE::setOnItemLongClickListener:" + position);
				boolean consumed = true;
				// Outside edit mode the long press is not consumed, so the grid's default handling
				// continues.
				if (!isEditMode) {
					consumed = false;
				} else {
					final CustomEmotion bean = mList.get(position);
					if (bean != null) {
						// displayType 3 is the "add" item, which cannot be dragged
						if (bean.displayType != 3) {
							mDraggableView.startEditMode(position);
						}
					}
				}
				return consumed;
			}
		});

		mDraggableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtil.d(TAG, "CFACE::setOnItemClickListener:" + position);
                final CustomEmotion bean = mList.get(position);
                if (bean != null) {
	                if (bean.displayType != 3) {
	                    if (isEditMode) {
	                        // At most 50 items can be selected. Deselecting is still allowed at
	                        // the cap.
	                        if (!bean.isSelected && mSelectedList.size() >= 50) {
	                            CommonUtils.showFormattedToast (R.string.photo_select_overnum_toast, 50);
	                        } else {
	                            bean.isSelected = !bean.isSelected;
	                            if (bean.isSelected) {
	                                mSelectedList.put(bean.getMd5(), bean);
	                            } else {
	                                mSelectedList.remove(bean.getMd5());
	                            }
	                            // 更新底部按钮显示
	                            updateBottomButton();
	                            mAdapter.set(mList);
	                            mAdapter.setEditMode(isEditMode);
	                            mAdapter.notifyDataSetChanged();
	                        }
	                    }
	                } else {
	                    // The count passed is mList.size() - 1, which is the number of existing
	                    // emotions without the add item.
	                    ImageUtils.openPhotoFoldersWithFaceCount(CustomExpression.this, mList.size() - 1, 1, 2, 
	                    		TAG);
	                }
                }
			}
		});
		
		mDraggableView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Image loading is paused while the grid is touched or flinging, and resumed
					// once it is idle.
					ImageLoader2.getInstance().resume();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					ImageLoader2.getInstance().pause();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					ImageLoader2.getInstance().pause();
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	protected void checkFling(int dir){
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			ret = true;
			// In edit mode, Back leaves edit mode and is consumed. Otherwise the key goes to the
			// superclass.
			if (isEditMode) {
				startAndStopEditMode(false);
				mSelectedList.clear();
				initCustomExpressData();
			}else{
				ret = false;
			}
		}
		if(!ret){
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	void startAndStopEditMode(boolean isEdit){
		if(isEdit){
			navibar.setForwardTitle(getResources().getString(
					R.string.cface_manage_cancel));
			isEditMode = true;
		}else{
			navibar.setForwardTitle(getResources().getString(
					R.string.cface_manage_edit));
			isEditMode = false;
		}
	}
	
	void startCommonLoading(String tip) {
		LogUtil.d(TAG, "CFACE::startCommonLoading: " + tip);
		// The stub is inflated on the first call only. On later calls the stub field is already
		// set, so the overlay is found again by its layout id after dismissCommonLoading has
		// cleared mCommonLoadingView.
		if (mCommonLoadingStub == null) {
			mCommonLoadingStub = (ViewStub) findViewById(R.id.common_loading_stub);
			if (mCommonLoadingStub != null) {
				mCommonLoadingView = mCommonLoadingStub.inflate();
			}
		}
		if (mCommonLoadingView == null) {
			mCommonLoadingView = findViewById(R.id.common_chat_loading_layout);
		}
		if (!TextUtils.isEmpty(tip)) {
			TextView loading_text = (TextView) mCommonLoadingView.findViewById(R.id.loading_text);
			if (loading_text != null) {
				loading_text.setText(tip);
			}
		}
		if (mCommonLoadingView != null) {
			mCommonLoadingView.setVisibility(View.VISIBLE);
			// Consuming every touch blocks the grid underneath while an operation is pending.
			mCommonLoadingView.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// consume all touches while loading
					return true;
				}
			});
		}
		// Disables the edit toggle until dismissCommonLoading enables it again.
		navibar.setForwardEnable(false);
	}
	
	void dismissCommonLoading(final String tip) {
		LogUtil.d(TAG, "CFACE::dismissCommonLoading: " + tip);
		// This method is also called from the background run, so the view changes are posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCommonLoadingView != null) {
					mCommonLoadingView.setVisibility(View.GONE);
					mCommonLoadingView = null;
				}
				navibar.setForwardEnable(true);
				if (!TextUtils.isEmpty(tip)) {
					Toast.makeText(CustomExpression.this, tip, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	static class InitDataTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Lets the activity be collected while the task runs. If it is gone, loadData returns null
		 * and applyResult does nothing.
		 */
		private final WeakReference<CustomExpression> activityRef;

		InitDataTask(CustomExpression context) {
			this.activityRef = new WeakReference<CustomExpression>(context);
		}

		@Override
		protected Integer doInBackground(String... params) {
			return loadData(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			applyResult(result);
		}

		protected Integer loadData(String... params) {
			CustomExpression activity = activityRef.get();
			return activity == null ? null : activity.initCustomExpressDataBg();
		}

		protected void applyResult(Integer result) {
			CustomExpression activity = activityRef.get();
			if (activity != null) {
				activity.initCustomExpressDataComplete();
			}
		}
	}

	void initCustomExpressData() {
		InitDataTask task = new InitDataTask(this);
		// A newly created task is always PENDING, so this check always passes and each call starts
		// a new task.
		if (task.getStatus() != AsyncTask.Status.RUNNING) {
			executeAsyncTask(task);
		}
	}

	Integer initCustomExpressDataBg() {
		LogUtil.i(TAG, "CFACE::initCustomExpressData isSortChanged:" + isSortChanged
				+ " isDeletedSelected: " + isDeletedSelected);
		// Offline, the flag is cleared and the run falls through to a reload, which restores the
		// order from before editing. Online, a copy of mList carrying the new order values goes to
		// deleteCustomFaces, and the method returns without reloading.
		if (isSortChanged) {
			// 网络未连接无法重新排序,直接恢复为编辑前的状态
			if (!NetworkUtil.isConnected()) {
				dismissCommonLoading(getString(R.string.alert_network_error));
				isSortChanged = false;
			} else {
				if (mList.size() > 0) {
					List<CustomEmotion> deleteList = new ArrayList<CustomEmotion>(mList);
					ExpressionLogic.getInstance().deleteCustomFaces(deleteList);
				}
				isSortChanged = false;
				return mList.size();
			}
		}
		// This branch is reached only when no online reorder returned first. It copies the
		// selected beans into a list for updateCustomFaceGroup, clears the selection, and returns
		// without reloading.
		if (isDeletedSelected) {
			if (mSelectedList.size() > 0) {
				List<CustomEmotion> deleteList = new ArrayList<CustomEmotion>();
				for (Map.Entry<String, CustomEmotion> entry : mSelectedList.entrySet()) {
					deleteList.add(entry.getValue());
				}
				ExpressionLogic.getInstance().updateCustomFaceGroup(deleteList);
				mSelectedList.clear();
			}
			isDeletedSelected = false;
			return mList.size();
		}
		
		//initialize the mList displayed
		List<CustomEmotion> customeList = ExpressionLogic.getInstance()
				.getCustomEmotions();

		// A null result leaves mList unchanged, while an empty one clears it. A non-empty result
		// takes each bean's isSelected from mSelectedList when its md5 is already there.
		if (customeList != null && customeList.size() > 0) {
			if (mSelectedList.size() > 0) {
				for (CustomEmotion bean : customeList) {
					if (mSelectedList.containsKey(bean.getMd5())) {
						bean.isSelected = mSelectedList.get(bean.getMd5()).isSelected;
					}
				} 
			}
			mList.clear();
			mList.addAll(customeList);
		} else if (customeList != null) {
			mList.clear();
		}

		// The add item is appended only outside edit mode.
		if (!isEditMode) {
			// trailing "add" item
			CustomEmotion plus = new CustomEmotion();
			plus.displayType = 3;
			mList.add(plus);
		}
		return mList.size();
	}

	void initCustomExpressDataComplete() {
		LogUtil.i(TAG, "CFACE::initCustomExpressData onPostExecute");
		// The adapter is created and attached on the first run. Later runs refill and refresh it.
		if (mAdapter != null && mDraggableView.getAdapter() != null) {
			mAdapter.set(mList);
			mAdapter.setEditMode(isEditMode);
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter = new CustomExpressAdapter(this, mList, 4);
			mAdapter.setEditMode(isEditMode);
			mDraggableView.setAdapter(mAdapter);
		}

		if (mCountView != null) {
			// Outside edit mode the add item is not counted. For example, 5 emotions make mList 6
			// long and display 5.
			int nums = isEditMode ? mList.size() : (mList.size() - 1);
			mCountView.setText(String.format(
					getString(R.string.cface_manage_size), nums));
		}

		// 更新底部按钮显示
		updateBottomButton();
	}

    private void executeAsyncTask(AsyncTask<String, Integer, Integer> task) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

	void updateBottomButton() {
		int number = mSelectedList.size();
		if (mDeletedBtn != null) {
			// The button is enabled only while something is selected, and its text shows how many
			// items are selected.
			if (number > 0) {
				mDeletedBtn.setEnabled(true);
				mDeletedBtn.setText(String.format(
						getString(R.string.cface_manage_deleted_nums), number));
			} else {
				mDeletedBtn.setEnabled(false);
				mDeletedBtn
						.setText(getString(R.string.cface_manage_deleted));
			}
		}
	}
}
