/*
 * Lists the entries of one directory, filtered to one file type, and lets the user open subfolders
 * and pick files for the host activity. Creating the view shows a progress bar and asks
 * FileDataLoader for the files; the result arrives later as a FileDataRetEvent and is accepted
 * only when its path and file type match this fragment's. Directory rows go through onItemClick to
 * the host's enterFragment. File rows toggle selection through the host's add and remove calls,
 * and the adapter mirrors the host's answer in each FileItem's isSelected flag and its checkbox.
 * Tapping a file's icon opens FShareActivity with that file.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.data.FileDataLoader;
import com.baidu.hi.file.local.FileItem;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.file.view.FileChooserHost;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.IconRoundImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明：文件列表页
 */
public class FileChooseListFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable {
    /**
     * 日志标示
     */
    private static final String TAG = "FileSendChooseListFragment";
    /**
     * 主 listview
     */
    private ListView listView;
    /**
     * 主地址栏
     */
    private TextView pathView;
    /**
     * 没有文件情况.
     */
    private RelativeLayout emptyView;
    /**
     * 文件列表adpater.
     */
    private FileListAdapter fileAdapter;
    /**
     * 父acivity：负责切换fragment.
     */
    FileChooserHost activityHandle;
    /**
     * 文件夹地址.
     */
    private String path;
    /**
     * 文件类型.
     */
    private FILE_TYPE fileType;
    /**
     * 是否显示地址栏.
     */
    private boolean showPath;
    /**
     * 初始化.
     */
    private boolean initPending = true;
    /**
     * 列表加载.
     */
    private boolean loadPending = true;
    /**
     * 今天.
     */
    String today;
    /**
     * 昨天.
     */
    String yesterday;
    /**
     * 前天.
     */
    String dayBeforeYesterday;
    /**
     * 加载中.
     */
    private ProgressBar progressbar;
    /**
     * activity.
     */
    private Activity activity;

