/*
 * Shows the current account's received lucky-money records for one selected year, as a list under
 * a summary header, and acts as the view for AllGettedPresenter. The fragment creates the
 * presenter and passes itself as the view. It asks the presenter to load data on the first onStart
 * and after each year change. The presenter answers through showAllGetted, which fills the header
 * totals and appends rows to GettedItemAdapter; showLoadMore and setLoading drive the loading
 * indicators. Reaching the list bottom is reported to the presenter through ScrollBottomListener.
 * Tapping a row asks the presenter for details, which return through showDetail and switch the
 * host activity's fragment.
 */
package com.baidu.hi.luckymoney;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.luckymoney.logic.AllGettedLuckyMoneyItem;
import com.baidu.hi.luckymoney.logic.AllLuckyMoneyGettedEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 红包记录--收到的红包类
 */
public class AllGettedFragment extends BaseDetailFragment implements AllGettedPresenter.AllGettedView {
    /**
     * Year whose records are shown. It starts as element 0 of buildYearItems, the newest year, and
     * is compared with each dialog pick so that choosing the same year again does nothing.
     */
    int selectedYear;
    GettedItemAdapter adapter;
    TextView yearView;
    private LinearLayout moneyContainer;
    private TextView loadingView;
    private View headerView;
    /**
     * Starts true so the first onStart loads data. onStart resets it, and setRefreshNeeded(true)
     * lets a caller force another load on the next start.
     */
    private boolean refreshNeeded = true;

    @Override
    public BaseView getView2() {
        return getGettedView();
    }

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    public AllGettedPresenter newPresenter() {
        return new AllGettedPresenter();
    }

    public AllGettedPresenter.AllGettedView getGettedView() {
        return this;
    }

    /**
     * Always true, so this fragment never blocks closing; LuckyMoneySend.finish, for example,
     * closes only when its fragment returns true.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The adapter is created here rather than in onCreateView, so a rebuilt view is attached to
     * the same adapter and keeps its rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new GettedItemAdapter(getActivity());
    }

    static final class ViewHolder {
        TextView descView;
        TextView nameView;
        TextView timeView;
        TextView moneyView;
    }

    /**
     * Rows are only appended by addItems or dropped all at once by clear, so several loads for one
     * year add up, and a year change must clear the list first.
     */
    private class GettedItemAdapter extends BaseAdapter {
        final List<AllGettedLuckyMoneyItem> items = new ArrayList<>();
        private final Context mContext;
        /**
         * These day strings are captured once, when the adapter is built in onCreate, and are the
         * prefixes formatTime matches against.
         */
        private final String today = DateUtils.getToday();
        private final String yesterday = DateUtils.getYesterday();
        private final String dayBeforeYesterday = DateUtils.getDayBeforeYesterday();

        GettedItemAdapter(Context ctx) {
            this.mContext = ctx;
        }

        void addItems(List<AllGettedLuckyMoneyItem> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Notifies right away so the list never holds a stale item count.
         */
        void clear() {
            this.items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getGettedItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.all_lucky_money_fragment_item, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.txt_name_or_type);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.txt_timing);
                viewHolder.moneyView = (TextView) convertView.findViewById(R.id.txt_money);
                viewHolder.descView = (TextView) convertView.findViewById(R.id.txt_desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final AllGettedLuckyMoneyItem item = getGettedItem(position);
            viewHolder.nameView.setText(item.getDisplayName());
            viewHolder.timeView.setText(formatTime(item.getTimestamp()));
            // The item's message text is put into the lucky_money_item_num format string to make
            // the amount label.
            String num = String.format(getString(R.string.lucky_money_item_num), item.getMsg());
            viewHolder.moneyView.setText(num);
            // The description is cleared on every bind so a recycled row never shows another
            // item's text.
            viewHolder.descView.setText("");
            return convertView;
        }

