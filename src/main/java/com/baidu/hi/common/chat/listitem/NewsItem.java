/*
 * Shows an article message in the chat list, either as a single card or as a stacked list of up to
 * eight titles with thumbnails. The single card has a title, image, time, description and an
 * optional detail link. The constructor parses the message body into the article list once and
 * picks the layout and type from its size. wrapView inflates that layout, fills it and sizes the
 * text, since bindContent is empty. initListener runs the click dispatcher and attaches long-click
 * handlers, either to the single card's whole layout or to each secondary row. The getters expose
 * the inflated layouts to other code.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.ChatClickDispatcher;
import com.baidu.hi.common.chat.longclick.LongClickBinder;
import com.baidu.hi.entity.ArticleMessage;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NewsItem extends ChatListItemBase {

    /**
     * Title sizes in dp, one per title slot, eight in all.
     */
    private static final float[] titleTextSizes = {16,16,16,16,16,16,16,16};
    /**
     * Single-card sizes in dp, in order: title, time, description, detail text.
     */
    private static final float[] textSizes = {19,14,16,16};

    /**
     * Slot 0 is the lead article; slots 1 to 7 are only filled in the multi-article layout.
     */
    private final TextView[] titleTexts = new TextView[8];
    private final ImageView[] images = new ImageView[8];
    /**
     * Rows for articles 2 to 8, so itemLayouts[k] holds article k+1; the lead article has no row
     * entry.
     */
    private final RelativeLayout[] itemLayouts = new RelativeLayout[7];
    /**
     * splitViews[k] is the divider below article k.
     */
    private final ImageView[] splitViews = new ImageView[7];
    private final ArrayList<ArticleMessage> newsList;

    private LinearLayout totalLayout;
    private FrameLayout frameLayout;

    public NewsItem(Context context, int position, ChatListView view) {
        super(context, position, view);
        // Parsed once here, so wrapView and initListener both work from the same list and size.
        newsList = ArticleMessage.parseMessages(chatInformation.getMsgBody());
        // Two or more articles pick the multi layout with type 25; one article, or an empty list,
        // falls to the single layout with type 24.
        if (newsList.size() > 1) { // 多图文
            layoutRes = R.layout.chat_listitem_news;
            type = 25;
        } else {
            layoutRes = R.layout.chat_listitem_new;
            type = 24;
        }
    }

    public RelativeLayout[] getItemLayouts() {
        return itemLayouts;
    }

    public View getTotalLayout(){
        return totalLayout;
    }

    public View getFrameLayout() {return frameLayout;}

    /**
     * Left empty because all content is filled in wrapView at inflation time.
     */
    @Override
    public void bindContent() {

    }

    @SuppressLint("CutPasteId")
    @Override
    public View wrapView(View itemView) {
        // Ignores the passed-in view; every call inflates a fresh layout and rebinds the arrays to
        // it.
        itemView = LayoutInflater.from(context).inflate(layoutRes, null);
        titleTexts[0] = (TextView) itemView.findViewById(R.id.title0);
        images[0] = (ImageView) itemView.findViewById(R.id.image0);
        frameLayout = (FrameLayout) itemView.findViewById(R.id.lay0);

        // The single-card branch fills the description and time and decides on the detail row; the
        // shared title and image code below still runs for it.
        if (newsList.size() == 1) { // 单图文
            TextView detailText = (TextView) itemView.findViewById(R.id.detail);
            TextView descriptionText = (TextView) itemView.findViewById(R.id.des2);
            descriptionText.setText(newsList.get(0).description);
            totalLayout = (LinearLayout) itemView.findViewById(R.id.lay_total_new);
            TextView timeText = (TextView)itemView.findViewById(R.id.time);
            // With no picture URL, the detail text is switched to the view-details string; with
            // one, the layout's own text stays.
            if (TextUtils.isEmpty(newsList.get(0).picUrl)) {
                detailText.setText(context.getResources().getString(R.string.view_details));
            }
            SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.simpledateformat), Locale.getDefault());
            try {
                // The time field is read as epoch milliseconds. A non-numeric value is logged, and
                // the time text stays as inflated.
                long timer = Long.parseLong(newsList.get(0).time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timer);
                timeText.setText(sdf.format(calendar.getTime()));
            } catch (NumberFormatException e) {
                LogUtil.d("ChatListitemNews", "News:: time exception. ", e);
            }
            ImageView splitView = (ImageView)itemView.findViewById(R.id.split1);
            RelativeLayout detailLayout = (RelativeLayout)itemView.findViewById(R.id.to_detail_layout);

            titleTexts[0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[0] + getTextScale());
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[2] + getTextScale());
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizes[3]+getTextScale());

            // The divider and detail row show only when the article has a url; the null checks
            // allow a layout that lacks these views.
            if (newsList.get(0) != null) {
                String url = newsList.get(0).url;
                if (TextUtils.isEmpty(url)) {
                    if(null != splitView){
                        splitView.setVisibility(View.GONE);
                    }
                    if(null != detailLayout){
                        detailLayout.setVisibility(View.GONE);
                    }

                } else {
                    if(null != splitView){
                        splitView.setVisibility(View.VISIBLE);
                    }
                    if(null != detailLayout){
                        detailLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (newsList.size() > 1) { // 多图文
            // Sets the lead title's background alpha to 150 of 255, leaving it partly see-through.
            titleTexts[0].getBackground().setAlpha(150);
            titleTexts[1] = (TextView) itemView.findViewById(R.id.title1);
            titleTexts[2] = (TextView) itemView.findViewById(R.id.title2);
            titleTexts[3] = (TextView) itemView.findViewById(R.id.title3);
            titleTexts[4] = (TextView) itemView.findViewById(R.id.title4);
            titleTexts[5] = (TextView) itemView.findViewById(R.id.title5);
            titleTexts[6] = (TextView) itemView.findViewById(R.id.title6);
            titleTexts[7] = (TextView) itemView.findViewById(R.id.title7);

            splitViews[0] = (ImageView)itemView.findViewById(R.id.split0);

            images[1] = (ImageView) itemView.findViewById(R.id.image1);
            images[2] = (ImageView) itemView.findViewById(R.id.image2);
            images[3] = (ImageView) itemView.findViewById(R.id.image3);
            images[4] = (ImageView) itemView.findViewById(R.id.image4);
            images[5] = (ImageView) itemView.findViewById(R.id.image5);
            images[6] = (ImageView) itemView.findViewById(R.id.image6);
            images[7] = (ImageView) itemView.findViewById(R.id.image7);

            splitViews[1] = (ImageView)itemView.findViewById(R.id.split1);
            splitViews[2] = (ImageView)itemView.findViewById(R.id.split2);
            splitViews[3] = (ImageView)itemView.findViewById(R.id.split3);
            splitViews[4] = (ImageView)itemView.findViewById(R.id.split4);
            splitViews[5] = (ImageView)itemView.findViewById(R.id.split5);
            splitViews[6] = (ImageView)itemView.findViewById(R.id.split6);

            itemLayouts[0] = (RelativeLayout) itemView.findViewById(R.id.lay1);
            itemLayouts[1] = (RelativeLayout) itemView.findViewById(R.id.lay2);
            itemLayouts[2] = (RelativeLayout) itemView.findViewById(R.id.lay3);
            itemLayouts[3] = (RelativeLayout) itemView.findViewById(R.id.lay4);
            itemLayouts[4] = (RelativeLayout) itemView.findViewById(R.id.lay5);
            itemLayouts[5] = (RelativeLayout) itemView.findViewById(R.id.lay6);
            itemLayouts[6] = (RelativeLayout) itemView.findViewById(R.id.lay7);
        }

        // Caps the loop at the eight title slots: with 10 articles, only the first 8 are shown.
        int size = Math.min(newsList.size(), titleTexts.length);

        // 首图地址为空时不显示首图
        if (newsList.get(0).picUrl == null || newsList.get(0).picUrl.length() == 0) {
            // The lead image is hidden when its picture URL is null or empty, and shown otherwise.
            images[0].setVisibility(View.GONE);
        } else {
            images[0].setVisibility(View.VISIBLE);
        }

        int i = 0;
        while (i < size) {
            titleTexts[i].setText(newsList.get(i).title);
            titleTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSizes[i] + getTextScale());
            // The thumbnail load is requested for every shown article, even when its picture URL
            // is empty.
            ImageLoaderManager.getInstance().displayChatThumbnail(newsList.get(i).picUrl,images[i]);

            // Rows are made visible only from the third article on: i=2 shows itemLayouts[1], and
            // i=7 shows itemLayouts[6].
            if (size > 1 && i <= 7 && i > 1) {
                itemLayouts[i - 1].setVisibility(View.VISIBLE);
            }

            // Each article except the last gets its divider shown: with size 3, splitViews[0] and
            // [1] turn visible, and with size 1 none do.
            if(i < size - 1){
                splitViews[i].setVisibility(View.VISIBLE);
            }

            i++;
        }

        // 隐藏剩余的条目
        while (i < size) {
            itemLayouts[i].setVisibility(View.GONE);
            if(i < size - 1){
                splitViews[i].setVisibility(View.GONE);
            }

            i++;
        }

        // The tag lets callers recover this item from the returned view.
        itemView.setTag(this);
        return itemView;
    }

    @Override
    public void initListener(){
        // The dispatcher is built and run on every initListener call, whatever the article count.
        ChatClickDispatcher disAction = new ChatClickDispatcher(context,this);
        disAction.executeAction();
        // A single article gets one long-click binder on its whole card layout.
        if(newsList.size() == 1){
            LongClickBinder longClickBinder = new LongClickBinder(context,this,totalLayout);
            longClickBinder.bindLongClick();
        }else if(newsList.size() > 1){
            // Binds one long-click handler per secondary row: with 5 articles, rows 0 to 3
            // (articles 2 to 5) are bound, capped at the 7 rows.
            int count = Math.min(newsList.size() - 1, itemLayouts.length);
            for(int i = 0 ; i < count ; i++){
                LongClickBinder longClickBinder = new LongClickBinder(context,this,itemLayouts[i]);
                longClickBinder.bindLongClick();
            }
        }
    }
}
