/*
 * Shows the file transfer records for one chat target and keeps the rows current from event-bus
 * events. initParam registers the activity on the bus, reads the target type and gid from the
 * Intent and asks FilePresenter to load the list; the loaded list arrives as a
 * FileTransferingListGetEvent, which hides the loading bar and swaps the list into the adapter.
 * Progress and status events patch the matching record in place and repaint only its visible row,
 * found by its fid tag. Add and delete events reload the whole list. Row taps pause or resume
 * through FilePresenter, a long press offers delete, and onDestroy undoes the bus registration.
 */
package com.baidu.hi.file.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.file.otto.FileDeleteEvent;
import com.baidu.hi.file.otto.FileProgressEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.file.otto.FileTransferingListGetEvent;
import com.baidu.hi.file.transfer.FilePresenter;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.LogUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The bus handlers read transferingFileListAdapter and transferingFileListView, so initView must
 * have run before any event is delivered to this activity.
 */
public class TransferingFileListActivity extends BaseActivity implements View.OnClickListener {

    //返回按钮
    private ImageButton backBtn;

    //打开文件浏览器按钮
    private ImageButton openFileChooserBtn;

    private ListView transferingFileListView;

    private ProgressBar loadingPbr;

    private TransferingFileListAdapter transferingFileListAdapter;

    /**
     * Day strings computed once in onCreate and compared in bindView with each record's day
     * formatted as yyyy-MM-dd, so they only match if they use that form; a screen left open past
     * midnight keeps labelling relative to the day it was created.
     */
    String today;
    String yesterday;
    String dayBeforeYesterday;

    /**
     * Both come from Intent extras and fall back to -1 when absent; they are passed unchanged to
     * every FilePresenter call and to the file chooser.
     */
    int targetType;
    long gid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        today = DateUtils.getToday();
        yesterday = DateUtils.getYesterday();
        dayBeforeYesterday = DateUtils.getDayBeforeYesterday();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBus in initParam so the bus stops delivering events to a destroyed
        // activity.
        HiApplication.getInstance().unregisterBus(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_transfering_file_list;
    }

    @Override
    protected void initView(final Context context) {
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        openFileChooserBtn = (ImageButton) findViewById(R.id.open_file_chooser_btn);
        transferingFileListView = (ListView) findViewById(R.id.file_list_lsv);
        loadingPbr = (ProgressBar) findViewById(R.id.loading_bar);

        // Start with an empty list so getCount is 0 and the ListView is blank until the load event
        // replaces the list.
        List<FileTransferRecord> transferList = new ArrayList<>();
        transferingFileListAdapter = new TransferingFileListAdapter(this, transferList);
        transferingFileListView.setAdapter(transferingFileListAdapter);
    }

