/*
 * Inflates the answer panel and turns its touch points into presenter calls: accept, decline, the
 * text reply button and a row of the canned list. The presenter in turn drives the panel through
 * the IncomingCallView methods. The views are bound only in onCreateView, so every view method
 * checks its field for null and does nothing before inflation. The canned replies are kept in
 * cannedResponses, which the list adapter is built on, and a row click picks the reply at the same
 * position.
 */
package com.baidu.hi.voice.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.voice.presenter.IncomingCallPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer panel of an incoming call: answer, decline, or decline with one of the canned text
 * replies. Its actions go to {@link IncomingCallPresenter}.
 */
public class AnswerFragment extends PresenterFragment<IncomingCallPresenter, IncomingCallPresenter.IncomingCallView>
        implements IncomingCallPresenter.IncomingCallView {

    private View root;

    private View textButton;

    private TextView hintText;

    private ListView cannedList;

    /**
     * The adapter is built over this list, and the list is cleared and refilled in place rather
     * than replaced. That is what lets a row's position index straight into the texts the list
     * shows.
     */
    private final List<String> cannedResponses = new ArrayList<>();

    @Override
    protected IncomingCallPresenter.IncomingCallView getContractView() {
        return this;
    }

    @Override
    protected IncomingCallPresenter createPresenter() {
        return new IncomingCallPresenter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.voice_answer_fragment, container, false);
        hintText = (TextView) root.findViewById(R.id.answer_hint);
        textButton = root.findViewById(R.id.answer_text);
        cannedList = (ListView) root.findViewById(R.id.answer_canned_list);
        root.findViewById(R.id.answer_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onAnswer();
            }
        });
        root.findViewById(R.id.answer_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().decline();
            }
        });
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onTextReply();
            }
        });
        cannedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes cannedResponses directly, because the adapter was built over
                // that same list.
                getPresenter().rejectWithMessage(cannedResponses.get(position));
            }
        });
        return root;
    }

    /**
     * Whether the panel is on screen.
     */
    public boolean isShowing() {
        // False before onCreateView has run, since root is still null then.
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    /**
     * Back to the plain answer panel: no canned list, no hint.
     */
    public void reset() {
        if (cannedList != null) {
            cannedList.setVisibility(View.GONE);
        }
        if (hintText != null) {
            hintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCallEndedHint() {
        if (hintText != null) {
            hintText.setText(R.string.voice_call_ended);
            hintText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setIncomingVisible(boolean visible) {
        if (root != null) {
            root.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the text reply button entirely rather than greying it out.
     */
    @Override
    public void setCannedEnabled(boolean enabled) {
        if (textButton != null) {
            textButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The texts are copied before any view check, so replies given early are kept. The adapter is
     * set only when both the list and the activity exist; otherwise only the texts are stored.
     */
    @Override
    public void setCannedResponses(List<String> msgs) {
        cannedResponses.clear();
        if (msgs != null) {
            cannedResponses.addAll(msgs);
        }
        if (cannedList != null && getActivity() != null) {
            // simple_list_item_1 shows each reply as a single line of text.
            cannedList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                    cannedResponses));
        }
    }

    /**
     * Only reveals the list; reset hides it again.
     */
    @Override
    public void showTextReplyView() {
        if (cannedList != null) {
            cannedList.setVisibility(View.VISIBLE);
        }
    }
}
