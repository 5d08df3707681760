/*
 * Lists cast devices in a RecyclerView and handles row taps, reconnect prompts and deletion. The
 * device list is a static field, so every adapter instance shares and edits the same list, and
 * getDevices exposes it to other code. In cast mode each row shows a cast-state icon, and tapping
 * a failed device opens a reconnect dialog that marks the device as retrying and hands it to
 * CastManager. Other taps go to the item click listener. Deleting goes through a confirmation
 * dialog, and count changes are reported to a CountChangeListener.
 */
package com.baidu.hi.hpOfficeScreen.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.hpOfficeScreen.WirelessScreenApplication;
import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.model.HiDevice;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * RecyclerView Adapter , ViewHolder, 用于投屏设备显示
 */
public class DeviceAdapter extends RecyclerView.Adapter {

	/**
	 * Static, and created only by the first constructor call; later adapters reuse the existing
	 * list and its contents.
	 */
	private static List<HiDevice> devices;
	private boolean castMode = false;
	private CountChangeListener countListener;
	private View.OnClickListener itemClickListener;

	public DeviceAdapter() {
		if (devices == null) {
			devices = new ArrayList<HiDevice>();
		}
	}

	@NonNull
	public static List<HiDevice> getDevices() {
		if (devices == null) {
			return Collections.emptyList();
		}
		return devices;
	}

	private void notifyCountChanged() {
		if (countListener != null) {
			countListener.onCountChanged(devices.size());
		}
	}

	public void setItemClickListener(View.OnClickListener listener) {
		this.itemClickListener = listener;
	}