    @Override
    protected void initParam(final Context context) {
        HiApplication.getInstance().registerBus(this);
        Intent intent = getIntent();
        targetType = intent.getIntExtra("target_type", -1);
        gid = intent.getLongExtra("gid", -1);
        // The loaded records are taken from the FileTransferingListGetEvent handled in
        // onGetTransferingFileList below; this same call is repeated whenever a record is added or
        // deleted.
        FilePresenter.getInstance().loadTransferingFileList(gid);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        backBtn.setOnClickListener(this);
        openFileChooserBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn://返回
                finish();
                break;
            case R.id.open_file_chooser_btn://打开文件浏览器
                Intent sendFileIntent = new Intent(this, FileSendChooser.class);
                // The gid travels as the chat imid and targetType as the chat type, so files
                // picked there are sent to this same target.
                sendFileIntent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", gid);
                sendFileIntent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", targetType);
                startActivity(sendFileIntent);
                break;

        }
    }

    /**
     * 转存 更新进度
     */
    @Subscribe
    public void onGetFileProgress(FileProgressEvent event) {
        if (event == null || TextUtils.isEmpty(event.fid)) {
            LogUtil.E("TransferingFileListActivity", "onGetFileProgress|event=null or event.fid=null");
            return;
        }
        // Linear search by fid: the model's progress is always updated, but the view is only
        // touched when the row is on screen. If it is not visible the loop keeps going, and a
        // scrolled-in row later picks up the stored progress through bindView.
        for (FileTransferRecord transfer : transferingFileListAdapter.transferList) {
            if (transfer.getFid().equals(event.fid)) {
                transfer.setProgress(event.progress);
                //找到需要设置进度的文件
                View fileView = transferingFileListView.findViewWithTag(event.fid);
                if (fileView != null) {
                    ProgressBar progress = (ProgressBar) fileView.findViewById(R.id.item_progress);
                    progress.setProgress(event.progress);
                    // The secondary bar is what status 2 uses to show paused progress, so it is
                    // cleared while progress is running.
                    progress.setSecondaryProgress(0);
                    return;
                }
            }
        }
    }

    /**
     * 转存 状态更新
     */
    @Subscribe
    public void onGetFileStatusUpdate(FileStatusUpdateEvent event) {
        if (event == null || TextUtils.isEmpty(event.fid)) {
            LogUtil.E("TransferingFileListActivity", "onGetFileStatusUpdate|event=null");
            return;
        }
        for (FileTransferRecord transfer : transferingFileListAdapter.transferList) {
            if (transfer.getFid().equals(event.fid)) {
                // The status is stored on the record so a row rebound after scrolling matches what
                // is painted here.
                transfer.setStatus(event.status);
                // A transactionId of 0 is read as "not supplied" and keeps the record's existing
                // one.
                if(event.transactionId!=0){
                    transfer.setTransactionId(event.transactionId);
                }
                //找到需要更新状态的文件
                View fileView = transferingFileListView.findViewWithTag(event.fid);
                if (fileView != null) {
                    ImageView fileIcon = (ImageView) fileView.findViewById(R.id.item_icon);
                    ProgressBar progress = (ProgressBar) fileView.findViewById(R.id.item_progress);
                    // Mirrors ViewHolder.bindView and must stay in step with it: 1 shows the pause
                    // icon with primary progress, 2 the resume icon with progress moved to the
                    // secondary bar, 3 the selected icon with no bar, and 4, 5, 6, 8 and 9 the
                    // fail icon with no bar. Any other status leaves the row unchanged.
                    switch (transfer.getStatus()) {
                        case 1:
                            fileIcon.setImageResource(R.drawable.file_transfering_list_pause);
                            progress.setVisibility(View.VISIBLE);
                            progress.setProgress(transfer.getProgress());
                            progress.setSecondaryProgress(0);
                            break;
                        case 2:
                            fileIcon.setImageResource(R.drawable.file_transfering_list_resume);
                            progress.setVisibility(View.VISIBLE);
                            progress.setProgress(0);
                            progress.setSecondaryProgress(transfer.getProgress());
                            break;
                        case 3:
                            fileIcon.setImageResource(R.drawable.icon_object_selected);
                            progress.setVisibility(View.GONE);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            fileIcon.setImageResource(R.drawable.file_transfering_list_fail);
                            progress.setVisibility(View.GONE);
                            break;
                    }
                }
                // Stops after the first record with this fid, whether or not its row was visible.
                break;
            }
        }
    }

    /**
     * 转存
     */
    @Subscribe
    public void onGetFileAddTransfering(FileAddTransferingEvent event) {
        if (event == null || TextUtils.isEmpty(event.fid)) {
            LogUtil.E("TransferingFileListActivity", "onGetFileAddTransfering|event=null");
            return;
        }
        // Reloads the whole list rather than inserting the new record, so order and content come
        // from FilePresenter.
        FilePresenter.getInstance().loadTransferingFileList(gid);
    }

    /**
     * 删除转存记录
     */
    @Subscribe
    public void onGetFileDelete(FileDeleteEvent event) {
        if (event == null || TextUtils.isEmpty(event.fid)) {
            LogUtil.E("TransferingFileListActivity", "onGetFileDelete|event=null");
            return;
        }
        FilePresenter.getInstance().loadTransferingFileList(gid);
    }

    /**
     * 获取转存列表
     */
    @Subscribe
    public void onGetTransferingFileList(FileTransferingListGetEvent event) {
        if (event == null) {
            LogUtil.E("TransferingFileListActivity", "onGetFileDelete|event=null");
            return;
        }
        // The loading bar is hidden even when fileList is null; in that case the previous list
        // stays displayed.
        loadingPbr.setVisibility(View.GONE);
        if (event.fileList != null) {
            // The adapter keeps the event's list reference itself, so later in-place edits by the
            // progress and status handlers change that same list.
            transferingFileListAdapter.transferList = event.fileList;
            transferingFileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner class so its rows can read the activity's day strings, targetType and gid.
     */
    class TransferingFileListAdapter extends BaseAdapter {

        List<FileTransferRecord> transferList;
        final Context context;
        private final LayoutInflater inflater;

        TransferingFileListAdapter(Context context, List<FileTransferRecord> transferList) {
            this.context = context;
            this.transferList = transferList;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return transferList == null ? 0 : transferList.size();
        }

        @Override
        public Object getItem(int i) {
            // Clamps an index past the end to the last element: with size 3, i=5 returns item 2. A
            // negative index, a null list or an empty list gives null.
            if (i >= 0 && transferList != null) {
                int size = transferList.size();
                if (size > i) {
                    return transferList.get(i);
                } else if (size != 0) {
                    return transferList.get(size - 1);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final TransferingFileListAdapter.ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.file_transfering_list_item, viewGroup, false);
                holder = new TransferingFileListAdapter.ViewHolder();
                holder.itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
                holder.iconLayout = (RelativeLayout) view.findViewById(R.id.icon_layout);
                holder.itemIcon = (ImageView) view.findViewById(R.id.item_icon);
                holder.progressPbr = (ProgressBar) view.findViewById(R.id.item_progress);
                holder.nameTxt = (TextView) view.findViewById(R.id.item_name);
                holder.infoTxt = (TextView) view.findViewById(R.id.item_info);
                holder.timeTxt = (TextView) view.findViewById(R.id.item_time);
                view.setTag(holder);
            } else {
                holder = (TransferingFileListAdapter.ViewHolder) view.getTag();
            }
            // The fid goes on item_layout rather than on the root view, because the root's tag
            // already holds the ViewHolder. Recycled rows are retagged here, which keeps
            // findViewWithTag in the event handlers pointing at the current record.
            holder.itemLayout.setTag(transferList.get(i).getFid());
            holder.bindView(i);
            holder.bindListeners(i);
            return view;
        }

        class ViewHolder {

            RelativeLayout itemLayout;
            RelativeLayout iconLayout;
            ImageView itemIcon;
            ProgressBar progressPbr;
            TextView nameTxt;
            TextView infoTxt;
            TextView timeTxt;

            /**
             * Called on every getView, so a recycled row is fully repainted from the record for
             * position i.
             */
            void bindView(int i) {
                FileTransferRecord transfer = transferList.get(i);
                switch (transfer.getStatus()) {
                    case 1:
                        itemIcon.setImageResource(R.drawable.file_transfering_list_pause);
                        progressPbr.setVisibility(View.VISIBLE);
                        progressPbr.setProgress(transfer.getProgress());
                        progressPbr.setSecondaryProgress(0);
                        break;
                    case 2:
                        itemIcon.setImageResource(R.drawable.file_transfering_list_resume);
                        progressPbr.setVisibility(View.VISIBLE);
                        progressPbr.setProgress(0);
                        progressPbr.setSecondaryProgress(transfer.getProgress());
                        break;
                    case 3:
                        itemIcon.setImageResource(R.drawable.icon_object_selected);
                        progressPbr.setVisibility(View.GONE);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        itemIcon.setImageResource(R.drawable.file_transfering_list_fail);
                        progressPbr.setVisibility(View.GONE);
                        break;
                }
                nameTxt.setText(transfer.getName());//文件名称
                infoTxt.setText(Formatter.formatFileSize(context, transfer.getSize()));//文件大小
                //时间显示格式
                try {
                    // For a record from today only the clock time is shown, and yesterday or the
                    // day before show string resources. Older records drop the first two year
                    // digits, so yyyy-MM-dd becomes yy-MM-dd.
                    String transfterDay = DateUtils.formatWithThreadLocalFormat(transfer.getTime(), "yyyy-MM-dd");
                    if (transfterDay.equals(today)) {
                        timeTxt.setText(DateUtils.formatTimeMillis(transfer.getTime(), "HH:mm"));
                    } else if (transfterDay.equals(yesterday)) {
                        timeTxt.setText(R.string.yestoday);
                    } else if (transfterDay.equals(dayBeforeYesterday)) {
                        timeTxt.setText(R.string.day_before_yestoday);
                    } else {
                        timeTxt.setText(transfterDay.substring(2));
                    }
                } catch (Exception e) {
                    // Any failure while formatting shows the current clock time, not the record's
                    // time.
                    timeTxt.setText(DateUtils.formatTimeMillis(System.currentTimeMillis(), "HH:mm"));
                }
            }

            /**
             * Each bind replaces the listeners so they capture the record now at position i. The
             * status is read at click time, so changes made in place by onGetFileStatusUpdate are
             * seen.
             */
            void bindListeners(final int i) {
                final FileTransferRecord record = transferList.get(i);
                iconLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (record.getStatus()) {
                            case 1:
                                // Before pausing, the record's progress is synced from the primary
                                // bar, which the progress events keep current.
                                record.setProgress(progressPbr.getProgress());
                                FilePresenter.getInstance().pauseTransfer(record, targetType, gid);
                                break;
                            case 2:
                                // When paused, the progress lives in the secondary bar (see status
                                // 2 above), so it is copied back before resuming.
                                record.setProgress(progressPbr.getSecondaryProgress());
                                FilePresenter.getInstance().resumeTransfer(TransferingFileListActivity.this, record, targetType, gid);
                                break;
                            case 4:
                            case 5:
                                // Statuses 4 and 5 resume with whatever progress the record
                                // already holds. Statuses 3 and 8 fall through and do nothing.
                                FilePresenter.getInstance().resumeTransfer(TransferingFileListActivity.this, record, targetType, gid);
                                break;
                            case 6:
                            case 9:
                                Toast.makeText(TransferingFileListActivity.this, R.string.file_not_exsit, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
                itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The menu only holds a delete entry; types maps each dialog row index to
                        // its action code.
                        LongClickMenuBuilder builder = new LongClickMenuBuilder(context);
                        builder.addDeleteItem();
                        final String[] labels = builder.getLabels();
                        final Integer[] types = builder.getTypes();
                        DialogLogic.getInstance().showListDialogWithRequest(i, context,
                                record.getName(), labels, new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        // This i is the index of the clicked dialog row and
                                        // shadows the list position; code 21 is the delete entry
                                        // added above.
                                        switch (types[i]) {
                                            case 21:
                                                FilePresenter.getInstance().deleteTransferingFileFromDb(record, targetType, gid);
                                                break;
                                        }
                                    }
                                }
                        );
                        // Returning true consumes the long press so no ordinary click follows it.
                        return true;
                    }
                });
            }
        }
    }

}
