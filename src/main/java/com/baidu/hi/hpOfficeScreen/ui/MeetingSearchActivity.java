/*
 * Lets the user type a keyword to search for cast devices and returns the chosen one to the
 * caller. Each text change restarts a 200 ms Timer; when it fires, searchDevices checks the
 * network and asks CastManager to search, and deviceListener posts the results back to the list's
 * thread. DeviceSearchAdapter shows those devices, or a single empty row when text is entered but
 * nothing is found. Picking a device that is not yet added registers it in DeviceRegistry and
 * finishes with its screen code, and the meeting flag adds a confirmation step first.
 */
package com.baidu.hi.hpOfficeScreen.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.hpOfficeScreen.auth.DeviceRegistry;
import com.baidu.hi.hpOfficeScreen.auth.NetworkUtil;
import com.baidu.hi.hpOfficeScreen.auth.ToastUtil;
import com.baidu.hi.hpOfficeScreen.cast.CastManager;
import com.baidu.hi.hpOfficeScreen.listener.CastEventListener;
import com.baidu.hi.hpOfficeScreen.local.R;
import com.baidu.hi.hpOfficeScreen.model.HiDevice;
import com.baidu.hi.hpOfficeScreen.widget.ConfirmDialog;
import com.baidu.hi.hpOfficeScreen.widget.DeviceAdapter;
import com.baidu.hi.hpOfficeScreen.widget.DeviceStateView;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MeetingSearchActivity extends BaseActivity implements TextWatcher {
    /**
     * Read from the KEY_MEETING_STATUS extra; when true, picking a device that is not yet added
     * asks for confirmation first.
     */
    private boolean meetingStatus;
    private EditText searchInput;
    private View clearButton;
    private RecyclerView resultList;

    /**
     * Debounce timer; replaced on every keystroke and cancelled in onDestroy.
     */
    private Timer searchTimer;
    private DeviceSearchAdapter resultAdapter;

    /**
     * Called from the Timer thread; an empty key ends the search early, and so does an offline
     * network, which also shows a toast.
     */
    @AnyThread
    private void searchDevices(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // 检测网络
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.plugin_network_disabled);
            return;
        }
        CastManager.getInstance().searchDevice(this, key, deviceListener);
    }

    private void connectDevice(HiDevice hiDevice, int position) {
        Intent intent = new Intent();
        // Registers the device, then hands the resulting screen code back under KEY_SCREEN_CODE
        // with RESULT_OK and closes.
        String screenCode = DeviceRegistry.getInstance().addDevice(hiDevice);
        intent.putExtra("KEY_SCREEN_CODE", screenCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private CastEventListener deviceListener = new CastEventListener() {
        @Override
        public void onUpdateRemoteDeviceList(final List<HappyCastDevice> devices) {
            super.onUpdateRemoteDeviceList(devices);
            // Results are applied on the list's thread; if the input was cleared in the meantime
            // they are discarded, so the cleared state stays.
            resultList.post(new Runnable() {
                @Override
                public void run() {
                    if (searchInput.getText().length() == 0) {
                        return;
                    }
                    resultAdapter.setDevices(HiDevice.fromHappyCastDevices(devices));
                }
            });
        }
    };

    @Override
    protected void initViews() {
        resultList = (RecyclerView) findViewById(R.id.recyclerView);
        searchInput = (EditText) findViewById(R.id.edit_search);
        clearButton = findViewById(R.id.search_delete);
    }

    @Override
    protected void initContent(int contentMode) {

    }

    @Override
    protected void initData() {
        meetingStatus = getIntent().getBooleanExtra("KEY_MEETING_STATUS", false);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultAdapter = new DeviceSearchAdapter();
        resultList.setAdapter(resultAdapter);
    }

    @Override
    protected int getContentMode() {
        return 0;
    }

    @Override
    protected void bindListeners() {
        searchInput.addTextChangedListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.plugin_activity_meeting_search;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button is shown only while there is text.
        clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
        // Cancelling the previous timer means only the last change within 200 ms triggers a
        // search; typing "ab" quickly searches "ab" once, and never "a".
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        final String key = searchInput.getText().toString();
        // Cleared input empties the adapter without searching; isEmptyResult is false then, so the
        // list shows no rows.
        if (TextUtils.isEmpty(key)) {
            resultAdapter.setDevices(null);
            return;
        }
        // A new Timer is made per change because a cancelled Timer cannot schedule again.
        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                searchDevices(key);
            }
        }, 200L);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    protected void onDestroy() {
        // Keeps a pending search from running after the activity is gone.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        super.onDestroy();
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        private EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, locationView, flagAddedView;
        private DeviceStateView stateView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            locationView = (TextView) itemView.findViewById(R.id.location);
            stateView = (DeviceStateView) itemView.findViewById(R.id.state_view);
            flagAddedView = (TextView) itemView.findViewById(R.id.flag_added);
        }
    }

    private class DeviceSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Null before the first result arrives and after the input is cleared.
         */
        private List<HiDevice> devices;

        /**
         * True when text is present but the search returned nothing; it drives both the single
         * empty row and view type 1.
         */
        private boolean isEmptyResult() {
            return searchInput.getText().length() != 0 && (devices == null || devices.isEmpty());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plugin_empty_view, parent, false);
                holder = new EmptyViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.plugin_item_device_search, parent, false);
                holder = new DeviceViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DeviceViewHolder) {
                final DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
                // Bound rows of this holder type are device rows only, so the position indexes
                // devices directly.
                final HiDevice hiDevice = devices.get(position);
                deviceHolder.nameView.setText(hiDevice.getName());
                deviceHolder.locationView.setText(hiDevice.getLocation());
                deviceHolder.stateView.updateState(hiDevice);
                // The row is marked as added when the device is already in DeviceAdapter's list or
                // equals MainActivity's current device.
                deviceHolder.flagAddedView.setVisibility(
                        DeviceAdapter.getDevices().contains(hiDevice) || hiDevice.equals(MainActivity.currentDevice)
                                ? View.VISIBLE : View.GONE);
                deviceHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read again at click time, since the list may have
                        // changed after binding; NO_POSITION means the row is mid-update, and the
                        // click is ignored.
                        final int vh = deviceHolder.getAdapterPosition();
                        if (vh == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Three outcomes: in a meeting with a new device, a confirmation dialog
                        // appears and its right button connects; a new device otherwise connects
                        // at once; an already-added device just closes the screen.
                        if (meetingStatus && deviceHolder.flagAddedView.getVisibility() == View.GONE) {
                            final HiDevice clickedDevice = devices.get(vh);
                            String should_connect_remote_device =
                                    getString(R.string.OfficeCast_should_connect_remote_device);
                            new ConfirmDialog.Builder(MeetingSearchActivity.this).setMessage(
                                    getString(R.string.plugin_connect_meeting_placeholder,
                                            should_connect_remote_device, clickedDevice.getName(),
                                            clickedDevice.getLocation()))
                                    .setListener(new ConfirmDialog.EmptyActionListener() {
                                        @Override
                                        public void onRightClick() {
                                            connectDevice(clickedDevice, vh);
                                        }
                                    }).buildAndShow();
                            return;
                        }
                        if (deviceHolder.flagAddedView.getVisibility() == View.GONE) {
                            connectDevice(devices.get(vh), vh);
                        } else {
                            finish();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Text "a" with no devices gives 1 empty row, three found devices give 3 rows, and
            // cleared text with null devices gives 0.
            if (isEmptyResult()) {
                return 1;
            } else if (devices != null) {
                return devices.size();
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (isEmptyResult()) {
                return 1;
            }
            // Device rows use the default type 0, which matches the else branch in
            // onCreateViewHolder.
            return super.getItemViewType(position);
        }

        /**
         * Replaces the list reference and rebinds every row.
         */
        public void setDevices(@Nullable List<HiDevice> devices) {
            this.devices = devices;
            notifyDataSetChanged();
        }
    }
}
