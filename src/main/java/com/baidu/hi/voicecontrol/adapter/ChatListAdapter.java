/*
 * Feeds the voice-control chat ListView from a list of VoiceChatItem. On every getView, createItem
 * picks a BaseItem subclass from the item's view type and content type, and that subclass builds
 * the row. Most rows inflate a new layout each time. WebViewItem instead reuses the recycled view
 * when its tag matches the URL. Contact and meeting rows hold nested ListViews driven by
 * ContactListAdapter and MeetingListAdapter. The item list is shared with the caller, and the
 * remove methods change it in place.
 */
package com.baidu.hi.voicecontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.voicecontrol.activities.VoiceActivity;
import com.baidu.hi.voicecontrol.model.MeetingEntry;
import com.baidu.hi.voicecontrol.model2.CommandHolder;
import com.baidu.hi.voicecontrol.model2.MessageEntry;
import com.baidu.hi.voicecontrol.model2.SearchResultHolder;
import com.baidu.hi.voicecontrol.model2.TodoEntry;
import com.baidu.hi.voicecontrol.parse.ListViewHelper;
import com.baidu.hi.voicecontrol.presenter.VoiceCommandPresenter;
import com.baidu.hi.voicecontrol.widget.VoiceChatItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ChatListAdapter
 */
