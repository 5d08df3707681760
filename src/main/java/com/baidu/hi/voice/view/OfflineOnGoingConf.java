/*
 * Shows the conferences still running from the presenter's offline list and lets the user rejoin
 * one or dismiss the screen. VoiceBaseActivity binds a SimplePresenter to this activity as its
 * view. onCreate reads the list once, closes straight away when it is null or empty, and otherwise
 * shows the count and one row per conference. Tapping a row asks CallHandler to join that
 * conference, then closes the screen.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.presenter.BasePresenter;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.presenter.SimplePresenter;

import java.util.List;

public class OfflineOnGoingConf extends VoiceBaseActivity
        implements SimplePresenter.SimpleView {

    @Override
    public BaseView getListener() {
        return asListener();
    }

    /**
     * VoiceBaseActivity calls this from its constructor and keeps that instance. Every call
     * returns a new SimplePresenter, so only the first one is bound.
     */
    @Override
    public BasePresenter getPresenter() {
        return createPresenter();
    }

    public SimplePresenter.SimpleView asListener() {
        return this;
    }

    public SimplePresenter createPresenter() {
        return new SimplePresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_offline_ongoing_conf);
        TextView textView = (TextView) findViewById(R.id.txt_offline_ongoing_conf_num);
        ListView listView = (ListView) findViewById(R.id.list_offline_call);
        Button button = (Button) findViewById(R.id.btn_offline_call_ignore);
        final List<ConferenceInfo> infoList = InCallPresenter.getInstance().getOfflineConfList();
        // With nothing to rejoin, the screen closes without filling its views.
        if (null == infoList || infoList.isEmpty()) {
            finish();
        } else {
            int onnectIngNum = infoList.size();
            textView.setText(String.format(getString(R.string.txt_offline_ongoing_conf_num), onnectIngNum));
            listView.setAdapter(new ConferenceAdapter(OfflineOnGoingConf.this, infoList));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ConferenceInfo info = infoList.get(position);

                    // For a two-party conference, the join uses the other party's imid. That is
                    // normally info.member, but when info.member is the current user, the first
                    // entry in members is used instead, so members must not be empty in that case.
                    if (info.confType == ConferenceCall.CallType.DOUBLE) {
                        long senderImid = info.member.imid;
                        if (info.member.imid == AccountUtil.getInstance().getImid()) {
                            senderImid = info.members.get(0).imid;
                        }
                        CallHandler.getInstance().joinDoubleConf(senderImid, info.cid, info.roomKey, false, false);
                    } else {
                        // Multi-party conferences use the quick join; the last argument is true
                        // only when exactly one member is listed.
                        CallHandler.getInstance().joinMultiConfQuick(info.id, info.cid, info.roomKey,
                                info.members.size() == 1);
                    }
                    // The screen closes right after the join request, whatever its outcome.
                    finish();
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView inviter;
    }


    /**
     * Reads the same list onCreate received, so positions match infoList.get(position) in the
     * click handler; item ids are simply positions.
     */
    private class ConferenceAdapter extends BaseAdapter {
        final List<ConferenceInfo> members;
        private final Context mContext;

        ConferenceAdapter(Context context, List<ConferenceInfo> infoList) {
            mContext = context;
            members = infoList;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.voice_offline_ongoing_conf_item, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.conf_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.conf_name);
                holder.inviter = (TextView) convertView.findViewById(R.id.conf_inviter);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ConferenceMember conferenceMember = members.get(position).member;
            holder.name.setText(conferenceMember.getName());
            List<ConferenceMember> confMemberList = members.get(position).members;
            // The second line starts with the current user's display name, then adds "、" and the
            // name of each member who is neither the current user nor the title member. For
            // example, title X with members [me, X, Y, Z] gives "me、Y、Z".
            StringBuilder stringBuilder = new StringBuilder(AccountUtil.getInstance().getNowUser().getDisplayName());
            for (ConferenceMember member : confMemberList) {
                if (member.imid != AccountUtil.getInstance().getImid() && member.imid != conferenceMember.imid) {
                    stringBuilder.append("、").append(member.getName());
                }
            }
            holder.inviter.setText(stringBuilder.toString());
            // The avatar is looked up by the conference id through the presenter's contact cache.
            loadAvatar(members.get(position).id, holder.avatar);

            return convertView;
        }


        private void loadAvatar(long id, ImageView avatar) {
            InCallPresenter.getInstance().getContactInfoCache().findContactPhoto(id, avatar);
        }
    }

}
