/*
 * Shows a fixed layout for an empty record list, with no state or logic of its own.
 */
package com.baidu.hi.voice.record;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;

/**
 * The call record page when there is no record.
 */
public class VoipRecordEmptyFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself; true would attach it twice.
        return inflater.inflate(R.layout.fragment_voip_record_empty, container, false);
    }
}
