/*
 * A RecyclerView adapter for the app center that passes layout choice and binding for each view
 * type to an ItemViewManager, which has view types 1 to 5 registered in the constructor. Each
 * element of dataList is cast to EappItem, and its getViewType picks the delegate. Click listeners
 * are attached only to types 1 and 4. The class also edits the shared list in place: it removes,
 * finds, inserts and updates apps by agent id, and ItemDragCallback reorders the same list through
 * getDataList. None of these editing methods notifies the adapter, so callers must issue the
 * matching notify call.
 */
package com.baidu.hi.eapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.eapp.ItemViewManager;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappDivider;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappEmptyEntity;
import com.baidu.hi.eapp.viewholder.ItemViewHolder;
import com.baidu.hi.eapp.itemview.CategoryTitleItem;
import com.baidu.hi.eapp.itemview.EappGridItem;
import com.baidu.hi.eapp.itemview.EmptyItem;
import com.baidu.hi.eapp.itemview.NewEappGridItem;
import com.baidu.hi.eapp.itemview.NoCommonItem;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

/**
 * AU 数据适配
 * @param <T>
 */
public class EappCenterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This value is passed unchanged to each delegate's convert call on every bind.
     */
    private int mode;

    /**
     * ItemViewManager
     */
    private final ItemViewManager<T> delegateManager = new ItemViewManager<>();

    /**
     * mDatas
     */
    private List<T> dataList;

    /**
     * 上下文
     */
    private final Context mContext;

    /**
     * 注册 OnItemClickListener
     * @param onItemClickListener  OnItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * OnItemClickListener
     */
    OnItemClickListener onItemClickListener;

    public EappCenterAdapter(Context context, List<T> mDatas) {
        LogUtil.I("EappCenterAdapter", "EappCenterAdapter:: ");
        this.mContext = context;
        this.dataList = mDatas;
        // The delegates must be registered before RecyclerView asks for any view holder.
        registerDelegates();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 注册代理ItemView
     */
    private void registerDelegates() {
        // These keys must equal the values returned by EappItem.getViewType, because
        // getItemViewType passes them through unchanged.
        delegateManager.addItemView(new EappGridItem(), 1);
        delegateManager.addItemView(new CategoryTitleItem(), 2);
        delegateManager.addItemView(new EmptyItem(), 3);
        delegateManager.addItemView(new NewEappGridItem(), 4);
        delegateManager.addItemView(new NoCommonItem(), 5);
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, so the delegate registered under that key
        // supplies the layout.
        int layoutId = delegateManager.getItemLayoutId(viewType);
        ItemViewHolder itemHolder = ItemViewHolder.create(mContext, parent, layoutId);
        bindClickListener(parent, itemHolder, viewType);
        return itemHolder;
    }

    /**
     * 只有应用 item 绑定点击事件
     * @param parent  RecyclerView
     * @param itemHolder     ItemViewHolder
     * @param viewType item 类型
     */
    private void bindClickListener(ViewGroup parent, final ItemViewHolder itemHolder, int viewType) {
        LogUtil.I("EappCenterAdapter", "setListener:: viewType->" + viewType);
        // Only types 1 and 4 get a click listener. Rows of the other types are not clickable here.
        if (viewType == 1 || viewType == 4) {
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.I("EappCenterAdapter", "setListener::onClick:: mOnItemClickListener->" + onItemClickListener);
                    if (onItemClickListener != null) {
                        // The position is read at click time rather than at bind time, so it stays
                        // correct after drags. A negative value, meaning the holder has no
                        // position, is skipped.
                        int pos = itemHolder.getLayoutPosition();
                        if (pos >= 0) {
                            onItemClickListener.onItemClick(v, itemHolder, pos);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A null list or a position past its end binds nothing. The error is logged instead of
        // throwing.
        if (dataList == null) {
            return;
        }
        if (position >= dataList.size()) {
            LogUtil.E("EappCenterAdapter", "getItemViewType:: position->" + position + " mDatas.size()->" + dataList.size());
            return;
        }
        delegateManager.convert(holder, position, dataList.get(position), mode);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (dataList == null) {
            viewType =  super.getItemViewType(position);
        } else if (position >= dataList.size()) {
            LogUtil.E("EappCenterAdapter", "getItemViewType:: position->" + position + " mDatas.size()->" + dataList.size());
            viewType = super.getItemViewType(position);
        } else {
            // The view type is taken from the item itself, so each list element must be an
            // EappItem.
            viewType = ((EappItem)dataList.get(position)).getViewType();
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }


    public interface OnItemClickListener {
        /**
         * 处理子项点击事件
         * @param v        View
         * @param vh       ViewHolder
         * @param position 位置
         */
        void onItemClick(View v, RecyclerView.ViewHolder vh, int position);
    }


    public List<T> getDataList() {
        return dataList;
    }

    /**
     * 根据当前删除的应用下标 position, 以及位于 position 前一条数据类型, 后一条数据类型
     * 来判断是否位于两个分类标题之间(位于末尾时, 判断前一条是否为分类标题)
     */
    private boolean isBetweenCategories(int position) {
        // This runs after a removal, so position is the index the removed app occupied. At the end
        // of the list, the section is empty if the item before is a category. Otherwise it is
        // empty when both neighbours are categories. For example, removing index 1 from [CatA,
        // app, CatB] leaves [CatA, CatB], and index 1 gives true.
        boolean afterPreviousIsCategory = false;
        if (position == dataList.size()) {
            int beforePosition = position - 1;
            if (beforePosition >= 0) {
                EappItem before = (EappItem)dataList.get(beforePosition);
                afterPreviousIsCategory = before instanceof EappCategoryEntity;
            }
        } else {
            int beforePosition = position - 1;
            if (beforePosition >= 0 && position <= dataList.size() - 1) {
                EappItem before = (EappItem)dataList.get(position - 1);
                EappItem after = (EappItem)dataList.get(position);
                afterPreviousIsCategory = before instanceof EappCategoryEntity && after instanceof EappCategoryEntity;
            }

        }
        return afterPreviousIsCategory;
    }

    /**
     * 删除
     * @param agentId 应用 Id
     */
    public int removeByAgentId(long agentId, boolean needRemoveTitle) {
        // Removes the first EappEntity whose agentId matches and returns its index, or -1 when
        // nothing matches or the list is null. When needRemoveTitle is false and the removal
        // leaves a header with no apps, that header is removed too and the index is moved back
        // one. For example, [CatA, app, CatB] becomes [CatB] and the method returns 0.
        LogUtil.I("EappCenterAdapter", "delete:: ");
        if (dataList != null) {
            for (int i = 0; i < dataList.size(); i++) {
                EappItem obj = (EappItem)dataList.get(i);
                if (obj instanceof EappEntity && ((EappEntity)obj).getAgentId() == agentId) {
                    dataList.remove(i);
                    if (!needRemoveTitle && isBetweenCategories(i)) {
                        // The header sits at i - 1, which isBetweenCategories has already checked
                        // is not negative.
                        dataList.remove(i - 1);
                        i--;
                    }
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * 通过 agentId 查找 EappEntity
     * @param agentId Agent Id
     * @return 找到则返回 EappEntity 实体, 否则, 返回 null
     */
    public EappItem findByAgentId(long agentId) {
        // Returns the first EappEntity with this agentId. A null or empty list returns null
        // straight away.
        if (dataList == null || dataList.size() == 0) {
            return null;
        }
        for (int i = 0; i < dataList.size(); i++) {
            EappItem obj = (EappItem)dataList.get(i);
            if (obj instanceof EappEntity) {
                EappEntity eappEntity = (EappEntity)obj;
                if (eappEntity.getAgentId() == agentId) {
                    return eappEntity;
                }
            }
        }

        return null;
    }

    /**
     * 插入一个 item
     * @param eappItem EappItem
     */
    public void insertItem(EappItem eappItem, boolean isCommon) {
        // For a common app, an empty list just receives the item. Otherwise the first
        // EappEmptyEntity is replaced by an EappDivider, so a placeholder becomes a real divider.
        int pos = -1;
        if (isCommon) {
            if (dataList != null) {
                if (dataList.size() == 0) {
                    dataList.add((T)eappItem);
                    return;
                }
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i) instanceof EappEmptyEntity) {
                        dataList.remove(i);
                        dataList.add(i, (T)new EappDivider());
                        break;
                    }
                }

                int commonCategoryPos = -1;
                // The scan stops at the first divider and records a common category header only if
                // one appears before that divider.
                for (int i = 0; i < dataList.size(); i++) {
                    T j = dataList.get(i);
                    if (j instanceof EappDivider) {
                        pos = i;
                        break;
                    } else if (j instanceof EappCategoryEntity) {
                        if (((EappCategoryEntity)j).isCommon()) {
                            commonCategoryPos = i;
                        }
                    }
                }

                // The item goes just before the divider. If there is no divider, it goes at the
                // common header's index, ahead of that header. If neither exists, nothing is
                // inserted.
                if (pos != -1) {
                    dataList.add(pos, (T)eappItem);
                } else if (commonCategoryPos != -1) {
                    dataList.add(commonCategoryPos, (T)eappItem);
                }
            }
        } else {
            if (dataList != null) {
                // For a non-common app, the item takes the place of the first divider, or is
                // appended when there is none. For example, [CatCommon, a, Divider, CatX] becomes
                // [CatCommon, a, item, CatX].
                pos = dataList.size();
                for (int i = 0; i < dataList.size(); i++) {
                    T j = dataList.get(i);
                    if (j instanceof EappDivider) {
                        pos = i;
                        break;
                    }
                }
                if (pos < dataList.size()) {
                    dataList.remove(pos);
                }
                dataList.add(pos, (T)eappItem);
            }
        }
    }

    /**
     * setStateByAgentId
     * @param agentId agentId
     * @param state state
     * @return index
     */
    public int setStateByAgentId(long agentId, int state) {
        // Sets the state on the first EappEntity with this agentId and returns its index, or -1
        // when there is no match or the list is empty.
        if (dataList == null || dataList.size() == 0) {
            return -1;
        }

        for (int i = 0; i < dataList.size(); i++) {
            T item = dataList.get(i);
            if (item instanceof EappEntity && ((EappEntity)item).getAgentId() == agentId) {
                EappEntity eappEntity = ((EappEntity)item);
                eappEntity.setState(state);
                return i;
            }
        }
        return -1;
    }

    /**
     * 更新数据
     * @param agentId 应用 Id
     * @param progress   进度
     */
    public int updateProgressByIds(long agentId, long appAgentId, int progress) {
        // An entity matches on either agentId or appAgentId. The progress value is stored through
        // setAppLevel, and the first match's index is returned.
        if (dataList == null || dataList.size() == 0) {
            return -1;
        }

        for (int i = 0; i < dataList.size(); i++) {
            T item = dataList.get(i);
            if (item instanceof EappEntity && (((EappEntity) item).getAgentId() == agentId || ((EappEntity)item).getAppAgentId() == appAgentId)) {
                EappEntity eappEntity = ((EappEntity)item);
                eappEntity.setAppLevel(progress);
                return i;
            }
        }
        return -1;
    }
}
