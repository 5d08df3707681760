/*
 * Shows the top level of the file chooser as a list loaded through
 * FileDataLoader.loadVirtualDirectories, and opens a virtual directory in the host when one of the
 * first four rows is tapped. The fragment registers on the application event bus in onCreate and
 * unregisters in onDestroy. Load results arrive through onGetFileData, which replaces the loading
 * state with either the list or the empty view. When the host only hides and reshows the fragment,
 * configure sets two flags, and on the next show onHiddenChanged resets the views and reloads the
 * data once each.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.local.FileItem;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileChooserHost;
import com.baidu.hi.file.view.FileSendChooser;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 发送文件界面的文件列表Fragment
 *
 */

public class FileListFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {

    private ListView listView;
    private FileAdapter adapter;
    private ProgressBar progressbar;
    private RelativeLayout emptyView;
    /**
     * Host activity cast to FileChooserHost; it stays null when the activity does not implement
     * that interface, and the visibility callbacks then skip every host call.
     */
    private FileChooserHost activityHandle;
    Activity activity;
    /**
     * One-shot flags read by onHiddenChanged; configure sets them, and each is cleared after the
     * reset or reload it triggers.
     */
    private boolean needsViewInit = true;
    private boolean needsDataLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before onCreateView starts loadFileData, so FileDataRetEvent
        // results can reach onGetFileData; the matching unregister is in onDestroy.
        HiApplication.getInstance().registerBus(this);
        if (getActivity() instanceof FileChooserHost) {
            activityHandle = (FileChooserHost) getActivity();
        }
        this.activity = getActivity();
        if (activityHandle != null) {
            // Tells the host which fragment is current; onHiddenChanged repeats this each time the
            // fragment is shown again.
            activityHandle.setFragmentHandle(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_main_layout, container, false);
        listView = (ListView) v.findViewById(R.id.list_main);
        progressbar = (ProgressBar) v.findViewById(R.id.loading);
        emptyView = (RelativeLayout) v.findViewById(R.id.empty_list_view);
        // The adapter starts with a null list, so getCount returns 0 and the list is empty until
        // onGetFileData supplies items.
        adapter = new FileAdapter(activity, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Puts the view in the loading state, then starts the request whose result is handled by
        // onGetFileData.
        initViews();
        loadFileData();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every show re-registers this fragment with the host and has the host refresh its
        // preview; the view reset and the reload below run only when configure asked for them.
        if (!hidden && activityHandle != null) {
            activityHandle.setFragmentHandle(this);
            activityHandle.updatePreviewView();
        }
        if (!hidden && needsViewInit) {
            initViews();
            // Cleared after use, so later shows without a new configure call do not reset the
            // views again.
            needsViewInit = false;
        }
        if (!hidden && needsDataLoad) {
            loadFileData();
            needsDataLoad = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * 设置参数，用于fragment不会被destroy的情况下重用
     *
     * @param needsViewInit 设置成true，重新设置页面为刷新状态
     * @param needsDataLoad 设置成true，重新进行数据拉取
     */
    public void configure(String path, int loadType, int dataType, boolean needsViewInit, boolean needsDataLoad) {
        // Nothing happens immediately; the next onHiddenChanged(false) consumes each flag once.
        this.needsViewInit = needsViewInit;
        this.needsDataLoad = needsDataLoad;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position alone picks the path passed to the host: 0 opens PATH_VIRTUAL_DOWNLOAD,
        // 1 opens "virtual_album", 2 opens PATH_VIRTUAL_MEMORY and 3 opens PATH_VIRTUAL_SD; any
        // other position does nothing. The tapped FileItem is not read, so these cases depend on
        // the order of the loaded list.
        switch (position){
            case 0:
                activityHandle.enterFragment(FileSendChooser.PATH_VIRTUAL_DOWNLOAD);
                break;
            case 1:
                activityHandle.enterFragment("virtual_album");
                break;
            case 2:
                activityHandle.enterFragment(FileSendChooser.PATH_VIRTUAL_MEMORY);
                break;
            case 3:
                activityHandle.enterFragment(FileSendChooser.PATH_VIRTUAL_SD);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新界面
     */
    @Override
    public void refresh() {

    }

    private void initViews() {
        // Resets to the loading state, with the progress bar and list visible and the empty view
        // hidden, until onGetFileData chooses between the list and the empty view.
        hideAllViews();
        progressbar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    // 读取文件列表
    private void loadFileData() {
        // A new loader is created on each call; nothing is returned here, and the outcome is
        // handled when a matching FileDataRetEvent reaches onGetFileData.
        new FileDataLoader().loadVirtualDirectories(activity);
    }

    private void hideAllViews() {
        progressbar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 接收到获取文件列表的通知
     *
     * @param retEvent 返回事件
     */
    @Subscribe
    public void onGetFileData(FileDataRetEvent retEvent) {
        // The other chooser fragments subscribe to the same event type, so this one accepts only
        // events that carry a file list, have path "*" and have loadType 102; every other event is
        // ignored.
        if (retEvent == null || retEvent.fileList == null) {
            return;
        }
        if(!"*".equals(retEvent.path)){
            return;
        }
        if(retEvent.loadType != 102){
            return;
        }
        hideAllViews();
        // An empty result shows only the empty view and keeps the previous adapter list. A
        // non-empty result replaces the adapter's list reference and redraws the rows.
        if (retEvent.fileList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            adapter.fileList = retEvent.fileList;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over a FileItem list that may be null. getItemId returns 0 for every row, so row ids
     * carry no meaning, and onItemClick works from the position.
     */
    private class FileAdapter extends BaseAdapter {
        final Context context;
        List<FileItem> fileList;
        LayoutInflater inflater;

        FileAdapter(Context context, List<FileItem> fileList) {
            this.context = context;
            this.fileList = fileList;
            // The inflater comes from the enclosing fragment's activity, not from the context
            // argument; getView falls back to the context only if this inflater is null.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList == null ? null : fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileViewHolder holder;
            // View holder pattern: a new row stores its icon and name views in its tag, so a
            // recycled row skips the findViewById calls.
            if (convertView == null) {
                holder = new FileViewHolder();
                if (inflater == null) {
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(R.layout.main_foler_item, parent, false);
                holder.iconView = (ImageView) convertView.findViewById(R.id.file_icon);
                holder.fileNameView = (TextView) convertView.findViewById(R.id.file_name);
                convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }
            FileItem item = fileList.get(position);
            if (item != null) {
                // A blank fileName leaves whatever text the recycled row already had, while the
                // icon is set for every non-null item.
                if(!TextUtils.isEmpty(item.fileName)) {
                    holder.fileNameView.setText(item.getFileName());
                }
                holder.iconView.setImageResource(item.iconResId);
            }
            return convertView;
        }

        class FileViewHolder {
            ImageView iconView;
            TextView fileNameView;
        }
    }
}
