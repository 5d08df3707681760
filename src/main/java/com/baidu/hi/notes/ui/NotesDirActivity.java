/*
 * Shows the user's note folders in a list and keeps that list in step with folder events from the
 * application bus. onCreate asks NotesFolderLogic for the folder list and registers for events;
 * the three @Subscribe handlers then replace the whole list, add one folder or remove one by id in
 * the NoteDirAdapter. Tapping a row marks it selected, long-pressing opens a menu leading to the
 * rename or delete dialog, and the navigation bar's forward button opens an edit dialog whose
 * confirm button asks NotesFolderLogic to create a folder with the typed name.
 */
package com.baidu.hi.notes.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.notes.adapter.NoteDirAdapter;
import com.baidu.hi.notes.logic.NotesFolderLogic;
import com.baidu.hi.notes.otto.DeleteNoteDirOtto;
import com.baidu.hi.notes.otto.NotesDirListOtto;
import com.baidu.hi.notes.otto.NotesDirUpdateOtto;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

public class NotesDirActivity extends BaseActivity{

    /**
     * Created in initParam; the bus handlers below dereference it when an event arrives.
     */
    NoteDirAdapter adapter;
    private View notesFolderAll;
    private ListView notesFolders;
    private NaviBar naviBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts loading the folder list; dirList applies a NotesDirListOtto when one is posted on
        // the bus.
        NotesFolderLogic.getInstance().fetchDirList(this);

        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus stops delivering events to this
        // activity once it is destroyed.
        HiApplication.getInstance().unregisterBus(this);
    }

    @Subscribe
    public void updateNoteDir(final NotesDirUpdateOtto updateOtto) {
        if (updateOtto != null) {
            // Adds the single folder carried by the event, unlike dirList, which replaces the
            // adapter's whole list.
            adapter.addDir(updateOtto.getEntity());
        }
    }

    @Subscribe
    public void dirList(final NotesDirListOtto dirListOtto) {
        if (dirListOtto != null) {
            adapter.setDirs(dirListOtto.getDirListEntity().getDir());
        }
    }

    @Subscribe
    public void deleteNoteDir(final DeleteNoteDirOtto deleteOtto) {
        if (deleteOtto != null) {
            // Removes the folder whose id the event carries.
            adapter.removeDirById(deleteOtto.getNoteDirId());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notes_dir;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar);
        notesFolderAll = findViewById(R.id.notes_folder_all);
        notesFolders = (ListView) findViewById(R.id.notes_folders);

    }

    @Override
    protected void initParam(Context context) {
        adapter = new NoteDirAdapter(this);

        // The forward button is the create-folder entry; its listener is set in initListener.
        naviBar.setForwardVisibility(View.VISIBLE);

        notesFolders.setAdapter(adapter);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        notesFolderAll.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View v) {
            }

            });

        notesFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
            }
        });

        notesFolders.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu labels come from the notes_dir_item array, and the tapped position
                // picks the action: 0 opens the edit dialog with the rename title, 1 opens
                // deleteDialog, and any other position does nothing.
                DialogLogic.getInstance().showListDialog(context, null, getResources().getStringArray(R.array.notes_dir_item),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (position) {
                                    case 0:
                                        createOrRenameDialog(getString(R.string.notes_rename));
                                        break;
                                    case 1:
                                        deleteDialog();
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                // Returning true consumes the long press so the ordinary item click does not also
                // fire.
                return true;
            }
        });
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrRenameDialog(getString(R.string.notes_create_dir_title));
            }
        });
    }

    /**
     * The caller supplies only the title; the remaining texts are fixed. The left button just
     * returns true, and the right button passes the entered text to NotesFolderLogic.createDir
     * before returning true.
     */
    void createOrRenameDialog(String title) {
        DialogLogic.getInstance().showEditDialog(this,
                title,
                null,
                getString(R.string.notes_create_dir_title),
                -1,
                0,
                getString(R.string.cancel),
                getString(R.string.notes_create_dir),
                new DialogLogic.InputValidator() {
                    @Override
                    public boolean acceptLeftInput(CharSequence content) {
                        return true;
                    }

                    @Override
                    public boolean acceptRightInput(CharSequence content) {
                        NotesFolderLogic.getInstance().createDir(NotesDirActivity.this, content.toString());
                        return true;
                    }
                });
    }

    void deleteDialog() {
        String title = getString(R.string.notes_dir_delete_info);
        // The check-list dialog is built from the notes_delete_item array under the delete-info
        // title.
        String[] items = getResources().getStringArray(R.array.notes_delete_item);
        DialogLogic.getInstance()
                .showCheckListDialog(NotesDirActivity.this, title, items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (position) {
                                    case 0:
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }, true, false, null
        );
    }
}
