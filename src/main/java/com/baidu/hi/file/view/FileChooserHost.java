package com.baidu.hi.file.view;

import android.support.v4.app.FragmentTransaction;

import com.baidu.hi.file.fragment.Refreshable;

/**
 * The screen that hosts the file chooser fragments: it keeps the selection, moves between
 * folders and knows the chat the files go to.
 */
public interface FileChooserHost {

    void setFragmentHandle(Refreshable handle);

    boolean isFileElementSelected(String element);

    int addFileElement(String element);

    int removeFileElement(String element);

    FragmentTransaction getFragmentTransaction();

    void enterFragment(String dirCode);

    String getCurrentPath();

    void updatePreviewView();

    long getChatImid();

    int getChatType();
}
