/*
 * Shows the user's notes in a pull-to-refresh list, either to open them (normal mode) or, when
 * started with MODE set to MODE_SELECTOR plus a chat type and id, to pick one and send it to that
 * chat. Each load reads a 30-item page from the local NoteDbLogic store, posts it as a
 * NotesListOtto, then calls NotesLogic.getNotesList with the page, session id and begin id.
 * listRefresh receives these events, updates the paging state from remote results, and passes the
 * notes to NotesLoadTask. That task merges them into the id-keyed noteDetailsEntitys cache on a
 * background thread and replaces the adapter data with the whole cache, while updateNote and
 * onDeleteNotes edit the cache and adapter one note at a time.
 */
package com.baidu.hi.notes.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.notes.adapter.NoteDetailsAdapter;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.logic.NoteDbLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.notes.otto.DeleteNotesOtto;
import com.baidu.hi.notes.otto.NotesListOtto;
import com.baidu.hi.notes.otto.NotesUpdateOtto;
import com.baidu.hi.ui.swaprefresh.CustomedSwipeRefreshLayout;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.NaviBar;
import com.baidu.mail.utils.LogUtils;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NotesListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        NoteDetailsAdapter.OnFromClickListener{

    NoteDetailsAdapter adapter;

    /**
     * Minimum gap in milliseconds between two refreshes or two load-more requests, 12000 being 12
     * seconds. listRefresh zeroes both timestamps when a remote result arrives, so the next
     * request is not held back.
     */
    private static final int FETCH_TIME_OUT = 12000;
    /**
     * Next page index for onLoadMore; onRefresh resets it to 0 and each successful remote
     * NotesListOtto adds one. After the first remote result it is 1, so the next scroll to the
     * bottom reads database page 1 with size 30.
     */
    int page;
    /**
     * Start times of the last refresh and load-more request; 0 means the throttle does not apply.
     */
    long lastFetchRefreshTime;
    long lastFetchMoreTime;
    /**
     * Set from each successful remote result; while false, onLoadMore only shows a toast.
     */
    private boolean hasMore;
    /**
     * Session and begin ids from the last successful remote result, sent with the next page
     * request; onRefresh resets both to 0.
     */
    long sessionId;
    long beginId;

    private NaviBar naviBar;
    private CustomedSwipeRefreshLayout customedSwipeRefreshLayout;
    /**
     * Note cache keyed by note id, shared by the main-thread bus handlers and the NotesLoadTask
     * background thread, so every access synchronizes on it. SparseArray keeps its keys in
     * ascending order, so the list NotesLoadTask builds from it is ordered by id.
     */
    final SparseArray<NoteDetailsEntity> noteDetailsEntitys = new SparseArray<>();
    ListView notesList;
    private View listEmpty;
    /**
     * Updated on every scroll callback and compared with the row count once scrolling stops.
     */
    int lastVisibleItem;

    public static final int MODE_NORMAL = 1;
    public static final int MODE_SELECTOR = 2;
    /**
     * Intent extra keys; CHAT_TYPE and CHAT_ID are read only when MODE is MODE_SELECTOR, and they
     * are forwarded unchanged to NoteSearchActivity.
     */
    public static final String MODE = "mode";
    public static final String CHAT_TYPE = "chatType";
    public static final String CHAT_ID = "chatId";

    int mMode = MODE_NORMAL;
    int mChatType;
    long mChatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so mMode already holds the caller's mode if
        // view setup runs during that call; initView and initParam both branch on it.
        Intent intent = getIntent();
        if (intent != null) {
            mMode = intent.getIntExtra(MODE, MODE_NORMAL);
            if (mMode == MODE_SELECTOR) {
                mChatType = intent.getIntExtra(CHAT_TYPE, 0);
                // A missing chat type or id defaults to 0.
                mChatId = intent.getLongExtra(CHAT_ID, 0l);
            }
        }

        super.onCreate(savedInstanceState);
        HiApplication.getInstance().registerBus(this);
        NotesLogic.getInstance().syncAllList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notes_list;
    }

    @Override
    protected void initView(Context context) {

        naviBar = (NaviBar) findViewById(R.id.navibar_layout);

        // In selector mode the back button reads as cancel, the second forward button is hidden,
        // and the forward button shows the search icon, because its listener opens search for a
        // result.
        if (mMode == MODE_SELECTOR) {
            naviBar.setBackTitle(getString(R.string.cancel));
            naviBar.setForwardBtn2Visibility(View.GONE);
            naviBar.setForwardImg(R.drawable.global_search_selector);
        }

        notesList = (ListView) findViewById(R.id.notes_list);
        customedSwipeRefreshLayout = (CustomedSwipeRefreshLayout) findViewById(R.id.swipe_container);
        listEmpty = findViewById(R.id.list_empty);

        // Re-checks the empty placeholder after 1.5 seconds, in addition to the data-set observer,
        // so it matches whatever the adapter holds by then even if no change was reported.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setAdapterEmptyView();
            }
        }, 1500);
    }

    @Override
    protected void initParam(Context context) {
        customedSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.c_1));
        customedSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        customedSwipeRefreshLayout.setOnRefreshListener(this);

        notesList.setOnScrollListener(getScrollToBottomListener());

        // The flag tells the adapter whether the list is in selector mode.
        adapter = new NoteDetailsAdapter(this, mMode == MODE_SELECTOR);
        notesList.setAdapter(adapter);
        // Keeps listEmpty in step with the adapter on every change or invalidation.
        adapter.registerDataSetObserver(getAdapterDataChange());
        adapter.setOnFromClickListener(this);

        // Runs off the main thread: reads the first 30 notes from the database, posts them so
        // listRefresh can show them at once, then requests page 0 with session and begin ids 0,
        // passing the local notes along.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                List<NoteDetailsEntity> noteDetailsEntities = NoteDbLogic.getInstance().getItemsByPage(0, 30);
                HiApplication.getInstance().postBusEvent(new NotesListOtto(noteDetailsEntities, 0l, 0l, true ,true,true));

                NotesLogic.getInstance().getNotesList(0 ,0l ,0l, noteDetailsEntities);
            }
        });
    }

    private DataSetObserver getAdapterDataChange() {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                setAdapterEmptyView();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                setAdapterEmptyView();
            }
        };
    }

    void setAdapterEmptyView(){
        // The placeholder is visible only when an adapter exists and has no rows; before initParam
        // creates the adapter it stays hidden.
        if (adapter != null && adapter.isEmpty()) {
            listEmpty.setVisibility(View.VISIBLE);
        } else {
            listEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        findViewById(R.id.notes_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotesLogic.getInstance().openNoteEditor(NotesListActivity.this);
            }
        });

        naviBar.setForwardBtn2Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotesListActivity.this, NoteSearchActivity.class);
                // In selector mode this button is hidden in initView, and the click does nothing.
                if (mMode == MODE_NORMAL) {
                    startActivity(intent);
                }
            }
        });

        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normal mode opens the editor. Selector mode opens search with the chat extras
                // and request code 12, which onActivityResult checks.
                if (mMode == MODE_NORMAL) {
                    cleanStartActivity(new Intent(NotesListActivity.this, NoteEditActivity.class));
                } else {
                    Intent intent = new Intent(NotesListActivity.this, NoteSearchActivity.class);
                    intent.putExtra(MODE, MODE_SELECTOR);
                    intent.putExtra(CHAT_TYPE, mChatType);
                    intent.putExtra(CHAT_ID, mChatId);
                    startActivityForResult(intent, 12);
                }
            }
        });

        // The center icon is hidden here; the listener below opens NotesDirActivity if the icon is
        // shown.
        naviBar.setCenterIconVisibility(View.GONE);

        naviBar.setCenterIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotesListActivity.this, NotesDirActivity.class);
                startActivity(intent);
            }
        });

        notesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final NoteDetailsEntity note = (NoteDetailsEntity) adapter.getItem(position);
                LongClickMenuBuilder menuBuilder = new LongClickMenuBuilder(NotesListActivity.this);
                // The sticky state chooses between the cancel-top and sticky-on-top items. Share
                // and delete are always added, and locate is added only when the note has a chat
                // source.
                if (note.getIsSticked() == 1) {
                    menuBuilder.addCancelTopItem();
                } else {
                    menuBuilder.addStickyOnTopItem();
                }
                menuBuilder.addNoteShareItem();

                menuBuilder.addDeleteItem();
                if (null != note.getChatSource()) {
                    menuBuilder.addNoteLocateItem();
                }
                // The dialog reports a position among the added labels, and this array maps it
                // back to the builder's item type, so the switch works whichever items were
                // included.
                final Integer[] itemTypes = menuBuilder.getTypes();

                DialogLogic.getInstance().showListDialogWithRequest(0l, NotesListActivity.this, null, menuBuilder.getLabels(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // the values are the menu builder's item types
                        switch (itemTypes[position]) {
                            // Type 18 sets the note sticked and 19 clears it; 21 goes through the
                            // delete confirmation in alert, 38 shares the note by id and 40 opens
                            // its source chat.
                            case 18:
                                NotesLogic.getInstance().setNoteSticked(note.getId(), true);
                                break;
                            case 19:
                                NotesLogic.getInstance().setNoteSticked(note.getId(), false);
                                break;
                            case 21:
                                alert(note.getId());
                                break;
                            case 38:
                                NotesLogic.getInstance().shareNoteById(NotesListActivity.this, note.getId());
                                break;
                            case 40:
                                NotesLogic.getInstance().openNoteChat(NotesListActivity.this, note);
                                break;
                            default:
                                break;
                        }
                    }
                });
                return true;
            }
        });
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped note becomes the current note in both modes before it is opened or
                // sent.
                NotesLogic.getInstance().setCurrentNote((NoteDetailsEntity)adapter.getItem(position));
                if (mMode == MODE_NORMAL) {
                    NotesLogic
                            .getInstance().openNoteViewer(NotesListActivity.this,
                            (NoteDetailsEntity)adapter.getItem(position));
                } else if (mMode == MODE_SELECTOR) {
                    sendNote(NotesListActivity.this, (NoteDetailsEntity)adapter.getItem(position), mChatType, mChatId);
                }
            }
        });
    }

    /**
     * Builds a share dialog showing the target conversation's name and head icon, the note title
     * and a leave-message field. The left button only closes. The right button hides the keyboard,
     * returns false without sending when NotesLogic reports the network unavailable, and otherwise
     * shares the note with the typed message, sets RESULT_OK and finishes the given activity.
     */
    public static void sendNote(final Activity activity, final NoteDetailsEntity noteDetailEntity, final int chatType, final long chatId){
        String username = ConversationLogic.getInstance().getConversationName(chatType, chatId);
        View view = View.inflate(activity, R.layout.dialog_note_share, null);
        TextView nameTxt = (TextView) view.findViewById(R.id.username);
        TextView detailTxt = (TextView) view.findViewById(R.id.detail);
        final EditText leaveMsgETxt = (EditText) view.findViewById(R.id.leave_msg);
        MergedMessageLogic.loadHeadIcon(chatType, chatId, (ImageView) view.findViewById(R.id.usericon));
        nameTxt.setText(username);

        String title = NotesLogic.getNoteTitle(activity, noteDetailEntity);
        leaveMsgETxt.setHint(activity.getResources().getString(R.string.merged_msg_leave_message_hint));
        detailTxt.setText(title);
        String sentTo = activity.getResources().getString(R.string.merged_msg_sent_to);
        DialogLogic.getInstance().showViewDialog(activity, sentTo, view, activity.getString(R.string.forward_dialog_leftbtn), activity.getString(R.string.forward_dialog_rightbtn),
                new DialogLogic.DialogCallback(){
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(leaveMsgETxt.getWindowToken(), 0);
                        }
                        if (NotesLogic.checkNetworkUnavailable()) {
                            return false;
                        }
                        NotesLogic.getInstance().createShareNote(noteDetailEntity, chatType, chatId, leaveMsgETxt.getText().toString());

                        Intent intent = new Intent();
                        // RESULT_OK lets a caller that started this activity for a result react;
                        // this class finishes itself on RESULT_OK for request 12.
                        activity.setResult(Activity.RESULT_OK,intent);
                        activity.finish();

                        return true;
                    }
                }).show();
    }

    /**
     * Asks for confirmation; OK deletes the note through NotesLogic and shows a toast, and cancel
     * only closes the dialog.
     */
    void alert(final int noteId) {
        DialogLogic
                .getInstance()
                .showTwoButtonDialog((String) null, getString(R.string.notes_delete_sure),
                        getString(R.string.cancel), getString(R.string.ok),
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                NotesLogic.getInstance().deleteNote(noteId, false);
                                CommonUtils.showToast(R.string.delete_friend_success);
                                return true;
                            }
                        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    @Subscribe
    public void listRefresh(final NotesListOtto notesListOtto) {
        // The refresh spinner is stopped for every event, including failed ones.
        customedSwipeRefreshLayout.setRefreshing(false);
        if (notesListOtto != null) {
            // For remote results, both throttle timestamps are cleared. A failure returns before
            // paging or the notes are touched; a success stores hasMore, sessionId and beginId and
            // advances page. Local results skip this and go straight to the merge.
            if (!notesListOtto.isLocalData()) {
                lastFetchMoreTime = 0;
                lastFetchRefreshTime = 0;
                if (!notesListOtto.isSucceeded()) {
                    return;
                }

                hasMore = notesListOtto.isHasMore();
                sessionId = notesListOtto.getSessionId();
                beginId = notesListOtto.getBeginId();
                ++page;
            }

            // An empty list starts no task.
            if (!notesListOtto.getOld().isEmpty()) {
                new NotesLoadTask(this).execute(notesListOtto.getOld());
            }
        }
    }

    @Subscribe
    public void updateNote(final NotesUpdateOtto updateOtto) {
        final NoteDetailsEntity note = updateOtto.getEntity();
        // The lock keeps this write from interleaving with a NotesLoadTask merge running in the
        // background.
        synchronized (noteDetailsEntitys) {
            noteDetailsEntitys.put(note.getId(), note);
        }
        adapter.addOrReplaceItem(note);

    }

    @Subscribe
    public void onDeleteNotes(final DeleteNotesOtto deleteOtto) {
        if (deleteOtto != null) {
            synchronized (noteDetailsEntitys) {
                noteDetailsEntitys.remove(deleteOtto.getId());
            }
            // The cache and the adapter are both updated so a later full reload from the cache
            // does not bring the deleted note back.
            adapter.removeById(deleteOtto.getId());
        }
    }

    /**
     * Merges the given notes into the activity's cache and shows the whole cached list.
     */
    private static class NotesLoadTask extends AsyncTask<List<NoteDetailsEntity>, Void, List<NoteDetailsEntity>> {
        /**
         * Held weakly so a pending task does not keep a destroyed activity alive; if it is gone,
         * collectNotes returns null and updateAdapter does nothing.
         */
        private final WeakReference<NotesListActivity> activityRef;

        NotesLoadTask(final NotesListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @SafeVarargs
        @Override
        protected final List<NoteDetailsEntity> doInBackground(final List<NoteDetailsEntity>... params) {
            return collectNotes(params);
        }

        /**
         * Requires exactly one non-null list and otherwise returns null. Under the cache lock it
         * puts each non-null entity by id, replacing any with the same id, then copies every
         * cached value into a new list, so the result is the full cache, not only the new notes.
         * For example, cache {3, 7} plus incoming {7', 9} gives [3, 7', 9].
         */
        @SafeVarargs
        protected final List<NoteDetailsEntity> collectNotes(final List<NoteDetailsEntity>... params) {
            List<NoteDetailsEntity> notes = null;
            if (params.length == 1 && params[0] != null) {
                final NotesListActivity activity = activityRef.get();
                if (activity != null) {
                    synchronized (activity.noteDetailsEntitys) {
                        for (NoteDetailsEntity entity : params[0]) {
                            if (entity != null) {
                                activity.noteDetailsEntitys.put(entity.getId(), entity);
                            }
                        }

                        notes = new ArrayList<>();
                        for (int i = 0; i < activity.noteDetailsEntitys.size(); i++) {
                            notes.add(activity.noteDetailsEntitys.valueAt(i));
                        }
                    }
                }
            }
            return notes;
        }

        @Override
        protected void onPostExecute(List<NoteDetailsEntity> notes) {
            // Runs on the main thread, so replacing the adapter data here is done where the list
            // view expects it.
            updateAdapter(notes);
            super.onPostExecute(notes);
        }

        protected void updateAdapter(List<NoteDetailsEntity> entities) {
            final NotesListActivity activity = activityRef.get();
            if (activity != null) {
                activity.adapter.setData(entities);
            }
        }
    }

    @Override
    public void onRefresh() {
        LogUtils.d("", "Note::getNotesList onRefresh");
        if ((System.currentTimeMillis() - lastFetchRefreshTime) > FETCH_TIME_OUT) {
            lastFetchMoreTime = 0;
            lastFetchRefreshTime = System.currentTimeMillis();
            synchronized (noteDetailsEntitys) {
                noteDetailsEntitys.clear();
            }
            page = 0;
            hasMore = false;
            sessionId = 0;
            beginId = 0;
            // Reads page 0 from the database, syncs through NotesLogic, posts the page as a local
            // event that listRefresh also merges, runs a NotesLoadTask on the same notes, and then
            // requests page 0 with zero ids.
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    List<NoteDetailsEntity> noteDetailsEntities = NoteDbLogic.getInstance().getItemsByPage(0, 30);
                    NotesLogic.getInstance().syncAllList();
                    HiApplication.getInstance().postBusEvent(new NotesListOtto(noteDetailsEntities, 0l ,0l, true ,true,true));
                    new NotesLoadTask(NotesListActivity.this).execute(noteDetailsEntities);

                    NotesLogic.getInstance().getNotesList(0 ,0l ,0l, noteDetailsEntities);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 is the selector-mode search opened from the forward button; a RESULT_OK from
        // it closes this list as well.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onFromClick(NoteDetailsEntity note) {
        // Opens the note's chat, the same call the long-press locate item makes.
        NotesLogic.getInstance().openNoteChat(this, note);
    }

    private AbsListView.OnScrollListener getScrollToBottomListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more once scrolling stops with the last row visible: with 30 rows the last
                // index is 29, and 29 + 1 == 30 calls onLoadMore.
                if (notesList.getAdapter() != null
                        && AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                    if ((lastVisibleItem + 1) == (notesList.getAdapter().getCount())) {
                        onLoadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                lastVisibleItem = view.getLastVisiblePosition();
            }
        };
    }

    /**
     * Without more data it only shows a toast. Otherwise the spinner starts at once, but a request
     * is made only if FETCH_TIME_OUT has passed since the last one, and listRefresh later stops
     * the spinner. The task reads database page page with size 30, posts it, and requests the same
     * page with the stored session and begin ids.
     */
    void onLoadMore() {
        if(hasMore) {
            customedSwipeRefreshLayout.setRefreshing(true);
            if ((System.currentTimeMillis() - lastFetchMoreTime) > FETCH_TIME_OUT) {
                lastFetchMoreTime = System.currentTimeMillis();
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        List<NoteDetailsEntity> noteDetailsEntities = NoteDbLogic.getInstance().getItemsByPage(page, 30);
                        HiApplication.getInstance().postBusEvent(new NotesListOtto(noteDetailsEntities, 0l, 0l, true ,true,true));

                        NotesLogic.getInstance().getNotesList(page ,sessionId ,beginId, noteDetailsEntities);
                    }
                });
            }
        }else{
            CommonUtils.showToast(R.string.pull_latest);
        }
    }
}