    /**
     * 文件列表fragment.
     *
     * @param path     地址
     * @param fileType 文件类型
     * @param showPath 是否显示地址栏
     * @return 文件列表fragment
     */
    public static FileChooseListFragment newInstance(String path, FILE_TYPE fileType, boolean showPath) {
        // The file type is stored as its code and rebuilt in onCreate with FILE_TYPE.parse, so
        // fileType must not be null here; a null path makes onCreate throw.
        FileChooseListFragment fragment = new FileChooseListFragment();
        Bundle bundle = new Bundle(3);
        bundle.putString("path", path);
        bundle.putInt("file_type", fileType.getCode());
        bundle.putBoolean("show_path", showPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
        // All setup, including the host lookup and the day strings, depends on arguments being
        // present; without them activityHandle, fileType and the day strings stay null.
        if (getArguments() != null) {
            path = getArguments().getString("path");
            if (path == null) {
                throw new RuntimeException("paramter path should not be null");
            }
            fileType = FILE_TYPE.parse(getArguments().getInt("file_type"));
            showPath = getArguments().getBoolean("show_path");
            if (getActivity() instanceof FileChooserHost) {
                activityHandle = (FileChooserHost) getActivity();
            }
            activity = getActivity();
            if (activityHandle != null) {
                activityHandle.setFragmentHandle(this);
            }
            // The three day strings are captured once here and compared with each file's formatted
            // date in bindItem, so a list kept open across midnight still labels files against the
            // day it was created.
            today = DateUtils.getToday();
            yesterday = DateUtils.getYesterday();
            dayBeforeYesterday = DateUtils.getDayBeforeYesterday();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list_layout, container, false);
        listView = (ListView) view.findViewById(R.id.list_file_list);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_list_view);
        progressbar = (ProgressBar) view.findViewById(R.id.loading);
        pathView = (TextView) view.findViewById(R.id.path);
        View line = view.findViewById(R.id.divider);
        // An empty list rather than null, so getItemViewType, which reads fileList without a null
        // check, can run before any data arrives.
        List<FileItem> list = new ArrayList<>();
        fileAdapter = new FileListAdapter(activity, list);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(this);
        // The divider is hidden together with the path bar when showPath is false.
        if (!showPath) {
            pathView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
        // The pending flags are not cleared here, so the first onHiddenChanged with hidden false
        // shows the progress bar and requests the files again unless updateArgs set them false.
        initViews();
        loadFiles();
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
            loadFiles();
            loadPending = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * After this, onGetFileData accepts only events for the new path, and the load for it runs at
     * the next onHiddenChanged with hidden false when loadPending is true.
     */
    public void updateArgs(String path, int sortType, int sortOrder, boolean initPending, boolean loadPending) {
        this.path = path;
        this.initPending = initPending;
        this.loadPending = loadPending;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only directory rows act here; file rows carry their own click listener from
        // bindClickListener, which handles the tap itself. A directory with an empty path is
        // logged and ignored.
        FileItem file = fileAdapter.fileList.get(i);
        if (file.isDirectory) {
            if (TextUtils.isEmpty(file.filePath)) {
                LogUtil.e(TAG, "initListener-fileList.get-null");
                return;
            }
            activityHandle.enterFragment(file.filePath);
        }
    }

    @Override
    public void refresh() {
    }

    // ------------------------------
    // Private Method
    // ------------------------------
    private void initViews() {
        // Unlike the album list, the list is made visible together with the progress bar.
        hideViews();
        progressbar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    private void loadFiles() {
        // Nothing is returned; the result comes back as a FileDataRetEvent to onGetFileData, which
        // matches it by path and file type.
        new FileDataLoader().loadFiles(path, fileType);
    }

    private void hideViews() {
        progressbar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 文件数够加载.
     *
     * @param event 文件数据
     */
    @Subscribe
    public void onGetFileData(FileDataRetEvent event) {
        // Events with no list or no path are dropped before the path comparison below.
        if (event == null || event.fileList == null || TextUtils.isEmpty(event.path)) {
            return;
        }
        // Several of these fragments can be subscribed at once; each keeps only the event for its
        // own path, its own file type and loadType 102.
        if (event.loadType != 102 || !path.equals(event.path) || fileType != event.fileType) {
            return;
        }
        hideViews();
        pathView.setText(event.path);
        // An empty result shows the empty view and leaves the previous list in the adapter;
        // otherwise the event's list becomes the adapter's data.
        if (event.fileList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            fileAdapter.fileList = event.fileList;
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 文件列表listview 的adapter.
     */
    private class FileListAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by onGetFileData; the holders and click listeners read it by
         * position at the moment they run.
         */
        List<FileItem> fileList;
        final Context context;
        final LayoutInflater inflater;

        @Override
        public Object getItem(int i) {
            return getFileItem(i);
        }

        FileListAdapter(Context context, List<FileItem> fileList) {
            this.context = context;
            this.fileList = fileList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        public FileItem getFileItem(int position) {
            if (position < 0 || fileList == null) {
                return null;
            }
            int size = fileList.size();
            // Out-of-range positions clamp to the last item: with 4 items, position 6 returns
            // index 3; an empty list or a negative position yields null.
            return size > position ? fileList.get(position) : size != 0 ? fileList.get(size - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position itself is the id, so an id points to a different item once the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            if (convertView == null) {
                // Type 1 is a file row and 0 a directory row; since getViewTypeCount returns 2, a
                // recycled convertView always carries a holder of the matching class in its tag.
                if (getItemViewType(position) == 1) {
                    holder = new FileItemHolder();
                } else {
                    holder = new FolderItemHolder();
                }
                convertView = holder.createView(null, parent);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // Binding runs on every call, new or recycled, so listeners are set again with the
            // current position.
            holder.bindItem(position);
            holder.bindAction(position);
            if (getItemViewType(position) == 1) {
                // Only file rows get a row-wide click listener; directory rows have none, so their
                // taps reach onItemClick.
                bindClickListener(convertView, holder, position);
            }
            return convertView;
        }

        private void bindClickListener(View convertView, final ItemHolder holder, final int position) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FileItem file = fileList.get(position);
                    // A file counts as selected if its own flag or the host says so. The host's
                    // return value decides the result: only 31 from remove clears the checkbox and
                    // flag, only 21 from add sets them, and any other value leaves both unchanged.
                    if (file.isSelected || activityHandle.isFileElementSelected(file.filePath)) {
                        if (activityHandle.removeFileElement(file.filePath) == 31) {
                            holder.setChecked(false);
                            file.isSelected = false;
                        }
                    } else {
                        if (activityHandle.addFileElement(file.filePath) == 21) {
                            holder.setChecked(true);
                            file.isSelected = true;
                        }
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // A row is a directory row exactly when isDirectory is true; every other entry is a
            // file row.
            final FileItem file = fileList.get(position);
            if (file.isDirectory) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Each row type supplies its own view creation, data binding, extra actions and checkbox
         * update, so getView can treat both alike.
         */
        private abstract class ItemHolder {
            protected abstract View createView(View view, ViewGroup root);

            protected abstract void bindItem(int position);

            protected abstract void bindAction(int position);

            protected abstract void setChecked(boolean value);

        }

        class FileItemHolder extends ItemHolder {

            CheckBox checkBox;
            TextView nameView;
            TextView infoView;
            TextView timeView;
            LinearLayout selectContainer;
            IconRoundImageView iconImg;

            public int getLayoutRes() {
                return R.layout.file_item;
            }

            @Override
            public View createView(View view, ViewGroup root) {
                // The inflater is set in the constructor; when it is null the passed view is
                // returned, which from getView is null.
                if (inflater == null) {
                    return view;
                }
                view = inflater.inflate(getLayoutRes(), root, false);
                selectContainer = (LinearLayout) view.findViewById(R.id.file_selected_container);
                checkBox = (CheckBox) view.findViewById(R.id.file_selected);
                iconImg = (IconRoundImageView) view.findViewById(R.id.file_icon);
                nameView = (TextView) view.findViewById(R.id.file_name);
                infoView = (TextView) view.findViewById(R.id.item_info);
                timeView = (TextView) view.findViewById(R.id.item_time);
                view.setTag(this);
                return view;
            }

            @Override
            public void bindItem(int position) {
                final FileItem file = fileList.get(position);
                if (file == null) {
                    LogUtil.e("FileSendChooseListFragment.FileListAdapter", "initItemView-fileList.get-null");
                    return;
                }
                // The checkbox follows the host's selection, not the item's isSelected flag, so a
                // rebound row shows what the host holds; with no host it shows unchecked.
                if (activityHandle == null || !activityHandle.isFileElementSelected(file.filePath)) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
                int fileResId = FileUtil.getFileIconResId(file.fileType);
                iconImg.setImageResource(fileResId);
                String extension = FileUtil.getFileExtension(file.fileName);
                iconImg.setFileInfo(file.fileType, extension, false);
                // Tapping the selection area follows the same toggle rule as the row listener in
                // bindClickListener, including the checks for 31 and 21.
                selectContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (file.isSelected || activityHandle.isFileElementSelected(file.filePath)) {
                            if (activityHandle.removeFileElement(file.filePath) == 31) {
                                checkBox.setChecked(false);
                                file.isSelected = false;
                            }
                        } else {
                            if (activityHandle.addFileElement(file.filePath) == 21) {
                                checkBox.setChecked(true);
                                file.isSelected = true;
                            }
                        }
                    }
                });

                nameView.setText(file.fileName);
                infoView.setText(Formatter.formatFileSize(context, file.fileSize));
                try {
                    // The creation time is formatted as yyyy-MM-dd and compared with the three day
                    // strings: today shows HH:mm, the two days before show their string resources,
                    // and older files drop the first two characters, leaving yy-MM-dd.
                    String date = DateUtils.formatWithThreadLocalFormat(file.createTime, "yyyy-MM-dd");
                    if (date.equals(today)) {
                        timeView.setText(DateUtils.formatTimeMillis(file.createTime, "HH:mm"));
                    } else if (date.equals(yesterday)) {
                        timeView.setText(R.string.yestoday);
                    } else if (date.equals(dayBeforeYesterday)) {
                        timeView.setText(R.string.day_before_yestoday);
                    } else {
                        timeView.setText(date.substring(2));
                    }
                } catch (Exception e) {
                    // Any failure while formatting falls back to the current time, not the file's.
                    timeView.setText(DateUtils.formatTimeMillis(System.currentTimeMillis(), "HH:mm"));
                }
            }

            @Override
            public void bindAction(final int position) {
                iconImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FShareFile fShareFile = new FShareFile();
                        FileItem file = fileList.get(position);
                        if (file != null) {
                            fShareFile.fileName = file.fileName;
                            fShareFile.fileSize = file.fileSize;
                            fShareFile.fileType = file.fileType;
                            fShareFile.filePath = file.filePath;
                            fShareFile.status = FILE_STATUS.FINISHED;
                            // chatInformation is cleared and the file is passed through the static
                            // setter before startActivity, because the intent itself carries no
                            // extras; the status is always FINISHED.
                            FShareActivity.chatInformation = null;
                            Intent intent = new Intent();
                            intent.setClass(context, FShareActivity.class);
                            FShareActivity.setFShareFile(fShareFile);
                            context.startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void setChecked(boolean value) {
                checkBox.setChecked(value);
            }
        }

        class FolderItemHolder extends ItemHolder {

            TextView nameView;
            ImageView icon;

            public int getLayoutRes() {
                return R.layout.folder_item;
            }

            @Override
            public View createView(View view, ViewGroup root) {
                if (inflater == null) {
                    // With no inflater, no view is built and null is returned.
                    return null;
                }
                view = inflater.inflate(getLayoutRes(), root, false);
                icon = (ImageView) view.findViewById(R.id.file_icon);
                nameView = (TextView) view.findViewById(R.id.file_name);
                view.setTag(this);
                return view;
            }

            @Override
            public void bindItem(int position) {
                final FileItem file = fileList.get(position);
                if (file == null) {
                    LogUtil.e("FileSendChooseListFragment.FileListAdapter", "initItemView-fileList.get-null");
                    return;
                }

                // Every directory row shows the same folder icon; only the name varies.
                icon.setImageResource(R.drawable.file_icon_folder);
                nameView.setText(file.fileName);
            }

            /**
             * Directory rows have no icon action and no checkbox, so bindAction and setChecked do
             * nothing.
             */
            @Override
            public void bindAction(int position) {
                // do nothing
            }

            @Override
            public void setChecked(boolean value) {
                // do nothing
            }
        }
    }
}
