/*
 * Shows to-do reminders in one dialog at a time, held in static state. Each show call appends
 * entries to a pending list and chooses the dialog kind by count: a detail dialog for exactly one
 * entry, a list dialog for more, replacing an open dialog of the wrong kind. Both dialogs report
 * button presses and cancels through a wrapper callback that forwards to the latest caller's
 * callback and then resets the dialog, callback and pending list, so the next show starts fresh.
 * Dialogs are built on the top activity; if there is none, they do nothing.
 */
package com.baidu.hi.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.task.models.ToDoDialogEntry;
import com.baidu.hi.task.views.v2.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 待办Dialog管理器
 */
public class ToDoDialogManager {
    /**
     * The dialog on screen, or null before the first show and after a button or cancel has been
     * handled.
     */
    @Nullable
    static ToDoDialog currentDialog;
    /**
     * Callback from the latest show call; the wrapper forwards to whichever one is stored when the
     * user acts, so a later show redirects events from a dialog that is already open.
     */
    static ToDoDialogCallback currentCallback;

    /**
     * Entries build up across show() calls until a button is pressed or the dialog is cancelled.
     * The list is null while idle.
     */
    static List<ToDoDialogEntry> pendingEntries;

    /**
     * 显示待办提醒，支持多个
     * @param list entries
     * @param callback callback
     */
    public static void show(@NonNull List<ToDoDialogEntry> list, @NonNull ToDoDialogCallback callback) {
        currentCallback = callback;

        // Created lazily because clear() sets it back to null after each completed interaction.
        if (pendingEntries == null) {
            pendingEntries = new ArrayList<>();
        }

        // Entries accumulate; e.g. one show with one entry then another with two more gives three
        // pending entries, shown in a list dialog.
        pendingEntries.addAll(list);

        // A list dialog is dropped when exactly one entry is pending, so a detail dialog is
        // created below instead.
        if (pendingEntries.size() == 1 && currentDialog instanceof ToDoListDialog) {
            // 只有单个条目时不使用列表对话框
            currentDialog.dismiss();
            currentDialog = null;
        }

        // e.g. one pending entry opened a detail dialog and a second show adds one more: the
        // detail dialog is dismissed and a list dialog is made below. dismiss does not fire the
        // cancel listener, so no callback runs and the pending entries survive.
        if (pendingEntries.size() > 1 && currentDialog instanceof ToDoDetailDialog) {
            // 条目增加为多个时关闭详情对话框
            currentDialog.dismiss();
            currentDialog = null;
        }


        // Reached with no dialog on the first show or after one was replaced; with an empty
        // pending list neither branch below creates one.
        if (currentDialog == null) {
            ToDoDialogCallback realCallback = new ToDoDialogCallback() {
                @Override
                public void onFinish() {
                    // clear() nulls the callback, so only the first event after a show is
                    // forwarded and later ones are ignored until the next show.
                    if (currentCallback != null) {
                        currentCallback.onFinish();
                        clear();
                    }
                }

                @Override
                public void onLookup() {
                    if (currentCallback != null) {
                        currentCallback.onLookup();
                        clear();
                    }
                }

                @Override
                public void onCancel() {
                    if (currentCallback != null) {
                        currentCallback.onCancel();
                        clear();
                    }
                }

                @Override
                public void onUpdateTime() {
                    if (currentCallback != null) {
                        currentCallback.onUpdateTime();
                        clear();
                    }
                }

                // Resets all shared state so the next show starts a new pending list and a new
                // dialog.
                private void clear() {
                    currentDialog = null;
                    currentCallback = null;

                    pendingEntries.clear();
                    pendingEntries = null;
                }
            };

            if (pendingEntries.size() == 1) {
                // 单个条目显示详情
                currentDialog = new ToDoDetailDialog(realCallback);
                currentDialog.show();

            } else if (pendingEntries.size() > 1){
                // 多个条目显示列表
                currentDialog = new ToDoListDialog(realCallback);
                currentDialog.show();
            }
        }

        // 刷新UI
        if (currentDialog != null) {
            // New and kept dialogs both get the whole pending list, so an open list dialog
            // refreshes with the added entries.
            currentDialog.setEntries(pendingEntries);
        }
    }

    /**
     * Receives the user's choice; any event ends the current reminder session.
     */
    public interface ToDoDialogCallback {
        void onFinish();

        void onLookup();

        void onCancel();

        void onUpdateTime();
    }

    /**
     * The shared interface of the two dialog kinds, so show can replace one with the other.
     */
    interface ToDoDialog {
        void setEntries(List<ToDoDialogEntry> list);

        void dismiss();

        void show();
    }

