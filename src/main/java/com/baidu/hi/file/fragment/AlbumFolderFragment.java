/*
 * Shows the album folders of a file chooser as a list and lets the user open one. On creation the
 * fragment joins the application event bus and registers itself with the host activity; creating
 * its view shows a progress bar and asks FileDataLoader for album folders. The folders do not come
 * back as a return value: they arrive as a FileDataRetEvent in onGetFileData, which either puts
 * them into FolderAdapter or shows the empty view. Tapping a row passes that folder's callerId to
 * the host, which enters the next fragment. The two pending flags let updateArgs put off the view
 * reset and the reload until the fragment is next shown.
 */
package com.baidu.hi.file.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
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
import com.baidu.hi.entity.CallInfo;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileChooserHost;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 类说明：文件文件夹列表页
 */
public class AlbumFolderFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {
    /**
     * activity.
     */
    private Activity activity;
    /**
     * 列表视图.
     */
    private ListView listView;

    /**
     * 文件夹相关adapter.
     */
    private FolderAdapter folderAdapter;

    /**
     * activityHanle.
     */
    private FileChooserHost activityHandle;

    /**
     * 地址.
     */
    private String path;

    /**
     * 加载中.
     */
    private ProgressBar progressbar;

    /**
     * 空view.
     */
    private RelativeLayout emptyView;
    /**
     * 初始化操作.
     */
    private boolean initPending = true;
    /**
     * 加载列表.
     */
    private boolean loadPending = true;

