/*
 * Shows the current account's sent lucky money for one year: a header with avatar, year picker,
 * count and total sits above a paged list of sent items. The fragment drives SentRecordPresenter,
 * which queries LuckyMoneyLogic and calls showSummary back with each page. showSummary appends the
 * page to SentRecordAdapter, and scrolling to the bottom lets the presenter request the next page.
 * Picking a different year clears the adapter, resets the presenter's paging and reloads. Tapping
 * a row records its chat origin on the presenter and asks for details, which showDetails routes to
 * a detail fragment of the host LuckyMoneyActivity.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.luckymoney.logic.AllLuckyMoneySendedEvent;
import com.baidu.hi.luckymoney.logic.AllSendedLuckyMoneyItem;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SentRecordFragment extends BaseDetailFragment implements SentRecordPresenter.SentRecordView{
    private TextView loadingText;
    private LinearLayout moneyContainer;
    private View headerView;
    TextView yearText;
    /**
     * The year currently shown. It mirrors the value last passed to the presenter's setYear and
     * decides whether a year picked in the dialog triggers a reload.
     */
    int year;
    SentRecordAdapter sentAdapter;
    /**
     * Starts true, so the first onStart loads data. It is cleared after each load and set again by
     * the record fragment when its sent tab is chosen.
     */
    private boolean shouldLoad = true;

    @Override
    public BaseView getView2() {
        return getSentRecordView();
    }

    @Override
    BasePresenter createPresenter() {
        return createSentPresenter();
    }

    SentRecordPresenter createSentPresenter() {
        return new SentRecordPresenter();
    }

    public SentRecordPresenter.SentRecordView getSentRecordView() {
        return this;
    }

    @Override
    boolean onBackPressed() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because onCreateView attaches it to the list and the
        // item click handler reads from it.
        sentAdapter = new SentRecordAdapter(getActivity());
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Entry 0 is the year shown at first. The dialog lists the entries in the same order, so a
        // position picked in the dialog indexes this array directly.
        final AllGettedFragment.YearItem[] years = AllGettedFragment.buildYearItems(getActivity());
        View contentView = inflater.inflate(R.layout.all_lucky_money_fragment, container, false);
        loadingText = (TextView)contentView.findViewById(R.id.page_loading);
        ListView listView = (ListView)contentView.findViewById(R.id.list_all_lucky_money);
        headerView = inflater.inflate(R.layout.lucky_money_record_header, null);
        moneyContainer = (LinearLayout)headerView.findViewById(R.id.container_money);
        yearText = (TextView)headerView.findViewById(R.id.txt_year);
        // The header is not selectable and takes list position 0, which is why the item click
        // handler subtracts one.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(sentAdapter);
        ScrollBottomListener listener = new ScrollBottomListener();
        // The presenter also acts as the scroll callback, so reaching the bottom of the list calls
        // its onReachBottom to fetch the next page.
        listener.setCallback((ScrollBottomListener.ScrollCallback)getPresenter());
        listView.setOnScrollListener(listener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position - 1 turns the list position into an adapter index past the header; for
                // example, the first data row is list position 1 and adapter index 0. The origin
                // chat is stored before loadDetails so the presenter can attach it to the detail
                // response.
                AllSendedLuckyMoneyItem item = sentAdapter.getItemAt(position - 1);
                ((SentRecordPresenter)getPresenter()).setFromChat(item.getFromChatType(), item.getFromChatId());
                ((SentRecordPresenter)getPresenter()).loadDetails(item.getMoneyId());
                StatEventReportUtil.reportLmFromSend();
            }
        });
        // The presenter gets the initial year here, before the load that onStart triggers.
        year = years[0].getYear();
        ((SentRecordPresenter)getPresenter()).setYear(year);
        yearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.lucky_money_dialog_title_year);
                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        int selectYear = years[position].getYear();
                        // Picking the year already shown does nothing. Otherwise the rows are
                        // cleared first, because showSummary only appends, and setYear resets
                        // paging to page 1 before the reload.
                        if (selectYear != year) {
                            year = selectYear;
                            sentAdapter.clear();
                            ((SentRecordPresenter)getPresenter()).setYear(year);
                            yearText.setText(years[position].getYearText());
                            ((SentRecordPresenter) getPresenter()).loadData();
                        }
                    }
                };
                DialogLogic.getInstance().showListDialog(
                        getActivity(),
                        title, AllGettedFragment.toYearTexts(years),
                        listener);
            }
        });
        yearText.setText(years[0].getYearText());
        CircleImageView avatar = (CircleImageView)headerView.findViewById(R.id.header);
        UserAccount user = AccountUtil.getInstance().getNowUser();
        // Loads the current account's head image into the header avatar, passing the default
        // online icon resource and the account's imid.
        ImageLoader2.getInstance().loadImage(user.head,
                R.drawable.default_headicon_online, avatar,
                user.imid, true, "AllSendedFragment");
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((SentRecordPresenter)getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isShouldLoad()) {
            // The summary area stays hidden until showSummary has numbers to put in it.
            moneyContainer.setVisibility(View.INVISIBLE);
            ((SentRecordPresenter) getPresenter()).loadData();
            setShouldLoad(false);
        }
    }

    @Override
    public void showSummary(AllLuckyMoneySendedEvent event) {
        moneyContainer.setVisibility(View.VISIBLE);
        TextView descText = (TextView)headerView.findViewById(R.id.txt_desc);
        TextView moneyText = (TextView)headerView.findViewById(R.id.txt_money);
        // The count fills the lucky_money_record_send format string; the total money text is shown
        // as it comes in the event.
        descText.setText(String.format(getString(R.string.lucky_money_record_send), event.getAllSendedNum()));
        moneyText.setText(event.getAllSendedMoney());
        // Appends rather than replaces, so successive pages build up the list; a year change
        // clears the list beforehand.
        sentAdapter.addItems(event.getSendedLuckyMoneyItems());
    }

    @Override
    public void setLoading(boolean loading) {
        // The loading indicator belongs to the host activity and is shown only when that host is a
        // LuckyMoneyActivity; otherwise the call has no effect.
        if (getActivity() instanceof LuckyMoneyActivity){
            ((LuckyMoneyActivity)getActivity()).showLoading(loading);
        }
    }

    private boolean isShouldLoad() {
        return shouldLoad;
    }

    public void setShouldLoad(boolean shouldLoad) {
        this.shouldLoad = shouldLoad;
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        // Toggles the page_loading text that is shown while a later page loads. INVISIBLE keeps
        // its space in the layout.
        if (visible) {
            loadingText.setVisibility(View.VISIBLE);
        } else {
            loadingText.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void showDetails(LuckyMoneyDetailsEvent event) {
        LuckyMoneyActivity activity = (LuckyMoneyActivity)getActivity();
        if(activity != null){
            // Money type 3 opens the linked like-style detail fragment; every other type opens the
            // plain envelope detail fragment.
            if(event.getMoneyType() == 3){
                activity.changeFragment(LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT, event);
            } else {
                activity.changeFragment(LuckyMoneyActivity.ENVELOPE_DETAIL_FRAGMENT, event);
            }
        }

    }

    @Override
    protected void checkFling(int direction) {
        // Only the direction value 4 is handled, by forwarding a back press to the activity.
        if(direction == 4){
            FragmentActivity act = getActivity();
            if (act != null) {
                act.onBackPressed();
            }
        }
    }

    private class SentRecordAdapter extends BaseAdapter {

        final List<AllSendedLuckyMoneyItem> items = new ArrayList<>();
        private final Context mContext;
        /**
         * The three day strings are computed once, when the adapter is created, and formatTime
         * reuses them for every row.
         */
        private final String today = DateUtils.getToday();
        private final String yesterday = DateUtils.getYesterday();
        private final String dayBeforeYesterday = DateUtils.getDayBeforeYesterday();

        SentRecordAdapter(Context context) {
            mContext = context;
        }

        void addItems(List<AllSendedLuckyMoneyItem> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Drops all rows and notifies the list so it shows them gone at once.
         */
        void clear() {
            items.clear();
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public AllSendedLuckyMoneyItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates the item layout and keeps its text views in a ViewHolder tag; a
            // recycled row reuses the stored views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.all_lucky_money_fragment_item, null);
                holder.nameOrTypeText = (TextView) convertView.findViewById(R.id.txt_name_or_type);
                holder.timingText = (TextView) convertView.findViewById(R.id.txt_timing);
                holder.moneyText = (TextView) convertView.findViewById(R.id.txt_money);
                holder.descText=(TextView)convertView.findViewById(R.id.txt_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            AllSendedLuckyMoneyItem item = getItemAt(position);
            String typeText = "";
            int type = item.getType();
            // Types 1, 2 and 3 select the normal, luck and like labels; any other type shows an
            // empty label.
            if (type == 1) {
                typeText = getString(R.string.lucky_money_type_normal);
            } else if (type == 2) {
                typeText = getString(R.string.lucky_money_type_luck);
            } else if (type == 3) {
                typeText = getString(R.string.lucky_money_type_like);
            }
            holder.nameOrTypeText.setText(typeText);
            holder.timingText.setText(formatTime(item.getTimestamp()));
            // The item's getMsg value fills the lucky_money_item_num format string.
            String moneyText = String.format(getString(R.string.lucky_money_item_num), item.getMsg());
            holder.moneyText.setText(moneyText);
            // The getMoney value is used here as a status: 2, 3 and 4 pick the ongoing, finished
            // and out-of-date texts. Any other value clears the text, so a recycled row keeps no
            // old status.
            int status = item.getMoney();
            if(status == 2){
                holder.descText.setText(getString(R.string.lucky_money_onging));
            }else if (status == 3) {
                holder.descText.setText(getString(R.string.lucky_money_finish));
            } else if (status == 4) {
                holder.descText.setText(getString(R.string.lucky_money_out_of_date));
            } else {
                holder.descText.setText("");
            }
            return convertView;
        }
        private String formatTime(long time) {
            // The pattern yyyy-MM-dd HH:mm gives sixteen characters. substring(10) keeps the space
            // and HH:mm after the date, and substring(2) drops the first two year digits, leaving
            // yy-MM-dd HH:mm.
            String str = DateUtils.formatTimeMillis(time,
                    "yyyy-MM-dd HH:mm");
            // A row whose date prefix matches today, yesterday or the day before gets that word
            // followed by the time; for example, a row from today shows the today string followed
            // by " HH:mm". Older rows fall through to the short full date.
            if (str.startsWith(today)) {
                return mContext.getString(R.string.chat_item_date_today) + str.substring(10);
            } else if (str.startsWith(yesterday)) {
                return mContext.getString(R.string.chat_item_date_yesterday) + str.substring(10);
            } else if (str.startsWith(dayBeforeYesterday)) {
                return mContext.getString(R.string.day_before_yestoday) + str.substring(10);
            } else {
                return str.substring(2);
            }
        }
    }

    /**
     * Holds one row's text views so that getView does not call findViewById again on recycled
     * rows.
     */
    final static class ViewHolder {
        TextView nameOrTypeText;
        TextView timingText;
        TextView moneyText;
        TextView descText;
    }
}