    /**
     * 待办列表
     */
    static class ToDoListDialog implements ToDoDialog {
        final ToDoDialogCallback callback;
        @Nullable
        private Dialog mDialog;
        @Nullable
        private ToDoEntryList entryList;

        ToDoListDialog(@NonNull ToDoDialogCallback callback) {
            this.callback = callback;

            // With no top activity mDialog stays null and every method of this dialog does
            // nothing.
            BaseBridgeActivity activity = BaseActivity.getTopActivity();

            if (activity != null) {
                mDialog = new Dialog(activity, R.style.hi_dialog_style);
                mDialog.setContentView(R.layout.custom_dialog_todo_list);
                // Outside touches do not close it; a back-key cancel still reaches onCancel
                // through the cancel listener.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToDoListDialog.this.callback.onCancel();
                    }
                });

                mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss rather than cancel, so the cancel listener does not fire and
                        // onCancel runs once.
                        dismiss();
                        ToDoListDialog.this.callback.onCancel();
                    }
                });

                mDialog.findViewById(R.id.lookup).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ToDoListDialog.this.callback.onLookup();
                    }
                });
            }

        }

        @Override
        public void setEntries(List<ToDoDialogEntry> list) {
            if (mDialog == null) {
                return;
            }

            // The list wrapper and its adapter are built once per dialog and reused on later
            // refreshes.
            if (entryList == null) {
                entryList = new ToDoEntryList((RecyclerView) mDialog.findViewById(R.id.list));
            }
            entryList.showEntries(list);
        }

        @Override
        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Override
        public void show() {
            if (mDialog != null) {
                mDialog.show();
            }
        }
    }

    static class ToDoEntryList {
        /**
         * Private copy backing the adapter, replaced as a whole by showEntries.
         */
        final List<ToDoDialogEntry> entries = new ArrayList<>();
        final RecyclerView recyclerView;

        ToDoEntryList(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;

            this.recyclerView.addItemDecoration(new DividerDecoration(this.recyclerView.getContext()));
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext()));
            // Raw adapter whose holders all come from createItemHolder, so the cast in
            // onBindViewHolder holds.
            this.recyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    bindItemHolder((ToDoItemHolder) holder, position);
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return createItemHolder(parent, viewType);
                }

                @NonNull
                public ToDoItemHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
                    return new ToDoItemHolder(parent);
                }

                public void bindItemHolder(@NonNull ToDoItemHolder holder, int position) {
                    holder.bind(entries.get(position), position);
                }

                @Override
                public int getItemCount() {
                    return entries.size();
                }

            });
        }

        void showEntries(List<ToDoDialogEntry> list) {
            this.entries.clear();
            // Copying keeps later changes to the pending list, including clear(), from altering
            // what the adapter shows until the next showEntries.
            this.entries.addAll(new ArrayList<>(list));
            // notifyDataSetChanged rebinds every row, since the whole list may differ.
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    static class ToDoItemHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final TextView dateView;

        ToDoItemHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_dialog_todo_item, parent, false));

            mTitle = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);
        }

        void bind(ToDoDialogEntry entry, int position) {
            mTitle.setText(entry.getTitle());
            dateView.setText(entry.getDate());
        }

    }

    /**
     * 待办详情
     */
    static class ToDoDetailDialog implements ToDoDialog {
        final ToDoDialogCallback callback;
        @Nullable
        private Dialog mDialog;

        ToDoDetailDialog(@NonNull ToDoDialogCallback callback) {
            this.callback = callback;

            BaseBridgeActivity activity = BaseActivity.getTopActivity();

            if (activity != null) {
                mDialog = new Dialog(activity, R.style.hi_dialog_style);
                mDialog.setContentView(R.layout.custom_dialog_todo);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToDoDetailDialog.this.callback.onCancel();
                    }
                });

                mDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ToDoDetailDialog.this.callback.onCancel();
                    }
                });

                // update_time and finish exist only in the detail dialog, so onUpdateTime and
                // onFinish come only from it, and onLookup only from the list dialog.
                mDialog.findViewById(R.id.update_time).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ToDoDetailDialog.this.callback.onUpdateTime();
                    }
                });

                mDialog.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        ToDoDetailDialog.this.callback.onFinish();
                    }
                });
            }

        }

        @Override
        public void setEntries(List<ToDoDialogEntry> list) {
            // Shows only the first entry's title; show reaches this only while exactly one entry
            // is pending.
            if (mDialog == null) {
                return;
            }

            ((TextView) mDialog.findViewById(R.id.text_title)).setText(list.get(0).getTitle());
        }

        @Override
        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Override
        public void show() {
            if (mDialog != null) {
                mDialog.show();
            }
        }
    }
}