public class ChatListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    final Context context;

    /**
     * The caller's list is held by reference, not copied, and a null argument becomes an empty
     * list. Outside changes and the remove methods show up after notifyDataSetChanged.
     */
    private final List<VoiceChatItem<?>> items;

    final LayoutInflater inflater;

    public ChatListAdapter(final Context context, final List<VoiceChatItem<?>> items) {
        this.context = context;
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
        // The layout inflater is shared by all row builders.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 返回条目数目
     *
     * @return 条目数目
     */
    @Override
    public int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getItem(final int position) {
        return (items == null ? null : items.get(position));
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // The value is the item's own view type, the same value createItem switches on.
        return (items != null) ? items.get(position).getViewType() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new BaseItem wrapper is built for every call, then bound against the recycled view.
        return createItem(items.get(position)).bindView(convertView);
    }

    private BaseItem createItem(final VoiceChatItem<?> item) {
        BaseItem retItem = null;
        switch (item.getViewType()) {
            case 1:
                retItem = new LeftTextItem((VoiceChatItem<String>) item);
                break;
            case 2:
                switch (item.getContentType()) {
                    case 13:
                        retItem = new ContactItem((VoiceChatItem<SearchResultHolder>) item);
                        break;
                    case 14:
                    case 15:
                    case 16:
                        retItem = new MessageItem(item);
                        break;
                    case 18:
                        retItem = new WebViewItem(item);
                        break;
                    case 12:
                        retItem = new TodoItem((VoiceChatItem<TodoEntry>) item);
                        break;
                    case 17:
                        retItem = new MeetingItem((VoiceChatItem<CommandHolder>) item);
                        break;
                }
                break;
            case 3:
                retItem = new RightTextItem((VoiceChatItem<String>) item);
                break;
        }
        return retItem;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
    }

    /**
     * Wraps one chat item; bindView returns the row view built for that item.
     */
    private abstract class BaseItem {
        final VoiceChatItem<?> item;

        BaseItem(final VoiceChatItem<?> item) {
            this.item = item;
        }

        protected abstract View bindView(final View convertView);
    }

    private class LeftTextItem extends BaseItem {

        private TextView contentView;

        LeftTextItem(final VoiceChatItem<String> item) {
            super(item);
        }

        @SuppressLint("InflateParams")
        @Override
        public View bindView(final View convertView) {
            // A new row is inflated with no parent on every bind, and convertView is not used.
            View view = inflater.inflate(R.layout.voice_chat_listitem_left_text, null);
            contentView = (TextView) view.findViewById(R.id.voice_chat_item_left_text_content);
            String text = (String) item.getData();
            contentView.setText(text);

            return view;
        }
    }

    private class RightTextItem extends BaseItem {

        private TextView contentView;

        RightTextItem(VoiceChatItem<String> item) {
            super(item);
        }

        @Override
        @SuppressLint("InflateParams")
        public View bindView(View convertView) {
            View view = inflater.inflate(R.layout.voice_chat_listitem_right_text, null);
            contentView = (TextView) view.findViewById(R.id.voice_chat_item_right_text_content);
            String text = (String) item.getData();
            contentView.setText(text);
            return view;
        }
    }

    private class TodoItem extends BaseItem {

        private TextView dateView;

        private TextView timeView;

        private TextView titleView;

        /**
         * 构造方法
         *
         * @param item 参数
         */
        TodoItem(final VoiceChatItem<TodoEntry> item) {
            super(item);
        }

        /**
         * 绑定视图
         *
         * @param convertView 参数
         * @return
         */
        @SuppressLint("InflateParams") @Override
        public View bindView(final View convertView) {
            View view = inflater.inflate(R.layout.voice_chat_listitem_todo, null);
            dateView = (TextView) view.findViewById(R.id.date);
            timeView = (TextView) view.findViewById(R.id.time);
            titleView = (TextView) view.findViewById(R.id.title);
            TodoEntry entry = (TodoEntry) item.getData();
            String date = entry.getDate();
            String time = entry.getTime();
            String title = entry.getTitle();

            dateView.setText(date);
            timeView.setText(time);
            titleView.setText(title);
            return view;
        }
    }


    /**
     * The item data is a CommandHolder whose command list fills a nested ListView through
     * MeetingListAdapter.
     */
    private class MeetingItem extends BaseItem {

        private ListView listView;

        MeetingItem(final VoiceChatItem<CommandHolder> item) {
            super(item);
        }

        @SuppressLint("InflateParams")
        @Override
        public View bindView(final View convertView) {
            View view = inflater.inflate(R.layout.voice_chat_listitem_meeting, null);


            listView = (ListView) view.findViewById(R.id.meeting_listview);

            List<MeetingEntry> items = ((CommandHolder) item.getData()).getCommands();
            MeetingListAdapter adapter = new MeetingListAdapter(context, items);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            return view;
        }
    }

    /**
     * 移除最后一条消息类条目
     */
    public void removeLastMessage() {
        // Scans from the end for the most recent item of content type 14, 15 or 16. For types [1,
        // 14, 3, 15, 3] it removes index 3. With no match nothing changes, and the caller must
        // call notifyDataSetChanged itself.
        int index = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            VoiceChatItem<?> item = items.get(i);
            if (item.getContentType() == 16 || item.getContentType() == 15 ||
                    item.getContentType() == 14) {
                index = i;
                break;
            }
        }

        if (index != -1)
            items.remove(index);
    }

    /**
     * 传入条目为消息类时，移除最后一条消息类条目
     *
     * @param title 传入条目
     */
    public void removeLastMessageIfMessage(final VoiceChatItem<?> title) {
        // Removes only when the given item is itself of type 14, 15 or 16, then drops the newest
        // message item as above. The given item is not added to the list.
        int index = -1;
        if (title.getContentType() == 16 || title.getContentType() == 15 ||
                title.getContentType() == 14) {
            for (int i = items.size() - 1; i >= 0; i--) {
                VoiceChatItem<?> item = items.get(i);
                if (item.getContentType() == 16 ||
                        item.getContentType() == 15 ||
                        item.getContentType() == 14) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1)
            items.remove(index);
    }

    /**
     * webviewitem
     */
    @SuppressWarnings("All")
    private class WebViewItem extends BaseItem {
        WebView webView;
        private String url;

        WebViewItem(final VoiceChatItem<?> item) {
            super(item);
        }

        @SuppressLint({"InflateParams", "SetJavaScriptEnabled", "ObsoleteSdkInt"}) @Override
        @SuppressWarnings("all")
        public View bindView(final View convertView) {
            url = (String) item.getData();
            if (convertView != null) {
                String tag = (String) convertView.getTag();
                if (url.equals(tag)) {
                    return convertView;
                }
            }
            View view = inflater.inflate(R.layout.voice_chat_listitem_webview_new, null);
            webView = (WebView) view.findViewById(R.id.meeting_room_info);
            // On API 11 through 16 these three JavaScript interfaces are removed. File access is
            // then turned off, password saving is turned off up to API 18, and JavaScript is
            // turned on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }
            webView.getSettings().setAllowFileAccess(false);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getSettings().setSavePassword(false);
            }
            webView.getSettings().setJavaScriptEnabled(true);
            // When loading finishes, the WebView is shown and the list refreshed. The presenter is
            // asked to scroll 500 ms later, after the new row height has been laid out.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    webView.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VoiceCommandPresenter.getInstance().scrollWebView();
                        }
                    }, 500L);
                }
            });
            webView.loadUrl(url);
            // The URL tag lets the getView pass caused by onPageFinished's notifyDataSetChanged
            // reuse this view instead of loading the page again.
            view.setTag(url);
            return view;
        }
    }

    /**
     * Lists contact search results in a nested ListView.
     */
    private class ContactItem extends BaseItem {

        private ListView contactListView;

        ContactItem(final VoiceChatItem<SearchResultHolder> item) {
            super(item);
        }

        @SuppressLint("InflateParams") @Override
        public View bindView(final View convertView) {
            View view = inflater.inflate(R.layout.voice_chat_listitem_contact, null);

            contactListView = (ListView) view.findViewById(R.id.contact_listview);

            List<ContactEntity> items = ((SearchResultHolder) item.getData()).getSearchResults();
            final ContactListAdapter adapter = new ContactListAdapter(context, items);
            contactListView.setAdapter(adapter);
            // A tap passes the row position to selectStaff, which needs the adapter's context to
            // be a VoiceActivity.
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int
                        position, final long id) {
                    ((VoiceActivity) context).selectStaff(position);
                }
            });
            // The nested ListView's height is set by ListViewHelper once the adapter is attached.
            ListViewHelper.setListViewHeight(contactListView);
            adapter.notifyDataSetChanged();
            return view;
        }
    }

    /**
     * Content type 14 shows only the name and a go-to-chat button. Types 15 and 16 also show the
     * message text, and 15 adds the cancel, re-input and send buttons.
     */
    private class MessageItem extends BaseItem {
        private TextView nameView;

        private TextView contentView;

        private ImageButton gotoChatButton;

        private Button cancelButton;

        private Button reInputButton;

        private Button sendButton;

        MessageItem(final VoiceChatItem<?> item) {
            super(item);
        }

        @SuppressLint("InflateParams") @Override
        public View bindView(View convertView) {
            View view = convertView;

            switch (item.getContentType()) {
                case 14: {
                    // The type-14 layout has no content view or action buttons, so those fields
                    // are not looked up.
                    view = inflater.inflate(R.layout.voice_chat_listitem_message_first, null);
                }
                break;
                case 15:
                case 16: {
                    view = inflater.inflate(R.layout.voice_chat_listitem_message, null);
                    contentView = (TextView) view.findViewById(R.id.msg_content);
                    cancelButton = (Button) view.findViewById(R.id.cancel);
                    reInputButton = (Button) view.findViewById(R.id.re_input);
                    sendButton = (Button) view.findViewById(R.id.send);
                }
                break;
            }

            nameView = (TextView) view.findViewById(R.id.name);
            gotoChatButton = (ImageButton) view.findViewById(R.id.goto_chat);
            MessageEntry message = (MessageEntry) item.getData();
            String name = message.getName();
            String content = message.getContent();

            nameView.setText(name);
            // The go-to-chat button is bound through the presenter for every message type.
            VoiceCommandPresenter.getInstance().bindButtons(gotoChatButton);

            switch (item.getContentType()) {
                case 14: {
                    break;
                }
                case 15: {
                    // Type 15 shows the text and all three action buttons, each bound through the
                    // presenter.
                    contentView.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    reInputButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);

                    VoiceCommandPresenter.getInstance().bindButtons(cancelButton);
                    VoiceCommandPresenter.getInstance().bindButtons(reInputButton);
                    VoiceCommandPresenter.getInstance().bindButtons(sendButton);

                    contentView.setText(content);
                    break;
                }
                case 16: {
                    // Type 16 shows the text but hides the action buttons.
                    contentView.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    reInputButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);

                    contentView.setText(message.getContent());
                    break;
                }
                default: {
                    break;
                }
            }

            return view;
        }
    }
}
