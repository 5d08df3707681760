/*
 * Shows a public lucky money notice in the chat list as a card with a title, picture, message,
 * time and an optional detail link. wrapView inflates the layout, keeps every child view and sets
 * the text sizes once. bindContent parses the message body as JSON and gates on
 * LuckyMoneyNotify.fromJson. The message text comes from that parsed notification, while the
 * title, time, pic and url are read straight from the JSON. The card's outer layout is returned
 * both as the bubble and as the content view.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.LuckyMoneyNotify;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicLuckyMoneyItem extends ChatListItemBase {

    /**
     * Sizes in dp, in order: title, time, description, detail text.
     */
    private static final float[] textSizes = new float[]{19,14,16,16};

    private TextView titleText;
    private ImageView imageView;
    private TextView detailText;
    private TextView descriptionText;
    private TextView timeText;
    private LinearLayout totalLayout;
    private ImageView splitView;
    private RelativeLayout detailLayout;

    public PublicLuckyMoneyItem(Context context, int position, ChatListView view) {
        super(context, position, view);
        layoutRes = R.layout.chat_listitem_public_luck_money;
        // Item type code 66, with the public lucky money layout.
        type = 66;
    }

    @Override
    public void bindContent() {
        try {
            // A body that is not valid JSON is logged, and no view is touched.
            JSONObject jsonObject = new JSONObject(chatInformation.getMsgBody());
            LuckyMoneyNotify luckyMoneyNotify = LuckyMoneyNotify.fromJson(jsonObject);
            if (luckyMoneyNotify != null) {
                // optString returns an empty string for a missing key, so a missing title shows
                // blank rather than failing.
                titleText.setText(jsonObject.optString("title"));
                descriptionText.setText(luckyMoneyNotify.getMessage());
                SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.simpledateformat), Locale.getDefault());
                try {
                    // A missing time yields an empty string, which parseLong rejects. The
                    // exception is logged and the time text stays as inflated, while the rest of
                    // the card still fills.
                    long timer = Long.parseLong(jsonObject.optString("time"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(timer);
                    timeText.setText(sdf.format(calendar.getTime()));
                } catch (NumberFormatException e) {
                    LogUtil.d("ChatListitemPublicLuckMoney", "NotifyLuckMoney:: exception. ", e);
                }
                String muri = jsonObject.optString("pic");
                // Without a pic, the image is hidden and the detail text switches to the
                // view-details string; with one, the thumbnail is loaded into the image.
                if (TextUtils.isEmpty(muri)) {
                    detailText.setText(context.getResources().getString(R.string.view_details));
                    imageView.setVisibility(View.GONE);

                }else{
                    imageView.setVisibility(View.VISIBLE);
                    ImageLoaderManager.getInstance().displayChatThumbnail(muri,imageView);
                }

                String url = jsonObject.optString("url");
                // The divider and detail row show only when a url is present; the null checks
                // allow a layout without them.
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
            } else {
                // When the notification parser returns null, the card shows only the error title,
                // and every other part is hidden.
                titleText.setText("数据错误");
                imageView.setVisibility(View.GONE);
                detailText.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
                detailLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            LogUtil.d("ChatListitemPublicLuckMoney", "NotifyLuckMoney::Shown luckyMoney msg has json exception. ");
            e.printStackTrace();
        }
    }

    @SuppressLint("CutPasteId")
    @Override
    public View wrapView(View itemView) {
        // Inflates a fresh layout without a parent, ignoring the passed-in view.
        itemView = LayoutInflater.from(context).inflate(layoutRes, null);

        titleText = (TextView) itemView.findViewById(R.id.title0);
        imageView = (ImageView) itemView.findViewById(R.id.image0);
        detailText = (TextView) itemView.findViewById(R.id.detail);
        descriptionText = (TextView) itemView.findViewById(R.id.des2);
        totalLayout = (LinearLayout) itemView.findViewById(R.id.lay_total_new);
        timeText = (TextView) itemView.findViewById(R.id.time);
        splitView = (ImageView) itemView.findViewById(R.id.split1);
        detailLayout = (RelativeLayout) itemView.findViewById(R.id.to_detail_layout);

        // Sizes are applied here at inflation, so bindContent does not reapply them.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizes[0]+getTextScale());
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[1] + getTextScale());
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes[2] + getTextScale());
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSizes[3]+getTextScale());

        itemView.setTag(this);
        return itemView;
    }

    @Override
    public View getBubbleView() {
        // The bubble and content view are the same layout, and both are null until wrapView has
        // run.
        return totalLayout;
    }

    @Override
    public View getContentView() {
        return totalLayout;
    }
}