        /**
         * The prefix checks work only if the DateUtils day strings use the same yyyy-MM-dd form.
         * Example: "2017-03-05 14:20" becomes the day label plus " 14:20" when it matches,
         * otherwise "17-03-05 14:20".
         */
        private String formatTime(long time) {
            String str = DateUtils.formatTimeMillis(time, "yyyy-MM-dd HH:mm");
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

        public AllGettedLuckyMoneyItem getGettedItem(int position) {
            return items.get(position);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Year choices are built first because the initial selectedYear, the presenter's year and
        // the year label all come from element 0.
        final YearItem[] yearItems = buildYearItems(getActivity());
        final View view = inflater.inflate(R.layout.all_lucky_money_fragment, container,false);
        // The header is inflated without a parent and added as a non-selectable list header, so
        // the first data row sits at list position 1.
        headerView = inflater.inflate(R.layout.lucky_money_record_header,null);
        moneyContainer = (LinearLayout) headerView.findViewById(R.id.container_money);
        yearView = (TextView) headerView.findViewById(R.id.txt_year);
        loadingView = (TextView) view.findViewById(R.id.page_loading);
        final ListView listView = (ListView) view.findViewById(R.id.list_all_lucky_money);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        final ScrollBottomListener scrollListener = new ScrollBottomListener();
        // The presenter itself is cast to the scroll callback, so reaching the list bottom is
        // reported straight to it.
        scrollListener.setCallback((ScrollBottomListener.ScrollCallback) getPresenter());
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by the list header
                final AllGettedLuckyMoneyItem item = adapter.getGettedItem(position - 1);
                ((AllGettedPresenter) getPresenter()).setFromChat(item.getFromChatType(), item.getFromChatId());
                ((AllGettedPresenter) getPresenter()).queryLuckyMoneyDetail(item.getMoneyId());
                // setFromChat runs before queryLuckyMoneyDetail, so the presenter already holds
                // the row's chat type and id when the query starts; the result returns through
                // showDetail.
                StatEventReportUtil.reportLmFromReceive();
            }
        });
        selectedYear = yearItems[0].getYear();
        ((AllGettedPresenter) getPresenter()).setYear(selectedYear);
        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = getString(R.string.lucky_money_dialog_title_year);
                final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The dialog rows come from toYearTexts in the same order as yearItems, so
                        // the clicked position indexes yearItems directly.
                        final int newYear = yearItems[position].getYear();
                        if (newYear != selectedYear) {
                            selectedYear = newYear;
                            // Clearing first matters because addItems appends; without it the new
                            // year's rows would follow the old ones. The year is set on the
                            // presenter before loadData so the load uses the new year.
                            adapter.clear();
                            ((AllGettedPresenter) getPresenter()).setYear(newYear);
                            yearView.setText(yearItems[position].getYearText());
                            ((AllGettedPresenter) getPresenter()).loadData();
                        }
                    }
                };
                DialogLogic.getInstance().showListDialog(getActivity(), title, toYearTexts(yearItems), listener);
            }
        });
        yearView.setText(yearItems[0].getYearText());
        final CircleImageView header = (CircleImageView) headerView.findViewById(R.id.header);
        final UserAccount owner = AccountUtil.getInstance().getNowUser();
        // Loads the current account's avatar into the header, with the default online head icon as
        // the placeholder.
        ImageLoader2.getInstance().loadImage(owner.head, R.drawable.default_headicon_online,
                header, owner.imid, true, "AllGettedFragment");
        return view;
    }

    /**
     * The presenter is initialised with the activity before super.onActivityCreated runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((AllGettedPresenter) getPresenter()).init(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isRefreshNeeded()) {
            // The totals block stays hidden until showAllGetted makes it visible again with fresh
            // data.
            moneyContainer.setVisibility(View.INVISIBLE);
            ((AllGettedPresenter) getPresenter()).loadData();
            setRefreshNeeded(false);
        }
    }

    private boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    public void setRefreshNeeded(boolean value) {
        this.refreshNeeded = value;
    }

    @Override
    public void showLoadMore(boolean show) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the loading view's space in the layout while it is
            // hidden.
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showAllGetted(AllLuckyMoneyGettedEvent allLuckMoneyGettedEvent) {
        moneyContainer.setVisibility(View.VISIBLE);
        TextView descView = (TextView) headerView.findViewById(R.id.txt_desc);
        TextView moneyView = (TextView) headerView.findViewById(R.id.txt_money);
        descView.setText(String.format(getString(R.string.lucky_money_record_receive),
                allLuckMoneyGettedEvent.getAllGettedMoneyNum(),
                allLuckMoneyGettedEvent.getAllLuckyNum()));
        moneyView.setText(allLuckMoneyGettedEvent.getAllGettedMoney());
        // Rows are appended, so repeated callbacks for the same year build up the list.
        adapter.addItems(allLuckMoneyGettedEvent.getOpenedLuckyMoneyItems());
    }

    @Override
    public void setLoading(boolean loading) {
        // Only a LuckyMoneyActivity host shows the loading state; any other host, or a null
        // activity, makes this a no-op.
        if (getActivity() instanceof LuckyMoneyActivity) {
            ((LuckyMoneyActivity) getActivity()).showLoading(loading);
        }
    }

    @Override
    public void showDetail(final LuckyMoneyDetailsEvent event) {
        final LuckyMoneyActivity activity = (LuckyMoneyActivity)getActivity();
        if (activity != null) {
            // A money type of 3 opens ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT, and every other type
            // opens ENVELOPE_DETAIL_FRAGMENT. Nothing happens once getActivity returns null.
            if (event.getMoneyType() == 3) {
                activity.changeFragment(LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT, event);
            } else {
                activity.changeFragment(LuckyMoneyActivity.ENVELOPE_DETAIL_FRAGMENT, event);
            }
        }
    }

    /**
     * Pairs a numeric year with its display label for the year dialog and the header.
     */
    public static class YearItem {
        int year;
        String yearText;

        public int getYear() {
            return year;
        }

        void setYear(int year) {
            this.year = year;
        }

        public String getYearText() {
            return yearText;
        }

        void setYearText(String yearText) {
            this.yearText = yearText;
        }
    }

    /**
     * Lists years from newest to oldest, down to 2016. The top year is the later of the
     * server-time year and 2018, and each year i is stored at index startYear - i. Example: a
     * server year of 2017 gives length 3, holding 2018, 2017 and 2016; a server year of 2020 gives
     * length 5, from 2020 at index 0 down to 2016 at index 4.
     */
    public static YearItem[] buildYearItems(Context mContext) {
        Calendar calendar = Calendar.getInstance();
        // The year comes from server time, not the device clock, so a wrong device date does not
        // change the list.
        calendar.setTime(new java.util.Date(ServerTimeLogic.getInstance().getServerTime()));
        int nowYear = calendar.get(Calendar.YEAR);
        //最早就是2016年
        int startYear = 2018;
        if(nowYear > startYear) {
            startYear = nowYear;
        }
        int length = startYear - 2016 + 1;
        YearItem[] choices = new YearItem[length];
        for (int i = startYear; i >= 2016; i--) {
            final YearItem item = new YearItem();
            item.setYear(i);
            item.setYearText(String.valueOf(i) + mContext.getResources().getString(R.string.lucky_money_list_item_year_tag));
            choices[startYear - i] = item;
        }
        return choices;
    }

    /**
     * Labels keep the array order, which the year dialog relies on to map a clicked row back to
     * its YearItem.
     */
    public static String[] toYearTexts(YearItem[] yearItems) {
        final String[] labels = new String[yearItems.length];
        for (int i = 0; i < yearItems.length; i++) {
            labels[i] = yearItems[i].getYearText();
        }
        return labels;
    }
    //处理fling事件
    @Override
    protected void checkFling(int type) {
        // Only type 4 is handled, by sending a back press to the host activity; other values are
        // ignored.
        if(type == 4){
            final Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }
}
