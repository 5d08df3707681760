/*
 * A ListView adapter that shows apps under category titles. Items with view type 1 (EappEntity)
 * get a row with a logo, name, description, notification dot and add button. Items with view type
 * 2 (EappCategoryEntity) get a coloured title. getView reuses a recycled view only when the holder
 * in its tag matches the item's type. Tapping a row clears the app's new mark, hides its dot and
 * opens the detail screen. Tapping the add button asks EappLogic to make the app common, posts
 * show/hide bus events around the request, and on success updates the row on the main thread.
 */
package com.baidu.hi.eapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.EappCategoryDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.AppAgentState;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.EappShowHidedEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.util.List;
import java.util.Set;

public class EappListAdapter extends BaseAdapter {

    final Context context;
    final LayoutInflater mInflater;
    /**
     * getCount and getItem read this list without a null check, so setDataSet must run before the
     * list asks for rows.
     */
    List<EappItem> items;
    /**
     * set of notification agent ids
     */
    Set<Long> notificationAgentIds;

    public EappListAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setDataSet(List<EappItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Returns the same codes as the view types (1 for an app row, 2 for a title, -1 otherwise) so
     * getView can tell whether a recycled view fits.
     */
    private int getHolderType(View v) {
        int holderType = -1;
        if (v.getTag() instanceof EappViewHolder) {
            holderType = 1;
        } else if (v.getTag() instanceof CategoryViewHolder) {
            holderType = 2;
        }
        return holderType;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        EappViewHolder viewHolder = null;
        CategoryViewHolder categoryViewHolder = null;

        // A recycled view of the other type, or one with no known holder, is replaced by a fresh
        // inflation. Inflating with a null parent is why the lint warning is suppressed.
        if ((view == null) || getHolderType(view) != type) {
            if (type == 1) {
                view = mInflater.inflate(R.layout.all_eapp_list_item, null);
                viewHolder = new EappViewHolder(view);
                view.setTag(viewHolder);
            } else if (type == 2) {
                view = mInflater.inflate(R.layout.all_eapp_category_title, null);
                categoryViewHolder = new CategoryViewHolder(view);
                view.setTag(categoryViewHolder);
            }
        } else {
            if (type == 1) {
                viewHolder = (EappViewHolder) view.getTag();
            } else if (type == 2) {
                categoryViewHolder = (CategoryViewHolder) view.getTag();
            }
        }
        if (type == 1) {
            final EappEntity eapp = (EappEntity) items.get(position);
            viewHolder.bind(eapp);

            LogUtil.d("AllEappAdapter", "---AllEappAdapter.build---eapp.agentId->" + eapp.getAgentId() + "---eapp.logoUrl->" + eapp.getLogo() + "---position->" + position);
            final EappViewHolder finalViewHolder = viewHolder;
            // The listener is set again on every bind so it captures this position's entity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new flag is cleared locally before the server update. The callback
                    // ignores success and lowers the stored new count unless the app's class has
                    // the fixed recommended name and the corp is official.
                    if (eapp.isNew()) {
                        eapp.setNew(false);
                        EappLogic.getInstance().updateNewEapp(eapp, new EappLogic.UpdateCallback() {
                            @Override
                            public void onUpdated(boolean success) {
                                if (!EappCategoryDBUtil.getInstance().getNameById(eapp.getClassId()).equals("推荐应用") ||
                                        !CorpLogic.getInstance().isOfficialCorp()) {
                                    PreferenceUtil.setNewNumExceptSuggested(PreferenceUtil.getNewNumExceptSuggested() - 1);
                                }
                                EappLogic.getInstance().removeNewMark(eapp);
                            }
                        });
                    }
                    // The dot is hidden at once rather than waiting for the next bind.
                    finalViewHolder.setNotificationVisibility(View.GONE);
                    // The intent carries no extras. The chosen app is stored in ActiveEappManager
                    // just before the detail screen starts.
                    ActiveEappManager.getInstance().setCurrentEapp(eapp);
                    Intent intent = new Intent(context, EappDetailActivity.class);
                    context.startActivity(intent);
                }
            });
            viewHolder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no network, only a toast is shown and no request is made.
                    if (!NetworkUtil.isConnected()) {
                        CommonUtils.showToast(R.string.chat_net_fail);
                    } else {
                        // The entity is read again at click time from the current list at this
                        // position.
                        final EappEntity eapp = (EappEntity) items.get(position);
                        // A show event is posted before the request. Both callbacks post a
                        // matching event with show set to false, and only the success path adds
                        // the agent id and success flag.
                        final EappShowHidedEvent showHidedEvent = new EappShowHidedEvent();
                        showHidedEvent.setShow(true);
                        HiApplication.getInstance().postBusEvent(showHidedEvent);
                        EappLogic.getInstance().setCommonEapp(eapp, new EappLogic.EditCallback() {
                            @Override
                            public void onEditSuccess() {
                                final EappShowHidedEvent showHidedEvent = new EappShowHidedEvent();
                                showHidedEvent.setShow(false);
                                showHidedEvent.setSuccess(true);
                                showHidedEvent.setAgentId(eapp.getAgentId());
                                HiApplication.getInstance().postBusEvent(showHidedEvent);
                                // Common type 1 is set on the entity, and refreshItem then copies
                                // it to the matching list entry.
                                eapp.setCommonType(1);
                                // The list refresh is posted to the main thread because adapter
                                // changes must happen on the UI thread.
                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setDataSet(refreshItem(eapp));
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onEditFailed(boolean needReload) {
                                CommonUtils.showToast(R.string.cface_add_loading_fail);
                                final EappShowHidedEvent showHidedEvent = new EappShowHidedEvent();
                                showHidedEvent.setShow(false);
                                HiApplication.getInstance().postBusEvent(showHidedEvent);
                                // On failure the toast always shows, and a full reload of apps
                                // happens only when the callback asks for it.
                                if (needReload) {
                                    EappLogic.getInstance().reloadEapps();
                                }
                            }
                        });
                    }
                }
            });
        } else if (type == 2) {
            // The whole title is coloured with one foreground span. A null name leaves the view's
            // text unchanged.
            String title = ((EappCategoryEntity) items.get(position)).getName();
            if (title != null) {
                Resources res = HiApplication.context.getResources();
                Spannable text = new SpannableString(title);
                text.setSpan(new ForegroundColorSpan(res.getColor(R.color.c_2)), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                categoryViewHolder.title.setText(text);
            }
        }
        return view;
    }

    /**
     * Finds the first type-1 entry whose agentId and appAgentId both match and copies over its
     * common type. The same list is returned unchanged in order, and a null or empty list is
     * returned as is.
     */
    List<EappItem> refreshItem(EappEntity eapp) {
        if (items == null || items.size() == 0) {
            return items;
        }
        for (int pos = 0; pos < items.size(); pos++) {
            if (items.get(pos).getViewType() == 1) {
                EappEntity eappEntity = (EappEntity) items.get(pos);
                if (eappEntity.getAgentId() == eapp.getAgentId() && eappEntity.getAppAgentId() == eapp.getAppAgentId()) {
                    eappEntity.setCommonType(eapp.getCommonType());
                    break;
                }
            }
        }
        return items;
    }

    public void setNotificationAgentIds(Set<Long> notificationAgentIds) {
        this.notificationAgentIds = notificationAgentIds;
    }

    /**
     * Returns true only when a category header with this classId has the fixed recommended name
     * and the current corp is official. Otherwise it returns false, including when no header
     * matches.
     */
    boolean isRecommendedClass(int classId) {
        boolean isRecommendClass = false;
        for (EappItem item : items) {
            if (item instanceof EappCategoryEntity) {
                int cls = ((EappCategoryEntity)item).getClassId();
                if (cls == classId && ((EappCategoryEntity)item).getName().equals("推荐应用") && CorpLogic.getInstance().isOfficialCorp()) {
                    isRecommendClass = true;
                    break;
                }
            }
        }
        return isRecommendClass;
    }


    /**
     * Caches the row's child views and is stored as a tag on the add button and its layout, as
     * well as on the row.
     */
    class EappViewHolder {
        private final ImageView logoImg;
        private final TextView nameTxt;
        private final TextView descriptionTxt;
        final Button downloadBtn;
        final RelativeLayout downloadLayout;
        final ProgressBar progressBar;
        final TextView downloadInfoTxt;
        private final ImageView notificationImg;

        EappViewHolder(View v) {
            logoImg = (ImageView) v.findViewById(R.id.express_thumbnail);
            nameTxt = (TextView) v.findViewById(R.id.express_name);
            descriptionTxt = (TextView) v.findViewById(R.id.express_description);

            downloadLayout = (RelativeLayout) v.findViewById(R.id.download_button);
            progressBar = (ProgressBar) v.findViewById(R.id.express_download_progress);
            downloadInfoTxt = (TextView) v.findViewById(R.id.express_download_info);

            notificationImg = (ImageView) v.findViewById(R.id.express_notification);

            downloadBtn = (Button) v.findViewById(R.id.express_download_btn);
            // The holder is tagged on both download views so code holding either view can reach
            // it.
            downloadBtn.setTag(this);
            downloadLayout.setTag(this);
        }

        void bind(EappEntity eapp) {
            nameTxt.setText(eapp.getName());
            descriptionTxt.setText(eapp.getDescription());
            ImageLoaderManager.getInstance().displayRoundedEapp(eapp.getLogo(), logoImg);
            // The dot ends up visible when the app is new outside the recommended class, or when
            // its agentId is in notificationAgentIds. In every other case it is hidden.
            if (notificationAgentIds != null) {
                if (notificationAgentIds.contains(eapp.getAgentId())) {
                    notificationImg.setVisibility(View.VISIBLE);
                } else {
                    notificationImg.setVisibility(View.GONE);
                }
            }

            if (eapp.isNew() && !isRecommendedClass(eapp.getClassId())) {
                notificationImg.setVisibility(View.VISIBLE);
            } else if (notificationAgentIds == null || !notificationAgentIds.contains(eapp.getAgentId())) {
                notificationImg.setVisibility(View.GONE);
            }

            // A pending agent state shows the progress layout with its info text, while the
            // progress bar itself stays hidden. An app that is not common shows an enabled button,
            // and a common app shows a disabled "added" button.
            AppAgentState agentState = ActiveEappManager.getInstance().getAgentState(eapp.getAgentId());
            if (agentState != null) {
                // 正在被添加, 或者需要更新
                downloadBtn.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(agentState.getProgress());
                progressBar.setVisibility(View.GONE);
                downloadInfoTxt.setVisibility(View.VISIBLE);
            } else if (!eapp.isCommon()) {
                // 未添加
                progressBar.setVisibility(View.GONE);
                downloadInfoTxt.setVisibility(View.GONE);

                downloadLayout.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setText(R.string.eapp_hidden);
                downloadBtn.setEnabled(true);
            } else {
                // 已添加
                progressBar.setVisibility(View.GONE);
                downloadInfoTxt.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.VISIBLE);
                downloadBtn.setText(R.string.eapp_added);
                downloadBtn.setEnabled(false);
            }
        }

        void setNotificationVisibility(int visibility) {
            notificationImg.setVisibility(visibility);
        }
    }

    class CategoryViewHolder {
        final TextView title;

        CategoryViewHolder(View v) {
            title = (TextView) v.findViewById(R.id.category_title);
        }
    }
}