	public void bindDevice(@NonNull final DeviceViewHolder holder, int position) {
		final HiDevice device = devices.get(position);
		holder.setCastMode(castMode);
		holder.bindHiDevice(device);

		if (itemClickListener != null) {
			holder.itemView.setOnClickListener(itemClickListener);
		}

		// Taps on the content area are throttled to one per second. The filter performs the normal
		// click itself and lets through only blocked taps, meaning cast mode is on and the device
		// has not succeeded. Those taps reach the subscriber, which offers a reconnect.
		com.jakewharton.rxbinding.view.RxView
				.clicks(holder.contentLayout)
				.throttleFirst(1, TimeUnit.SECONDS)
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.filter(new rx.functions.Func1<Void, Boolean>() {
					@Override
					public Boolean call(Void aVoid) {
						int adapterPosition = holder.getAdapterPosition();
						boolean blocked = false;
						if (adapterPosition != RecyclerView.NO_POSITION && castMode && !devices.get(adapterPosition).isSuccess()) {
							blocked = true;
						}
						// 投屏失败的设备不走普通点击，改为提示重连
						if (!blocked && itemClickListener != null) {
							// 传空，不使用这个参数
							itemClickListener.onClick(null);
						}
						return blocked;
					}
				})
				.subscribe(new rx.functions.Action1<Void>() {
					@Override
					public void call(Void aVoid) {
						// A device that is already retrying ignores further taps until its retry
						// ends.
						if (devices.get(holder.getAdapterPosition()).isRetry()) {
							LogUtil.w("WirelessAdapter", "wait retry finish " + device);
							return;
						}
						new ConfirmDialog.Builder(holder.getContext())
								.setMessageRes(R.string.OfficeCast_should_reconnect_remote_device)
								.setListener(new ConfirmDialog.EmptyActionListener() {
									@Override
									public void onRightClick() {
										LogUtil.w("WirelessAdapter", "retry && addDevice");
										// Setting retry before the row rebinds makes bindHiDevice
										// show the retry icon with the rotating animation while
										// CastManager reconnects.
										devices.get(holder.getAdapterPosition()).setRetry(true);
										notifyItemChanged(holder.getAdapterPosition());
										CastManager.getInstance().addDevice(devices.get(holder.getAdapterPosition()));
									}
								})
								.buildAndShow();
					}
				});

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ConfirmDialog.Builder(holder.getContext())
						.setMessageRes(R.string.OfficeCast_need_delete_remote_device)
						.setListener(new ConfirmDialog.EmptyActionListener() {
							@Override
							public void onRightClick() {
								// The position is read when the user confirms, not at bind time,
								// because rows may have moved or been removed while the dialog was
								// open.
								int adapterPosition = holder.getAdapterPosition();
								if (adapterPosition == RecyclerView.NO_POSITION) {
									return;
								}
								if (castMode) {
									// In cast mode the device is also removed from CastManager,
									// using the device captured at bind time.
									CastManager.getInstance().removeDevice(device);
								}
								devices.remove(adapterPosition);
								notifyCountChanged();
								notifyItemRemoved(adapterPosition);
							}
						})
						.buildAndShow();
			}
		});
	}

	public void setCountListener(CountChangeListener countListener) {
		this.countListener = countListener;
	}

	public void setCastMode(boolean castMode) {
		// Leaving cast mode marks every device as successful, so no row keeps the error background
		// or the reconnect behaviour.
		this.castMode = castMode;
		if (!this.castMode) {
			for (HiDevice device : devices) {
				device.setSuccess(true);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindDevice((DeviceViewHolder) holder, position);
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public void clear() {
		if (devices != null) {
			devices.clear();
			notifyCountChanged();
			notifyDataSetChanged();
		}
	}

	@NonNull
	public DeviceViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.plugin_adapter_main_device, parent, false);
		return new DeviceViewHolder(view);
	}

	public boolean addDevice(HiDevice device) {
		// Duplicates, judged by HiDevice equality, are rejected and reported by returning false.
		if (devices.contains(device)) {
			return false;
		}
		devices.add(device);
		notifyCountChanged();
		notifyItemInserted(getItemCount() - 1);
		return true;
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}

	public void removeDevice(HiDevice device) {
		// Rows are fully rebound rather than animated out; nothing happens if the device was not
		// in the list.
		if (devices.remove(device)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * ViewHolder实现
	 */
	public static class DeviceViewHolder extends RecyclerView.ViewHolder {

		private final TextView nameView;
		private final TextView locationView;
		private final DeviceStateView stateView;
		private final ImageView castStateIcon;
		private final View deleteButton;
		private final RelativeLayout contentLayout;
		/**
		 * Shared by all holders and loaded once, from the application context, on first use.
		 */
		private static Animation loadingAnimation;
		/**
		 * Set by setBackgroundRes; once it is true, bindHiDevice stops choosing the background and
		 * icon from the device state.
		 */
		private boolean backgroundApplied = false;
		/**
		 * Set by showFinished; selects the white success icon in the custom-background branch.
		 */
		private boolean finished = false;

		public DeviceViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.name);
			locationView = itemView.findViewById(R.id.location);
			stateView = itemView.findViewById(R.id.state_view);
			deleteButton = itemView.findViewById(R.id.btn_delete);
			castStateIcon = itemView.findViewById(R.id.cast_state);
			contentLayout = itemView.findViewById(R.id.layout_content);
		}

		public void setCastMode(boolean castMode) {
			// Cast mode shows the cast-state icon and hides the status dot; otherwise the reverse.
			castStateIcon.setVisibility(castMode ? View.VISIBLE : View.GONE);
			stateView.setVisibility(castMode ? View.GONE : View.VISIBLE);
		}

		public void setBackgroundRes(@DrawableRes int resId) {
			contentLayout.setBackgroundResource(resId);
			backgroundApplied = true;
		}

		public Context getContext() {
			return itemView.getContext();
		}

		/**
		 * 根据Hidevice更新状态显示
		 *
		 * @param device 要显示的设备，为空时不更新
		 */
		public void bindHiDevice(@Nullable HiDevice device) {
			if (device == null) {
				return;
			}
			nameView.setText(device.getName());
			locationView.setText(device.getLocation());
			stateView.updateState(device);
			if (!backgroundApplied) {
				// A successful device gets the normal background and either the success or the
				// retry icon; a failed device gets the error background and the retry icon.
				if (device.isSuccess()) {
					contentLayout.setBackgroundResource(R.drawable.plugin_main_item_bg);
					if (device.isRetry()) {
						castStateIcon.setImageResource(R.mipmap.plugin_ic_cast_retry);
					} else {
						castStateIcon.setImageResource(R.mipmap.plugin_ic_cast_success);
					}
				} else {
					castStateIcon.setImageResource(R.mipmap.plugin_ic_cast_retry);
					contentLayout.setBackgroundResource(R.drawable.plugin_main_item_bg_error);
				}
				LogUtil.d("WirelessAdapter", "bindHiDevice:" + device + ", VISIBLE=" + castStateIcon.getVisibility());
				// The rotating animation runs only while the device is retrying and the icon is
				// visible, that is, in cast mode. Otherwise any running animation is cleared,
				// which matters because holders are reused for other rows.
				if (device.isRetry() && (castStateIcon.getVisibility() == View.VISIBLE)) {
					if (loadingAnimation == null) {
						loadingAnimation = AnimationUtils.loadAnimation(
								WirelessScreenApplication.getInstance(),
								R.anim.plugin_rotate_anim);
					}
					castStateIcon.startAnimation(loadingAnimation);
				} else {
					castStateIcon.clearAnimation();
				}
			} else {
				// 自定义了背景：需要关闭动画
				castStateIcon.clearAnimation();
				if (finished) {
					castStateIcon.setImageResource(R.mipmap.plugin_ic_cast_success_white);
				} else {
					castStateIcon.setImageResource(R.mipmap.plugin_ic_cast_success);
				}
			}
		}

		/**
		 * 投屏成功之后显示
		 */
		public void showFinished() {
			// Gives the row its finished look. Because this goes through setBackgroundRes, later
			// binds on this holder keep that look instead of following the device state.
			finished = true;
			stateView.setStroke(true);
			hideDeleteButton();
			setBackgroundRes(R.drawable.plugin_wireless_code_bg_finished);
			nameView.setTextColor(Color.WHITE);
			locationView.setTextColor(Color.WHITE);
		}

		public void hideDeleteButton() {
			deleteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Receives the new list size after adds, confirmed deletions and clears made through this
	 * adapter.
	 */
	public interface CountChangeListener {
		void onCountChanged(int count);
	}
}
