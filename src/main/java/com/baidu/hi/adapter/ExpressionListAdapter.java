/*
 * Binds database cursor rows of expression packages to list items that show a name, description,
 * thumbnail and a download control driven by the row's status column. A static map from package id
 * to the ProgressBar last bound for it lets onProgress find the right bar; this adapter receives
 * those calls after registering itself with ExpressionLogic, and it posts each update onto the
 * list's thread. Ids in the checked set get a notification icon until the row's download button is
 * tapped. Rows are disabled, so only the inner button and container react to taps.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.download.DownloadTask;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.Set;

public class ExpressionListAdapter extends ResourceCursorAdapter implements ExpressionLogic.ProgressListener {

    /**
     * Static, so it is shared by every instance of this adapter; each key is a package id and each
     * value is the bar last bound to that id.
     */
    static final SparseArray<ProgressBar> progressBars = new SparseArray<>();
    private final Context mContext;
    private final ListView mListView;
    /**
     * May be null, in which case bindView shows no notification icons.
     */
    Set<Long> checkedIds;

    public ExpressionListAdapter(Context context, Cursor cursor, ListView listView, Set<Long> checkedIds) {
        super(context, R.layout.expression_item, cursor);
        mContext = context;
        mListView = listView;
        this.checkedIds = checkedIds;
        // Progress updates reach this adapter through onProgress once it is registered here.
        ExpressionLogic.getInstance().setProgressListener(this);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled as a list item, so tapping a row does nothing; only the download
        // button and container handle clicks.
        return false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ExpressionViewHolder holder = (ExpressionViewHolder) view.getTag();
        // A row gets its holder on its first bind, since the layout is inflated without one; later
        // binds reuse the tag.
        if (holder == null) {
            holder = new ExpressionViewHolder();

            holder.thumbnail = (ImageView) view.findViewById(R.id.express_thumbnail);
            holder.name = (TextView) view.findViewById(R.id.express_name);
            holder.downloadContainer = (ViewGroup) view.findViewById(R.id.download_button);
            holder.description = (TextView) view.findViewById(R.id.express_description);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.express_download_progress);
            holder.downloadInfo = (TextView) view.findViewById(R.id.express_download_info);

            holder.downloadButton = (Button) view.findViewById(R.id.express_download_btn);
            holder.notificationIcon = (ImageView) view.findViewById(R.id.express_notification);
            view.setTag(holder);
        }

        final int id = BaseDao.getInt(cursor, "_id");
        String thumnailMd5 = BaseDao.getString(cursor, "thumbnail_md5");
        final String expressionName = BaseDao.getString(cursor, "name");
        final String expressionDescription = BaseDao.getString(cursor, "description");

        final int status = BaseDao.getInt(cursor, "status");
        final String url = BaseDao.getString(cursor, "download_url");

        if (holder.name != null) {
            if (StringUtil.isNotBlank(expressionName)) {
                holder.name.setText(expressionName);
            } else {
                // A blank name falls back to the package id as text, for example "42".
                holder.name.setText(String.valueOf(id));
            }
        }

        if (holder.description != null) {
            if (StringUtil.isNotBlank(expressionDescription)) {
                holder.description.setText(expressionDescription);
            } else {
                holder.description.setText("");
            }
        }

        if (null != checkedIds && checkedIds.contains((long) id)) {
            holder.notificationIcon.setVisibility(View.VISIBLE);
        } else {
            holder.notificationIcon.setVisibility(View.GONE);
        }

        // Status 0 shows an enabled button labelled R.string.download_download and resets the bar;
        // 1 shows the container with R.string.download_downloading and the task's progress; 2
        // shows the container with R.string.download_install; and 3 shows a disabled button
        // labelled R.string.download_completed. Other values change none of these views.
        switch (status) {
            case 0:
                holder.progressBar.setProgress(0);
                holder.downloadContainer.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setEnabled(true);
                holder.downloadButton.setText(R.string.download_download);
                break;
            case 1:
                holder.downloadContainer.setVisibility(View.VISIBLE);
                holder.downloadInfo.setText(mContext.getString(R.string.download_downloading));
                holder.downloadButton.setVisibility(View.GONE);

                // The task is looked up by the same full URL that startDownload receives. A
                // progress of 0 or less leaves the bar at its current value.
                DownloadTask downloadTask = ExpressionLogic.getInstance().getDownloadTask("https://files.example/" + url);
                if (null != downloadTask) {
                    int downloadProgress = downloadTask.getProgress();
                    if (downloadProgress > 0) {
                        holder.progressBar.setProgress(downloadProgress);
                    }
                }
                break;
            case 2:
                holder.downloadContainer.setVisibility(View.VISIBLE);
                holder.downloadInfo.setText(mContext.getString(R.string.download_install));
                holder.downloadButton.setVisibility(View.GONE);
                break;
            case 3:
                holder.downloadContainer.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setEnabled(false);
                holder.downloadButton.setText(R.string.download_completed);
                break;
            default:
                break;
        }

        // Holds this row's id, status and url as they were at bind time, for the container's click
        // handler to read.
        DownloadTag downloadTag = new DownloadTag();
        downloadTag.id = id;
        downloadTag.status = status;
        downloadTag.url = url;

        // A recycled bar is first unmapped from its previous id, so progress for that older
        // package no longer moves this row's bar, and then it is mapped to the current id.
        int oldIndex = progressBars.indexOfValue(holder.progressBar);
        if (oldIndex >= 0) {
            progressBars.removeAt(oldIndex);
        }
        progressBars.put(id, holder.progressBar);

        final ExpressionViewHolder holder0 = holder;
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder0.notificationIcon.setVisibility(View.GONE);
                // Tapping the button clears the row's notification mark both on screen and in
                // checkedIds, whatever the status. A download starts only when the status at bind
                // time was 0.
                checkedIds.remove((long) id);
                if (status == 0) {
                    ExpressionLogic.getInstance().startDownload(id, "https://files.example/" + url, expressionName, 1);
                }
            }
        });

        holder.downloadContainer.setTag(downloadTag);
        holder.downloadContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadTag downloadTag = (DownloadTag) v.getTag();
                int id = downloadTag.id;
                int status = downloadTag.status;
                String url = "https://files.example/" + downloadTag.url;
                final ProgressBar progressBar = progressBars.get(id);
                // Only a row bound with status 1 reacts. An existing task is paused, and if it has
                // a worker a toast is shown and the bar is reset and unmapped; with no task, the
                // stored status is reset instead. UI event 458753 is sent in both branches.
                if (status == 1) {
                    DownloadTask downloadTask = ExpressionLogic.getInstance().getDownloadTask(url);
                    if (null != downloadTask) {
                        ExpressionLogic.getInstance().pauseDownload(downloadTask);
                        if (null != downloadTask.getWorker()) {
                            Toast.makeText(HiApplication.context, R.string.download_stop_by_user, Toast.LENGTH_SHORT).show();
                            if (null != progressBar) {
                                progressBar.setProgress(0);
                            }
                            progressBars.remove(id);
                        }
                    } else {
                        ExpressionLogic.getInstance().resetDownloadStatus(id);
                    }
                    UIEvent.getInstance().send(458753);
                }

                if (null != progressBar) {
                    LogUtil.i("ExpressionListAdapter","Express::Click id: " + id + " status:  " + status + " progress: " + progressBar.getProgress());
                }

            }
        });

        if (StringUtil.isNotBlank(thumnailMd5)) {
            final String thumbnailUrl = "https://files.example/" + thumnailMd5;
            holder.thumbnail.setTag(thumbnailUrl);
            ExpressionLogic.getInstance().loadHeadIcon(id, thumbnailUrl, holder.thumbnail, R.drawable.default_headicon_online);
        } else {
            holder.thumbnail.setImageResource(R.drawable.default_headicon_online);
        }
    }

    @Override
    public void onProgress(final int id, final int percent) {

        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the list's thread through post. An id with no mapped bar, for example
                // one whose bar was taken over by another row, is only logged.
                ProgressBar progressBar = progressBars.get(id);
                if (null != progressBar) {
                    LogUtil.i("ExpressionListAdapter","Express::setProgress id: " + id + "; percent: " + percent);
                    progressBar.setProgress(percent);
                    progressBar.invalidate();
                } else {
                    LogUtil.i("ExpressionListAdapter","Express::Could not find that view " + id);
                }
            }
        });
    }

    /**
     * Values are copied at bind time so the container click reads them from the view tag, not from
     * the cursor, which moves on to other rows.
     */
    class DownloadTag {
        int id;
        int status;
        String url;
    }

    static class ExpressionViewHolder {
        ImageView thumbnail;
        TextView name;
        ViewGroup downloadContainer;
        TextView description;
        ProgressBar progressBar;
        TextView downloadInfo;
        Button downloadButton;
        ImageView notificationIcon;
    }

    public void setCheckedIds(Set<Long> checkedIds) {
        // Only replaces the set; rows show the change when they are next bound.
        this.checkedIds = checkedIds;
    }
}
