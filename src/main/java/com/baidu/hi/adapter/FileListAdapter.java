/*
 * Lists downloaded files, one row each, with a type icon, name, formatted size and a finish-time
 * label. Tapping a row opens the file through HttpFileDownloadLogic. A long press shows a dialog
 * with delete and forward entries. Forwarding starts a share-target selection and registers a
 * callback on the context, which is cast to SelectActivity. When the selection finishes, a confirm
 * dialog appears on the first selection activity; on confirmation the local file is sent and the
 * selection activities are finished. The labels for today, yesterday and the day before are
 * computed once in the constructor, so they stay fixed for the adapter's lifetime.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.HttpFileDownloadLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.IconRoundImageView;

import java.util.List;

/**
 * 下载列表组件用的adapter
 */
public class FileListAdapter extends BaseAdapter {

	/**
	 * Used for inflating, dialogs and toasts. Forwarding casts it to SelectActivity, so that path
	 * needs such a context.
	 */
	final Context context;
	/**
	 * Shared with the caller; deleteFile passes this same list to removeDownload, which edits the
	 * rows shown.
	 */
	public List<HttpDownloadFile> fileList;
    private final LayoutInflater inflater;
    /**
     * Compared against each file's finish date formatted as yyyy-MM-dd to choose a relative label.
     */
    final String today;
    final String yesterday;
    final String dayBeforeYesterday;

	public FileListAdapter(Context context, List<HttpDownloadFile> fileList) {
		this.context = context;
		this.fileList = fileList;
		inflater = (LayoutInflater) context.getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
		today = DateUtils.getToday();
		yesterday = DateUtils.getYesterday();
		dayBeforeYesterday = DateUtils.getDayBeforeYesterday();
	}

	@Override
	public int getCount() {
		return fileList == null ? 0 : fileList.size();
	}

	@Override
	public Object getItem(int position) {
	    Object item;
            // Clamps the index: with 4 files, position 9 returns the file at index 3, while a
            // negative position or an empty list returns null.
            if (position >= 0 && null != fileList) {
        	int count = fileList.size();
        	if (count > position) {
        	    item = fileList.get(position);
        	} else {
        	    if (count == 0) {
        		item = null;
        	    } else {
        		item = fileList.get(count - 1);
        	    }
        	}
            } else {
        	item = null;
            }
        return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder holder;
		if (convertView == null) {
			// Inflated against the parent but not attached, so the row's layout params come from
			// the list view.
			convertView = inflater.inflate(R.layout.file_list_item, parent, false);

			holder = new FileViewHolder();
			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
			holder.iconImg = (IconRoundImageView) convertView.findViewById(R.id.item_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
			holder.infoTxt = (TextView) convertView.findViewById(R.id.item_info);
			holder.timeView = (TextView) convertView.findViewById(R.id.item_time);

			holder.itemLayout.setTag(fileList.get(position).getFid());
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}

		// Data and listeners are bound on every call, so a recycled row always shows and acts for
		// the current position.
		holder.bindData(position);
		holder.bindClickListeners(position);

		return convertView;
	}

        class FileViewHolder {
		RelativeLayout itemLayout;
		IconRoundImageView iconImg;
		TextView nameView;
		TextView infoTxt;
		TextView timeView;

        @SuppressLint("SetTextI18n")
		void bindData(int position) {
			HttpDownloadFile file = fileList.get(position);

        	// The icon is looked up from the extension alone, even though the helper takes a path.
        	int iconResId = FileUtil.getFileIconResIdByPath(file.getExtension());
        	iconImg.setImageResource(iconResId);
    		iconImg.setFileInfo(file.getFileType(), file.getExtension(), false);

        	// The text is written as name "." extension, so "report" and "pdf" give "report.pdf".
        	// It is shown only when the fid is non-empty; otherwise the text is cleared.
        	if (!TextUtils.isEmpty(file.getFid())) {
                    nameView.setText(file.getName() + "." + file.getExtension());
                } else {
                    nameView.setText("");
                }

        	// formatFileSize turns a byte count into a localized unit string, such as 2048 bytes
        	// into about 2 kB.
        	infoTxt.setText(Formatter.formatFileSize(context, file.getFile_size()));

        	try {
    			// The finish time is compared as a date string, so only the calendar day matters,
    			// not the exact time.
    			String date = DateUtils.formatWithThreadLocalFormat(file.getFinishTime(),"yyyy-MM-dd");
    			if (date.equals(today)) {
    				timeView.setText(DateUtils.formatTimeMillis(file.getFinishTime(),"HH:mm"));
    			} else if (date.equals(yesterday)) {
    				timeView.setText(R.string.yestoday);
    			} else if (date.equals(dayBeforeYesterday)) {
    				timeView.setText(R.string.day_before_yestoday);
    			} else {
    				// Older files show the date without its first two characters, the leading
    				// digits of the year.
    				timeView.setText(date.substring(2));
    			}
    		} catch (Exception e) {
    			// If formatting or comparing throws, the row shows the current clock time instead
    			// of the file's.
    			timeView.setText(DateUtils.formatTimeMillis(System.currentTimeMillis(),"HH:mm"));
    		}

		}

		void bindClickListeners(final int position) {
		    // Captured as final so the click and long-click listeners act on this row's file.
		    final HttpDownloadFile file = fileList.get(position);
			// 打开文件
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Files are opened by primary key rather than by list position.
					HttpFileDownloadLogic.getInstance().openDownloadedFile(context, file.getPrimaryKey());
				}
			});

