/*
 * Drives a screen-casting page where the user types a six-digit code, shown as seven characters
 * with a space, finds the matching receiver, and starts or stops sharing through MainPresenter and
 * the CastManager singleton. The code field is bound to a custom PasswordKeyboardView instead of
 * the system keyboard. Its text-change pipeline enables the cast button at exactly seven
 * characters and runs searchDevice. A found device appears on a lazily inflated status card, and
 * on auto-connect confirmOccupy refreshes every listed room before sharing. Extra rooms come back
 * from MeetingSearchActivity into DeviceAdapter, whose static device list is polled every five
 * seconds while not casting. Background events arrive as messages on UIHandler, and setRecording
 * resets the layout whenever the casting state flips.
 */
package com.baidu.hi.hpOfficeScreen.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.hi.apssdk.ConfigStore;
import com.baidu.hi.apssdk.HandlerRegistry;
import com.baidu.hi.hpOfficeScreen.listener.CastEventListener;
import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.async.NetworkCheckTask;
import com.baidu.hi.hpOfficeScreen.auth.CommonUtil;
import com.baidu.hi.hpOfficeScreen.auth.DeviceRefreshTask;
import com.baidu.hi.hpOfficeScreen.auth.DeviceRegistry;
import com.baidu.hi.hpOfficeScreen.auth.DisplayUtil;
import com.baidu.hi.hpOfficeScreen.auth.NetworkUtil;
import com.baidu.hi.hpOfficeScreen.util.NoActionModeCallback;
import com.baidu.hi.hpOfficeScreen.auth.TaskExecutor;
import com.baidu.hi.hpOfficeScreen.model.HiDevice;
import com.baidu.hi.hpOfficeScreen.presenter.MainPresenter;
import com.baidu.hi.hpOfficeScreen.presenter.ScreenView;
import com.baidu.hi.hpOfficeScreen.widget.ConfirmDialog;
import com.baidu.hi.hpOfficeScreen.widget.DeviceAdapter;
import com.baidu.hi.hpOfficeScreen.widget.PasswordKeyboardView;
import com.baidu.hi.hpOfficeScreen.widget.ToastUtil;
import com.baidu.hi.utils.LogUtil;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class MainActivity extends BaseActivity implements View.OnClickListener, ScreenView, DeviceAdapter.CountChangeListener {
    private static final String TAG = "wireless.MainActivity";

    /**
     * Static, so it outlives this instance. It is set when a search finds a device whose code
     * matches the input, and reset to null by setRecording(false) and onDestroy.
     */
    public static HiDevice currentDevice;
    private TextView wirelessTime;
    private Button wirelessButton;
    private TextView wirelessTitle;
    private EditText screenCodeEdit;
    private RecyclerView deviceRecyclerView;
    private LinearLayout screenCodeLayout;
    private PasswordKeyboardView keyboardView;
    private MainPresenter wirelessPresenter;
    /**
     * Created at field initialisation so it already exists when onCreate registers it with
     * HandlerRegistry. The same instance is handed to NetworkCheckTask.
     */
    private UIHandler messageHandler = new UIHandler(this);
    private CastManager castManager = CastManager.getInstance();
    private ViewStub screenStatusStub;
    private DeviceAdapter deviceAdapter;
    private DeviceAdapter.DeviceViewHolder screenStatusHolder;
    private Timer roomRefreshTimer;
    private View mainLayout;
    private View reminderView;
    private View addMeetingButton;
    private Dialog guideDialog;
    private ConfigStore preferences;
    /**
     * Limit on rooms in the adapter before the add-meeting button hides. It defaults to 4 and may
     * be replaced by the remoteCount intent extra in autoConnect; zero or less hides the button at
     * once.
     */
    private int remoteCount = 4;
    /**
     * Pixel distance the keyboard container slides when shown or hidden, computed once in onCreate
     * from 144 dp.
     */
    private int keyboardSlideDistance;

    /**
     * Preference key whose stored value marks the guide dialog as already shown; a missing value
     * reads back as the -1 default.
     */
    private final String guideKey = "KEY_WIRELESS_GUIDE";

    private void bindBackButton() {
        // throttleFirst keeps the first tap in each 100 ms window and drops the rest, so a quick
        // double tap acts once.
        RxView.clicks(findViewById(R.id.title_back))
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        onBackPressed();
                    }
                });
    }

    private void bindHelpButton() {
        RxView.clicks(findViewById(R.id.help))
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        wirelessPresenter.openChat();
                    }
                });
    }

    /**
     * Wires four input streams. A tap on the background hides the keyboard and re-searches. Taps
     * on the code row or field, and focus gained, show the keyboard. Every text change
     * re-validates the code.
     */
    private void bindInputListeners() {
        //进行刷新设备的操作
        RxView.clicks(mainLayout)
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        // The keyboard is hidden first, then the search re-runs; searchDevice
                        // returns early and shows the code row if the button is still disabled.
                        setKeyboardVisible(false);
                        refreshDeviceSearch();
                    }
                });

        //输入区域的点击操作
        RxView.clicks(screenCodeLayout)
                .mergeWith(RxView.clicks(screenCodeEdit))
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        setKeyboardVisible(true);
                    }
                });

        RxView.focusChanges(screenCodeEdit)
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {

                    @Override
                    public void call(Boolean hasFocus) {
                        // Only gaining focus opens the keyboard; losing focus leaves it as it is.
                        if (hasFocus) {
                            setKeyboardVisible(true);
                        }
                    }
                });

        //查询设备
        RxTextView.textChanges(screenCodeEdit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CharSequence>() {

                    @Override
                    public void call(CharSequence text) {
                        // While a share runs, the field is not checked, so the button keeps the
                        // disconnect state set by setRecording.
                        if (wirelessPresenter.isScreenRunning()) {
                            return;
                        }

                        // The field expects the formatted code: six digits plus one space, seven
                        // characters in all, e.g. 123 456.
                        if (text.toString().length() == 0) {
                            // An empty field shrinks to 14 dip and disables the button; the button
                            // background is left as it was.
                            screenCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            wirelessButton.setEnabled(false);
                        } else {
                            screenCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
                            // One to six characters means the code is incomplete, so the button is
                            // disabled and greyed.
                            if (text.toString().length() < 7) {
                                wirelessButton.setEnabled(false);
                                wirelessButton.setBackgroundResource(R.drawable.plugin_button_bg_disable);
                            } else if (text.toString().length() == 7) {
                                // At exactly seven, the button is enabled before searchDevice
                                // runs, because searchDevice returns at once when the button is
                                // disabled.
                                wirelessButton.setEnabled(true);
                                wirelessButton.setBackgroundResource(R.drawable.plugin_button_selector);
                                setKeyboardVisible(false);//隐藏键盘
                                searchDevice(false);//没有会议室 不显示
                            } else {
                                // Past seven, the text is cut back to seven and the cursor put at
                                // the end. This setText fires the listener again, which then takes
                                // the length-seven branch.
                                screenCodeEdit.setText(text.toString().substring(0, 7));
                                screenCodeEdit.setSelection(7);
                            }
                        }
                    }
                });
    }

    /**
     * Callable from any thread; the work is posted to the UI thread. It animates the keyboard's
     * parent container, not the keyboard view itself. It returns early when the container is
     * already in the requested state, so repeated calls do not restart the slide.
     */
    @AnyThread
    private void setKeyboardVisible(final boolean visible) {
        CommonUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final View parentView = (View) keyboardView.getParent();

                if (visible) {
                    if (parentView.getVisibility() == View.GONE) {
                        parentView.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }

                    // Slides up from keyboardSlideDistance below its resting place to 0 over 200
                    // ms. The container is made visible first so the slide can be seen.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, keyboardSlideDistance, 0f);
                    translateAnimation.setDuration(200);
                    parentView.startAnimation(translateAnimation);

                    translateAnimation.setAnimationListener(new AnimationEndListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Once the slide ends, the page is scrolled to its bottom end now that
                            // the keyboard takes up space.
                            ScrollView scrollView = (ScrollView) findViewById(com.hpplay.hpcastsdk.R.id.scrollView);
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    if (parentView.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    // Slides down by keyboardSlideDistance. The container is set to GONE only in
                    // onAnimationEnd, so it stays visible while it moves.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, keyboardSlideDistance);
                    translateAnimation.setDuration(200);
                    parentView.startAnimation(translateAnimation);

                    translateAnimation.setAnimationListener(new AnimationEndListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            parentView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Any existing timer is cancelled before anything else, so at most one polling timer exists. A
     * cancelled Timer cannot be scheduled again, hence a new one each time. With status true,
     * refreshRoomInfo runs every 5000 ms after a first delay of 5000 ms, on the timer's own thread
     * rather than the UI thread.
     */
    private void toggleRoomRefresh(boolean status) {
        if (roomRefreshTimer != null) {
            roomRefreshTimer.cancel();
        }
        if (!status) {
            return;
        }
        roomRefreshTimer = new Timer();
        roomRefreshTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                LogUtil.w(TAG, "updateRoomInfo cycle!");
                refreshRoomInfo();
            }
        }, 5000, 5000);
    }

    /**
     * 设备刷新后自动连接设备
     *
     * @param autoConnect 刷新后 是否需要自动连接设备
     */
    private void searchDevice(final boolean autoConnect) {
        // The enabled flag stands for a complete seven-character code. Without it, the code row is
        // shown again and no search is made.
        if (!wirelessButton.isEnabled()) {
            updateScreenCodeVisibility(true);//重新输入密码
            LogUtil.w(TAG, "checkScreenCode Enabled:" + wirelessButton.isEnabled());
            return;
        }
        // Spaces are removed, so 123 456 becomes 123456 for both the search and the match.
        final String screenCode = getServiceIp();

        castManager.searchDevice(this, screenCode, new CastEventListener() {

            @Override
            public void onUpdateRemoteDeviceList(List<HappyCastDevice> deviceList) {
                // Only the first device in the returned list is considered. An empty list leaves
                // device null and falls to the else branch.
                HiDevice device = null;
                super.onUpdateRemoteDeviceList(deviceList);
                if (!deviceList.isEmpty()) {
                    device = new HiDevice(deviceList.get(0));
                }
                // The first result must also match the code that was searched for; otherwise it is
                // treated as not found.
                if (device != null && device.matchesCode(screenCode)) {
                    LogUtil.d(TAG, "search info: " + device);
                    currentDevice = device;
                    showDeviceStatus(device);

                    // Only the auto-connect path goes on to connect; a plain refresh just shows
                    // the status card.
                    if (autoConnect) {
                        confirmOccupy(device);
                    }
                } else {
                    if (autoConnect) {
                        // With auto-connect, the no-match case is reported by a toast; a plain
                        // refresh stays silent.
                        ToastUtil.show(R.string.OfficeCast_meeting_exist);
                    }
                }
            }
        });
    }

    /**
     * visible true shows the code row and hides the status card; false does the reverse. A
     * disabled button, meaning an incomplete code, always forces the code row visible. Before the
     * status card is first inflated, only the code row is touched.
     */
    private void updateScreenCodeVisibility(boolean visible) {
        if (screenStatusHolder != null) {
            if (!wirelessButton.isEnabled()) {
                screenCodeLayout.setVisibility(View.VISIBLE);
                screenStatusHolder.itemView.setVisibility(View.GONE);
            } else {
                screenCodeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                screenStatusHolder.itemView.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        } else {
            screenCodeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted to the UI thread, so the presenter's loading indicator is shown or dismissed there
     * whichever thread calls.
     */
    @AnyThread
    private void setConnecting(final boolean connecting) {
        CommonUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (connecting) {
                    wirelessPresenter.showLoading(R.string.plugin_connecting);
                } else {
                    wirelessPresenter.dismissLoading();
                }
            }
        });
    }

    /**
     * 刷新设备状态后连接设备，有设备被占用时先弹框确认
     *
     * @param device 选择设备
     */
    private void confirmOccupy(@NonNull final HiDevice device) {
        // The loading indicator stays up while every adapter device is refreshed. It is dismissed
        // here only when a confirmation dialog is needed.
        setConnecting(true);

        // The task receives an array of the adapter's devices taken when this call is made. The
        // runnable is its completion callback.
        new DeviceRefreshTask(getActivity(), new Runnable() {

            @Override
            @UiThread
            public void run() {
                // Refresh results are in, so the list is redrawn before the busy checks read the
                // statuses.
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
                int messageRedId = R.string.OfficeCast_need_occupy;

                // A dialog is needed if the chosen device is busy or, failing that, if any listed
                // room is busy; the first busy room found ends the scan.
                boolean show = device.getStatus() == HiDevice.STATUS.BUSY;

                if (!show) {
                    for (HiDevice hiDevice : DeviceAdapter.getDevices()) {
                        if (hiDevice.getStatus() == HiDevice.STATUS.BUSY) {
                            show = true;
                            break;
                        }
                    }
                } else if (DeviceAdapter.getDevices().isEmpty()) {
                    messageRedId = R.string.OfficeCast_used_tips;
                }

                if (show) {
                    setConnecting(false);

                    // Sharing starts only if the user takes the dialog's right-hand action; the
                    // loading indicator is already dismissed either way.
                    new ConfirmDialog.Builder(MainActivity.this).setMessageRes(messageRedId).setListener(new ConfirmDialog.EmptyActionListener() {

                        @Override
                        public void onRightClick() {
                            wirelessPresenter.startScreenShare();
                        }
                    }).buildAndShow();
                } else {
                    // No busy device, so sharing starts at once with the loading indicator still
                    // showing.
                    wirelessPresenter.startScreenShare();
                }
            }
        }).execute(DeviceAdapter.getDevices().toArray(new HiDevice[DeviceAdapter.getDevices().size()]));
    }

    /**
     * 显示单个设备状态
     *
     * @param device 设备
     */
    @AnyThread
    private void showDeviceStatus(final HiDevice device) {
        // Posted to the UI thread. The device is taken out of the room list so it appears only on
        // the single status card, and the card then replaces the code row.
        CommonUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (deviceAdapter != null) {
                    deviceAdapter.removeDevice(device);
                }
                // A ViewStub can be inflated only once, so the card and its click subscription are
                // created on the first call and reused afterwards.
                if (screenStatusHolder == null) {
                    View view = screenStatusStub.inflate();
                    screenStatusHolder = new DeviceAdapter.DeviceViewHolder(view);
                    screenStatusHolder.showFinished();
                    RxView.clicks(screenStatusHolder.itemView)
                            .filter(new Func1<Void, Boolean>() {

                                @Override
                                public Boolean call(Void aVoid) {
                                    // Taps are ignored while casting. Otherwise, tapping the card
                                    // reopens the code row and keyboard to enter a new code.
                                    return !wirelessPresenter.isRecording();
                                }
                            }).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Void>() {

                                @Override
                                public void call(Void aVoid) {
                                    updateScreenCodeVisibility(true);//刷新密码校验
                                    setKeyboardVisible(true);
                                }
                            });
                }

                screenStatusHolder.setCastMode(wirelessPresenter.isRecording());
                screenStatusHolder.bindHiDevice(device);
                updateScreenCodeVisibility(false);
            }
        });
    }

    /**
     * Runs from initData and on each new intent. It syncs the UI to the casting state and applies
     * remoteCount. Then it either fills in and connects a code passed in the wirelessCode extra
     * or, when no code is given, may show the guide once.
     */
    private void autoConnect() {
        setRecording(wirelessPresenter.isRecording());

        String code = getIntent().getStringExtra("wirelessCode");
        remoteCount = getIntent().getIntExtra("remoteCount", remoteCount);

        if (remoteCount <= 0) {
            addMeetingButton.setVisibility(View.GONE);
        }

        LogUtil.w(TAG, "autoConnect code=" + code + ", remoteCount=" + remoteCount);
        // Only a six-character code is accepted; anything else, including null, goes straight to
        // the guide check.
        if (code != null && code.length() == 6) {
            if (wirelessPresenter.isRecording()) {
                HiDevice device = castManager.getCurrentDevice();
                //当前正在连接的设备，第二次投屏就不做处理了
                if (device == null || !device.matchesCode(code)) {
                    castManager.stopHPOfficeCastService();
                } else {
                    return;
                }
            }

            if (deviceAdapter != null) {
                deviceAdapter.clear();
            }

            // Reformats to the seven-character form the text watcher expects, e.g. 123456 becomes
            // 123 456.
            String newCode = code.substring(0, 3) + " " + code.substring(3, 6);
            screenCodeEdit.setText(newCode);
            wirelessButton.setBackgroundResource(R.drawable.plugin_button_selector);
            // Clearing the extra means this intent's code is acted on only once.
            getIntent().putExtra("wirelessCode", (String) null);//清空，只处理一次
            // The button is enabled here directly, since searchDevice returns at once when it is
            // disabled. Leaving it to the text watcher would not do, because its observeOn
            // delivery may come later.
            wirelessButton.setEnabled(true);
            searchDevice(true);//需要自动连接设备
        } else if ((remoteCount > 0) && (preferences.getDouble(guideKey, -1) < 0)) {
            showGuideDialog();
            preferences.putDouble(guideKey, 1);
        }

        // Room polling runs only while not casting.
        toggleRoomRefresh(!wirelessPresenter.isRecording());
    }

    /**
     * 投屏按钮和添加会议室按钮点击
     */
    private void bindConnectButtons() {
        // throttleLast delivers the last tap of each two-second window at the window's end, so a
        // tap can act up to two seconds later and a burst counts as one.
        RxView.clicks(wirelessButton)
                .throttleLast(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        // While casting, the button disconnects, asking first if CastManager
                        // reports any connected device. Otherwise, the network is checked before
                        // connecting.
                        if (wirelessPresenter.isRecording()) {
                            //断开连接
                            if (castManager.getDeviceCount() > 0) {
                                new ConfirmDialog.Builder(getActivity()).setMessageRes(R.string.OfficeCast_exit_tips).setListener(new ConfirmDialog.EmptyActionListener() {

                                    @Override
                                    public void onRightClick() {
                                        wirelessPresenter.stopScreenShare();
                                    }
                                }).buildAndShow();
                            } else {
                                wirelessPresenter.stopScreenShare();
                            }
                        } else {
                            //开始连接
                            if (!NetworkUtil.isConnected()) {
                                ToastUtil.show(R.string.plugin_network_disabled);//网络断开链接
                                return;
                            }

                            setConnecting(true);
                            // The network check runs on TaskExecutor with messageHandler.
                            // UIHandler's 1001 case reads a result flag, hides the loading and
                            // searches with auto-connect when the flag is true.
                            TaskExecutor.getInstance().execute(new NetworkCheckTask(messageHandler, null));
                        }
                    }
                });

        RxView.clicks(addMeetingButton)
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {

                    @Override
                    public void call(Void aVoid) {
                        // Rooms are refreshed first. Then MeetingSearchActivity opens under
                        // request code 1001 with the current casting flag, and its pick comes back
                        // through onActivityResult.
                        refreshDeviceSearch();//先刷新会议室
                        Intent intent = new Intent(MainActivity.this, MeetingSearchActivity.class);
                        intent.putExtra("KEY_MEETING_STATUS", wirelessPresenter.isRecording());
                        startActivityForResult(intent, 1001);
                    }
                });
    }

    /**
     * Called from the polling timer's thread. Nothing is done when the list is empty; otherwise
     * every listed device is refreshed and the list is redrawn in the task's callback.
     */
    private void refreshRoomInfo() {
        if (deviceAdapter == null || deviceAdapter.getItemCount() <= 0) {
            return;
        }
        new DeviceRefreshTask(getActivity(), new Runnable() {

            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        }).execute(DeviceAdapter.getDevices().toArray(new HiDevice[DeviceAdapter.getDevices().size()]));
    }

    private void refreshDeviceSearch() {
        searchDevice(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.plugin_activity_main;
    }

    @Override
    protected void initContent(int color) {
        // The color argument is not used; the title bar color comes from getContentMode.
        findViewById(com.hpplay.hpcastsdk.R.id.title).setBackgroundColor(getContentMode());
    }

    @Override
    protected void initViews() {
        wirelessTime = (TextView) findViewById(R.id.wireless_time);
        wirelessButton = (Button) findViewById(R.id.wireless_button);
        wirelessTitle = (TextView) findViewById(R.id.wireless_title);
        screenCodeEdit = (EditText) findViewById(R.id.wireless_screen_code);
        keyboardView = (PasswordKeyboardView) findViewById(R.id.keyboard_view);
        deviceRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mainLayout = findViewById(R.id.main_layout);
        screenStatusStub = (ViewStub) findViewById(R.id.wireless_screen_status);
        reminderView = findViewById(R.id.wireless_reminder);
        addMeetingButton = findViewById(R.id.btn_add_meeting);
        screenCodeLayout = (LinearLayout) findViewById(R.id.layout_screen_code);
    }

    @Override
    protected void initData() {
        // Blocking the selection action mode stops long-press copy and paste on the code field.
        screenCodeEdit.setCustomSelectionActionModeCallback(new NoActionModeCallback());//屏蔽长按事件
        // Posting waits until the views are laid out, so the scroll reaches the real bottom.
        screenCodeEdit.post(new Runnable() {

            @Override
            public void run() {
                ScrollView scrollView = (ScrollView) findViewById(com.hpplay.hpcastsdk.R.id.scrollView);
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // setShowSoftInputOnFocus is called by reflection so the system keyboard stays hidden when
        // the field gains focus. If the call fails, input type 0 is the fallback, which also keeps
        // the system keyboard from opening.
        try {
            // 禁止输入框弹出系统软键盘
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(screenCodeEdit, false);
        } catch (Exception e) {
            screenCodeEdit.setInputType(0);
        }
        keyboardView.setEditText(screenCodeEdit);

        if (wirelessPresenter.isScreenRunning()) {
            ((View) keyboardView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) keyboardView.getParent()).setVisibility(View.VISIBLE);
        }

        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter();
        // The activity is both the count listener, which hides the add button at the limit, and
        // the item click listener, which re-searches on a tap.
        deviceAdapter.setCountListener(this);
        deviceAdapter.setItemClickListener(this);
        deviceRecyclerView.setAdapter(deviceAdapter);

        // autoConnect may fill the field from the intent. If CastManager already has a device, its
        // code then overwrites the field and a plain search refreshes the card.
        autoConnect();

        HiDevice device = castManager.getCurrentDevice();
        if (device != null) {
            String code = device.getCode();
            // Same formatting as autoConnect, e.g. 654321 becomes 654 321.
            String newCode = code.substring(0, 3) + " " + code.substring(3, 6);
            screenCodeEdit.setText(newCode);
            refreshDeviceSearch();
        }

        LogUtil.d(TAG, "onCreate device=" + device);
    }

    @Override
    protected int getContentMode() {
        // The title color comes from the title extra when present. A missing extra, or one
        // Color.parseColor cannot parse, falls back to the title color resource.
        try {
            String color = getIntent().getStringExtra("title");
            if (color == null) {
                return getResources().getColor(R.color.plugin_title);
            } else {
                return Color.parseColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResources().getColor(R.color.plugin_title);
    }

    public void clearDeviceList() {
        if (deviceAdapter != null) {
            deviceAdapter.clear();
        }
    }

    @Override
    public void onCountChanged(int count) {
        // With remoteCount 4, for example, the button hides once the list holds 4 rooms and shows
        // again at 3.
        addMeetingButton.setVisibility(count >= remoteCount ? View.GONE : View.VISIBLE);
    }

    /**
     * 获取输入框内容
     */
    @Override
    public String getServiceIp() {
        // Returns the typed code without spaces, or null while the field has not been found yet.
        if (screenCodeEdit != null) {
            return screenCodeEdit.getText().toString().replace(" ", "");
        }
        return null;
    }

    @Override
    public void onHelpAvailable() {
        findViewById(R.id.help).setVisibility(View.VISIBLE);
    }

    private void showGuideDialog() {
        // The dialog is built once and reused; tapping anywhere on its content dismisses it.
        if (guideDialog == null) {
            guideDialog = new Dialog(this, R.style.Guide_Dialog);
            View contentView = LayoutInflater.from(this)
                    .inflate(R.layout.plugin_guide, null);
            guideDialog.setContentView(contentView);

            Window dialogWindow = guideDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawableResource(R.color.plugin_guide_dialog_background);
            }

            contentView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    guideDialog.dismiss();
                }
            });
        }
        guideDialog.show();
    }

    @Override
    protected void bindListeners() {
        bindConnectButtons();
        bindInputListeners();
        bindHelpButton();
        bindBackButton();
    }

    @Override
    public void updateTime(String pcCode) {

    }

    @Override
    public void setRecording(boolean isWireless) {
        // The single place that switches the screen between casting and idle. Casting gives an
        // enabled stop-styled button, a hidden keyboard and no polling. Idle clears the field,
        // shows the code row and keyboard, clears currentDevice, dismisses loading and turns
        // polling on.
        LogUtil.w(TAG, "updateWirelessView:" + isWireless);

        if (deviceAdapter != null) {
            deviceAdapter.setCastMode(isWireless);
        }
        if (screenStatusHolder != null) {
            screenStatusHolder.setCastMode(isWireless);
        }
        wirelessTitle.setText(isWireless ? R.string.OfficeCast_status_casting : R.string.plugin_screen_before);
        // Top padding is 70 dp while casting; when idle it is 50 dp, with 10 dp at the bottom.
        wirelessTitle.setPadding(0, CommonUtil.dpToPx(this, isWireless ? 70 : 50), 0, isWireless ? 0 : CommonUtil.dpToPx(this, 10));
        wirelessButton.setText(isWireless ? R.string.plugin_disconnect : R.string.plugin_start_wireless);
        // When idle the button starts disabled until a full code is typed.
        wirelessButton.setEnabled(isWireless);
        wirelessButton.setBackgroundResource(isWireless ? R.drawable.plugin_button_bg_stop : R.drawable.plugin_button_bg_disable);

        if (isWireless) {
            setKeyboardVisible(false);
        } else {
            screenCodeEdit.setText(null);
            updateScreenCodeVisibility(true);//重新输入密码
            setKeyboardVisible(true);
            currentDevice = null;
            wirelessPresenter.dismissLoading();
        }

        toggleRoomRefresh(!isWireless);
    }

    @Override
    public void onClick(View v) {
        // Item clicks from DeviceAdapter are ignored while casting; otherwise they hide the
        // keyboard and re-search.
        if (!wirelessPresenter.isRecording()) {
            setKeyboardVisible(false);//隐藏键盘
            refreshDeviceSearch();
        }
    }

    /**
     * 刷新相关
     */
    private void onDeviceStatusChanged(int type, String code, HiDevice.STATUS status, boolean isSuccess) {
        // type 1 applies the status to CastManager's current device on the status card. Any other
        // type looks up the room in the adapter list by code.
        LogUtil.w(TAG, "type=" + type + ", code=" + code + ", status=" + status + ", isSuccess=" + isSuccess);

        if (type == 1) {
            HiDevice device = castManager.getCurrentDevice();

            // Nothing changes until the card exists. The retry flag is always cleared for the
            // current device.
            if (device != null && screenStatusHolder != null) {
                device.setRetry(false);
                device.setSuccess(isSuccess);
                device.setStatus(status);
                screenStatusHolder.bindHiDevice(device);
                LogUtil.w(TAG, "deviceStatusChange:" + device);
            }
        } else {
            // index counts positions in the static list. Only the first matching room is updated
            // and redrawn.
            int index = 0;

            for (HiDevice device : DeviceAdapter.getDevices()) {
                if (device.matchesCode(code)) {
                    device.setSuccess(isSuccess);
                    device.setStatus(status);

                    // Retry is offered only for a failed room while idle; success or an active
                    // cast clears it.
                    if (!isSuccess && !wirelessPresenter.isRecording()) {
                        device.setRetry(true);
                    } else {
                        device.setRetry(false);
                    }

                    deviceAdapter.notifyItemChanged(index);
                    LogUtil.w(TAG, "deviceStatusChange:" + device + ", index=" + index);
                    return;
                }

                index++;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is registered here, before setup, and unregistered in onDestroy.
        HandlerRegistry.getInstance().registerHandler(messageHandler);

        preferences = ConfigStore.getInstance(this, null);
        keyboardSlideDistance = DisplayUtil.dpToPx(this, 144);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            String pluginVersionName = packageInfo.versionName;
            LogUtil.e(TAG, "pluginVersionName:" + pluginVersionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The presenter is created and bound before super.onCreate; initData, bindListeners and
        // autoConnect all dereference wirelessPresenter. Plugin parameters load only after the
        // base setup.
        wirelessPresenter = new MainPresenter(getActivity(), this);
        wirelessPresenter.bindPluginService();
        super.onCreate(savedInstanceState);
        wirelessPresenter.loadPluginParam();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new extras that autoConnect reads; without it the
        // previous intent's values would be used.
        setIntent(intent);
        autoConnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter listens only between onStart and onStop.
        wirelessPresenter.setListening(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        wirelessPresenter.setListening(false);
    }

    @Override
    protected void onResume() {
        // Forces the system keyboard hidden each time the page resumes; the code is entered on the
        // custom keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The static field is cleared so it does not keep a device past this instance. The timer
        // is cancelled so polling stops.
        currentDevice = null;
        super.onDestroy();

        if (roomRefreshTimer != null) {
            roomRefreshTimer.cancel();
        }
        wirelessPresenter.onDestroy();
        HandlerRegistry.getInstance().unregisterHandler(messageHandler);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 会议室搜索返回后添加设备，其余结果交给 presenter 处理
     *
     * @param requestCode 标签
     * @param resultCode  结果
     * @param data        数据
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; any returned KEY_SCREEN_CODE is looked up in
        // DeviceRegistry. A device the adapter accepts is also added to the running cast when
        // casting. All other request codes go to the presenter.
        if (requestCode == 1001) {
            if (data != null) {
                String code = data.getStringExtra("KEY_SCREEN_CODE");
                HiDevice device = DeviceRegistry.getInstance().getDevice(code);
                //设备添加成功的话，直接投屏
                if (device != null && deviceAdapter.addDevice(device)) {
                    if (wirelessPresenter.isRecording()) {//直接投屏
                        LogUtil.w(TAG, "search && addDevice");
                        CastManager.getInstance().addDevice(device);
                    }
                }
            }
        } else {
            wirelessPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Static nested class holding an explicit activity reference; messages are dispatched to that
     * activity's methods by message code.
     */
    private static class UIHandler extends Handler {

        private MainActivity activity;

        private UIHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // One code clears the room list, 1001 carries a result flag for connecting, and the
            // third carries a device status update read from its bundle.
            switch (msg.what) {
                case 15728641:
                    activity.clearDeviceList();
                    break;
                case 1001:
                    activity.setConnecting(false);
                    Bundle bundleData = msg.getData();
                    boolean connected = bundleData.getBoolean("result");
                    if (connected) {
                        activity.searchDevice(true);
                    } else {
                        ToastUtil.show(R.string.plugin_connect_baidu_wifi);
                    }
                    break;
                case 15728642:
                    Bundle data = msg.getData();
                    int type = data.getInt("type");
                    String code = data.getString("code");
                    // state arrives as an int and is turned into a STATUS by statusOf; type, code
                    // and success pass straight to onDeviceStatusChanged.
                    HiDevice.STATUS status = HiDevice.statusOf(data.getInt("state"));
                    boolean isSuccess = data.getBoolean("success");
                    activity.onDeviceStatusChanged(type, code, status, isSuccess);
                    break;
                default:
                    break;
            }
        }
    }
}