    /**
     * 文件夹fragment.
     *
     * @param path 地址
     * @return 文件夹fragment
     */
    public static AlbumFolderFragment newInstance(String path) {
        // Stores the path under the "path" key, which onCreate reads back; a null path passed here
        // makes onCreate throw.
        AlbumFolderFragment fragment = new AlbumFolderFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("path", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterBus in onDestroy; between the two, FileDataRetEvents posted on the
        // bus reach onGetFileData.
        HiApplication.getInstance().registerBus(this);
        Bundle args = getArguments();
        if (args != null) {
            path = args.getString("path");
            // Only checked when arguments exist; a fragment created without newInstance skips the
            // check and keeps a null path.
            if (path == null) {
                throw new RuntimeException("paramter path should not be null");
            }
        }
        // The host is optional here: if the activity does not implement FileChooserHost,
        // activityHandle stays null and the host calls below and in onHiddenChanged are skipped.
        if (getActivity() instanceof FileChooserHost) {
            activityHandle = ((FileChooserHost) getActivity());
        }
        activity = getActivity();
        if (activityHandle != null) {
            activityHandle.setFragmentHandle(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_album_layout, container, false);
        listView = (ListView) view.findViewById(R.id.list_main);
        progressbar = (ProgressBar) view.findViewById(R.id.loading);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_list_view);
        // The adapter starts with a null list, so getCount reports 0 and the list stays empty
        // until onGetFileData supplies folders.
        folderAdapter = new FolderAdapter(activity, null);
        listView.setAdapter(folderAdapter);
        listView.setOnItemClickListener(this);
        // The pending flags are left true here, so the first onHiddenChanged with hidden false
        // resets the views and requests folders again unless updateArgs has cleared them.
        initViews();
        loadFolders();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Registering again on each show makes this fragment the host's current one before the
        // preview text is refreshed.
        if (!hidden && activityHandle != null) {
            //通知activity刷新到自己了
            activityHandle.setFragmentHandle(this);
            //通知activity更新预览文字
            activityHandle.updatePreviewView();
        }
        // Each flag runs its step once and then stays false until updateArgs sets it again.
        if (!hidden && initPending) {
            initViews();
            initPending = false;
        }
        if (!hidden && loadPending) {
            loadFolders();
            loadPending = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * Only the path and the two flags are kept; the flags take effect at the next onHiddenChanged
     * with hidden false, not right away.
     */
    public void updateArgs(String path, int sortType, int sortOrder, boolean initPending, boolean loadPending) {
        this.path = path;
        this.initPending = initPending;
        this.loadPending = loadPending;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the adapter's list directly by click position; the folder's callerId becomes a
        // string through concatenation with an empty string and is handed to the host as the key
        // of the fragment to enter.
        CallInfo file = folderAdapter.folders.get(i);
        if (file == null) {
            return;
        }
        activityHandle.enterFragment("" + file.callerId);
    }

    @Override
    public void refresh() {
    }

    // ------------------------------
    // Private Method
    // ------------------------------
    private void initViews() {
        // Everything is hidden first, so only the progress bar shows; the list stays hidden until
        // onGetFileData makes it visible.
        hideViews();
        progressbar.setVisibility(View.VISIBLE);
    }

    private void loadFolders() {
        // A new loader is made for each request; its result reaches this fragment only through
        // onGetFileData on the bus.
        new FileDataLoader().loadAlbumFolders(activity);
    }

    private void hideViews() {
        progressbar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 文件数据加载.
     *
     * @param event 文件数据加载结果.
     */
    @Subscribe
    public void onGetFileData(FileDataRetEvent event) {
        // A null event, a null folder list or any loadType other than 102 is ignored, as is any
        // path other than "virtual_album" below; this fragment's own path field is not compared.
        if (event == null || event.folderList == null || event.loadType != 102) {
            return;
        }
        if (!event.path.equals("virtual_album")) {
            return;
        }
        hideViews();
        // An empty result shows only the empty view and leaves the adapter's previous list behind
        // the hidden ListView.
        if (event.folderList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            // The event's list becomes the adapter's data directly, and notifyDataSetChanged makes
            // the ListView ask getCount and getView again.
            folderAdapter.folders = event.folderList;
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 文件夹adapter.
     */
    private class FolderAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by onGetFileData; it is null until the first result, and getCount
         * and getItem treat null as empty.
         */
        List<CallInfo> folders;
        private LayoutInflater inflater;
        private final Context context;

        FolderAdapter(Context context, List<CallInfo> folders) {
            this.context = context;
            this.folders = folders;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return folders == null ? 0 : folders.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || folders == null) {
                return null;
            }
            // Positions past the end are clamped to the last folder: with 3 folders, position 5
            // returns index 2; an empty list or a negative position gives null.
            int size = folders.size();
            if (size > position) {
                return folders.get(position);
            }
            if (size != 0) {
                return folders.get(size - 1);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            if (folders != null) {
                // Unlike getItem, the position is not clamped here; the id is the folder's
                // callerId, or 0 when there is no list.
                return folders.get(position).callerId;
            }
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderView folderView;
            if (convertView == null) {
                folderView = new FolderView();
                // Fetches the inflater again if the constructor could not obtain it.
                if (inflater == null) {
                    inflater = (LayoutInflater)
                            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                // Inflated without a parent, which is why the InflateParams lint warning is
                // suppressed; the holder is kept as the tag so recycled rows skip the findViewById
                // lookups.
                convertView = inflater.inflate(R.layout.photo_folder_item, null);
                folderView.cover = (ImageView) convertView.findViewById(R.id.photo_folder_cover);
                folderView.nameView = (TextView) convertView.findViewById(R.id.photo_folder_name);
                folderView.countView = (TextView) convertView.findViewById(R.id.photo_folder_count);
                convertView.setTag(folderView);
            } else {
                folderView = (FolderView) convertView.getTag();
            }

            CallInfo callInfo = folders.get(position);
            // A null entry skips all binding, so a recycled row keeps whatever it showed before.
            if (callInfo != null) {
                // The placeholder is set first so a recycled row does not keep the previous
                // folder's cover; a real image is requested only when endTime is non-zero, with
                // endTime as the key and 16 for video folders or 1 otherwise as the second
                // argument.
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.no_media, folderView.cover);
                if (callInfo.endTime != 0) {
                    if (callInfo.isVideo) {
                        ImageLoader2.getInstance().loadDefaultImageByKey(callInfo.endTime, 16, 3, 96, folderView.cover, "FileSendChooseAlbumFragment");
                    } else {
                        ImageLoader2.getInstance().loadDefaultImageByKey(callInfo.endTime, 1, 3, 96, folderView.cover, "FileSendChooseAlbumFragment");
                    }
                }
                // sessionId is the text shown as the folder name; a blank one sets empty text so a
                // recycled row does not keep an old name.
                if (StringUtil.isNotBlank(callInfo.sessionId)) {
                    folderView.nameView.setText(callInfo.sessionId);
                } else {
                    folderView.nameView.setText("");
                }
                // The callType value is formatted into the photo_folders_num string as the row's
                // count text.
                folderView.countView.setText(String.format(context.getString(R.string.photo_folders_num), callInfo.callType));
            }
            return convertView;
        }

        /**
         * Holds the three child views of one row so getView can rebind without searching the
         * layout again.
         */
        class FolderView {
            ImageView cover;
            TextView nameView;
            TextView countView;
        }
    }
}
