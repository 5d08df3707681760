/*
 * Hosts the five tabs of the send-file chooser and switches between lazily created child fragments
 * in one content container. Tab labels come from the file_send_tabs string array. A tab selection,
 * initViews on view creation, or a configured reshow calls showTab. showTab takes a transaction
 * from the host, hides every child created so far, either adds the tab's child on its first visit
 * or reconfigures and shows the existing one, and commits. Tabs 0, 1 and 4 use
 * FileChooseListFragment filtered by FILE_TYPE, and tabs 2 and 3 use PhotoGridFragment with this
 * fragment's web-app and input-bar flags.
 */
package com.baidu.hi.file.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileChooserHost;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * 发送文件界面的Tabs
 *
 */

public class FileTabsFragment extends Fragment implements Refreshable, TabSelectListener{

    private CommonTabLayout tabLayout;
    private FileChooserHost activityHandle;
    private Activity activity;

    /**
     * Each child is created on the first visit to its tab and then reused through hide and show,
     * so each tab has at most one instance while this fragment lives.
     */
    private FileChooseListFragment allFragment;
    private FileChooseListFragment documentFragment;
    private PhotoGridFragment picListFragment;
    private PhotoGridFragment mediaListFragment;
    private FileChooseListFragment otherFragment;
    // 是否重新初始化，配合setHidden使用，用于fragment不会被destroy的情况下重用
    private boolean needsViewInit = true;
    private final ArrayList<RoundTextConfig> tabs = new ArrayList<>();

    /**
     * Both flags must be set before tab 2 or 3 is first shown. They are copied into a
     * PhotoGridFragment only when it is created, so later changes do not reach existing children.
     */
    private boolean isWebApp = false;
    private boolean isInputBar = false;
    public void setWebApp(boolean isWebApp) {
        this.isWebApp = isWebApp;
    }
    public void setInputBar(boolean isInputBar) {
        this.isInputBar = isInputBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof FileChooserHost) {
            // If the activity is not a FileChooserHost, activityHandle stays null and showTab
            // returns at once, so no child fragment is ever shown.
            activityHandle = (FileChooserHost) getActivity();
        }
        this.activity = getActivity();
        if (activityHandle != null) {
            activityHandle.setFragmentHandle(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_tabs_layout, container, false);
        tabLayout = (CommonTabLayout) v.findViewById(R.id.tabs);
        String[] tabs = activity.getResources().getStringArray(R.array.file_send_tabs);
        for(String tab : tabs){
            // Both numeric arguments of each SimpleTabItem are 0. The order of the string array
            // decides which child each position opens in showTab.
            this.tabs.add(new SimpleTabItem(tab, 0, 0));
        }
        tabLayout.setTabData(this.tabs);
        tabLayout.setOnTabSelectListener(this);
        // Selects and shows tab 0 as soon as the view exists; initViews runs again on a reshow
        // that configure requested.
        initViews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every show re-registers this fragment with the host and refreshes the host preview. The
        // return to tab 0 happens only once for each configure call that set needsViewInit.
        if (!hidden && activityHandle != null) {
            activityHandle.setFragmentHandle(this);
            activityHandle.updatePreviewView();
        }
        if (!hidden && needsViewInit) {
            initViews();
            needsViewInit = false;
        }
    }

    @Override
    public void onTabSelect(int position) {
        showTab(position);
    }

    @Override
    public void onTabReselect(int position) {
    }

    /**
     * 设置参数，用于fragment不会被destroy的情况下重用
     *
     * @param needsViewInit 设置成true，重新设置页面为刷新状态
     */
    public void configure(String path, int loadType, int dataType, boolean needsViewInit, boolean needsDataLoad) {
        // Only needsViewInit is stored, so the effect of configure here is that the next
        // onHiddenChanged(false) goes back to tab 0.
        this.needsViewInit = needsViewInit;
    }

    /**
     * 刷新界面
     */
    @Override
    public void refresh() {

    }

    private void initViews() {
        // tabLayout is null until onCreateView runs. showTab(0) below still runs without it, so
        // the visible child is reset even when the indicator cannot be.
        if(tabLayout != null){
            tabLayout.setCurrentTab(0);
        }
        showTab(0);
    }