			// 长按菜单
			itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					LongClickMenuBuilder menuBuilder = new LongClickMenuBuilder(context);
					// Item order sets the label index; the types array maps a clicked index back
					// to its action.
					menuBuilder.addDeleteItem();
					menuBuilder.addForwardSecondaryItem();

					final String[] labels = menuBuilder.getLabels();
					final Integer[] types = menuBuilder.getTypes();

					// The row position is passed as the dialog's request value.
					DialogLogic.getInstance().showListDialogWithRequest(position, context,
						file.getName(), labels, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                            	// This position is the clicked menu index and shadows the row
                            	// position; it indexes types.
                            	switch (types[position]) {
                            	// 删除文件
                            	case 21:
                            		deleteFile(file);
                            		break;
                                                // 转发
                            	case 29:
                                    SelectParameters parameters = new SelectParameters();
                                    parameters.setMode(0);
                                    parameters.setSelectType(15);
                                    parameters.setLimit(1);
                                    // The selection screen is started before the callback is set,
                                    // and the callback is installed on the current context, not on
                                    // the new screen.
                                    ActivityNavigator.startShareTargetSelect(context, parameters, null);
                                                    // 设置回调
                                    ((SelectActivity)context).
                                    setSelectCallback(new SelectCallback<Long>() {
                                        // The callback is Parcelable only by type; writeToParcel
                                        // writes nothing.
                                        @Override
                                        public int describeContents() {
                                            return 0;
                                        }
                                        @Override
                                        public void writeToParcel(Parcel dest, int flags) {
                                        }
                                        @Override
                                        public void onSelectFinish(Activity[] selectActivitys, SparseArray<List<Long>> events) {
                                            forwardToSelected(file, selectActivitys, events);
                                        }
                                    });
                                    break;
                                default:
                                	break;
                            	}
                            }
                        });
					return true;
				}
			});
		}
	}

    /**
     * 删除文件
     */
    void deleteFile(final HttpDownloadFile file) {
    	// Left button (cancel) only closes the dialog; right button (confirm) tries the removal.
    	// Both return true.
    	DialogLogic.getInstance().showTwoButtonDialog(
                null,
                HiApplication.context.getString(R.string.delete_content),
                HiApplication.context.getString(R.string.fshare_button_cancel),
                HiApplication.context.getString(R.string.delete_confirm),
            new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    // On success the list has already been changed through fileList, so
                    // notifyDataSetChanged redraws it; on failure only a toast appears.
                    if (HttpFileDownloadLogic.getInstance().removeDownload(fileList, file.getPrimaryKey())) {
                        Toast.makeText(context, R.string.file_delete_success, Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
    }

    /**
     * 转发到选中目标
     */
    void forwardToSelected(final HttpDownloadFile file, final Activity[] selectActivitys,
    		final SparseArray<List<Long>> events) {
        // Only the first selected type and its first id are used. An empty or null result just
        // closes any selection activities.
        if (null != events && events.size() > 0) {
        	if (events.size() > 0) {
                // The first key of the sparse array is the conversation type and the first id in
                // its list is the receiver; the pair names the conversation.
                long firstRecepker = events.valueAt(0).get(0);
                int tempType = events.keyAt(0);
                String content = ConversationLogic.getInstance().getConversationName(tempType,
                        firstRecepker);
                showForwardDialog(selectActivitys, content, file,
                        firstRecepker, tempType);
            }
        } else {
        	if (null != selectActivitys) {
        		finishActivities(selectActivitys);
        	}
        }
    }

    /**
     * 关闭选择页面
     */
    void finishActivities(final Activity[] selectActivitys) {
    	if (null != selectActivitys) {
        	int size = selectActivitys.length;
    		// Finished from last to first, so the most recently opened selection screen closes
    		// first.
    		for (int i = size - 1; i >= 0; i--) {
            	selectActivitys[i].finish();
            }
    	}
    }

    /**
     * 确认后发送转发的文件
     *
     */
    private void showForwardDialog(final Activity[] selectActivitys,
    		String receiverName, final HttpDownloadFile file,
            final long recepker, final int tempType) {
        // Without a selection activity to host the dialog, nothing happens and no file is sent.
        if (null != selectActivitys && selectActivitys.length > 0) {
        	DialogLogic.getInstance().showFourFieldDialog(selectActivitys[0],
				context.getString(R.string.forward_dialog_title),
					receiverName,
				context.getString(R.string.forward_dialog_leftbtn),
				context.getString(R.string.forward_dialog_rightbtn),
            new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    if (null != file) {
                        String localFile = file.getFileLocalPath();
                        // With no local path the selection screens stay open and only a failure
                        // toast appears.
                        if (TextUtils.isEmpty(localFile)) {
                            Toast.makeText(context, R.string.forward_file_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            // The file is sent to the chosen receiver and type. A success toast
                            // appears right away, and then the selection screens close.
                            MessageLogic.getInstance().sendFile(localFile, recepker, tempType);
                            Toast.makeText(context, R.string.forward_success, Toast.LENGTH_SHORT).show();
                            finishActivities(selectActivitys);
                        }

                    } else {
                        Toast.makeText(context, R.string.forward_file_fail, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
    }
}