    /**
     * The null checks skip tabs that were never opened. Hiding every created child before showing
     * one keeps at most one child visible in the shared container.
     */
    private void hideAllFragments(FragmentTransaction ft) {
        if (allFragment != null) {
            ft.hide(allFragment);
        }
        if (documentFragment != null) {
            ft.hide(documentFragment);
        }
        if (picListFragment != null) {
            ft.hide(picListFragment);
        }
        if (mediaListFragment != null) {
            ft.hide(mediaListFragment);
        }
        if (otherFragment != null) {
            ft.hide(otherFragment);
        }
    }

    private void showTab(int position){
        // A missing host or a null transaction stops the switch before anything is hidden, so the
        // previously shown child stays visible.
        if(activityHandle == null){
            return;
        }
        FragmentTransaction transaction = activityHandle.getFragmentTransaction();
        if(transaction == null){
            return;
        }
        hideAllFragments(transaction);
        switch (position) {
            case 0:
                if (allFragment == null) {
                    // On the first visit the child is created with its file-type filter and added
                    // to fragment_tabs_content. On later visits updateArgs is given the root path
                    // and true for both trailing flags before the child is shown again.
                    allFragment = FileChooseListFragment.newInstance(Constant.FILE_ROOT_PATH, FILE_TYPE.ALL, false);
                    transaction.add(R.id.fragment_tabs_content, allFragment);
                } else {
                    allFragment.updateArgs(Constant.FILE_ROOT_PATH, 0, 0, true, true);
                    transaction.show(allFragment);
                }
                break;
            case 1:
                if (documentFragment == null) {
                    documentFragment = FileChooseListFragment.newInstance(Constant.FILE_ROOT_PATH, FILE_TYPE.DOCUMENT, false);
                    transaction.add(R.id.fragment_tabs_content, documentFragment);
                } else {
                    documentFragment.updateArgs(Constant.FILE_ROOT_PATH, 0, 0, true, true);
                    transaction.show(documentFragment);
                }
                break;
            case 2:
                if (picListFragment == null) {
                    // The photo child takes the host's current path at creation, with loadType 102
                    // and dataType 202. On later visits configure passes the same values with both
                    // flags true, so PhotoGridFragment.onHiddenChanged resets the grid and calls
                    // loadData, which then takes the loadAlbumPhotosByPath branch.
                    picListFragment = PhotoGridFragment.newInstance(activityHandle.getCurrentPath(), 102, 202);
                    picListFragment.setWebApp(isWebApp);
                    picListFragment.setInputBar(isInputBar);
                    transaction.add(R.id.fragment_tabs_content, picListFragment);
                } else {
                    picListFragment.configure(activityHandle.getCurrentPath(), 102, 202, true, true);
                    transaction.show(picListFragment);
                }
                break;
            case 3:
                if (mediaListFragment == null) {
                    // Same as tab 2 but with dataType 201, which makes PhotoGridFragment.loadData
                    // call loadPhotosByPath instead of loadAlbumPhotosByPath.
                    mediaListFragment = PhotoGridFragment.newInstance(activityHandle.getCurrentPath(), 102, 201);
                    mediaListFragment.setWebApp(isWebApp);
                    mediaListFragment.setInputBar(isInputBar);
                    transaction.add(R.id.fragment_tabs_content, mediaListFragment);
                } else {
                    mediaListFragment.configure(activityHandle.getCurrentPath(), 102, 201, true, true);
                    transaction.show(mediaListFragment);
                }
                break;
            case 4:
                if (otherFragment == null) {
                    otherFragment = FileChooseListFragment.newInstance(Constant.FILE_ROOT_PATH, FILE_TYPE.OTHERS, false);
                    transaction.add(R.id.fragment_tabs_content, otherFragment);
                } else {
                    otherFragment.updateArgs(Constant.FILE_ROOT_PATH, 0, 0, true, true);
                    transaction.show(otherFragment);
                }
                break;
            default:
                break;
        }
        // One commit covers the hides together with the add or show. For a position outside 0 to
        // 4, only the hides are committed and the container is left empty.
        transaction.commit();
    }


    /**
     * 接收到获取文件列表的通知
     *
     * @param retEvent 返回事件
     */
    @Subscribe
    public void onGetFileData(FileDataRetEvent retEvent) {

    }
}
