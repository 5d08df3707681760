/*
 * Shows medal details in a ViewPager, one page per medal, each with an icon loaded through
 * ImageLoaderManager, a description and a reason. instantiateItem inflates and binds a fresh page,
 * adds it to the ViewPager it cached on first use, and returns the page view itself as the key.
 * destroyItem removes a page and keeps a weak reference to it in recycledViews. instantiateItem
 * rebinds the first such entry and then drops it.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.utils.ImageLoaderManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Describe: 使用viewpager展示勋章详情（图标、描述、获得原因）。
 *
 * </pre>
 */
public class MedalsPagerAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    /**
     * Weak references let the collector reclaim removed pages; get() can then return null, which
     * bindMedalView treats as "inflate new".
     */
    private final List<WeakReference<LinearLayout>> recycledViews;
    private final List<MedalsEntity> list;
    private ViewPager viewPager;

    public MedalsPagerAdapter(final Context context, final List<MedalsEntity> list) {
        this.list = list;
        recycledViews = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The list must be non-null, although bindMedalView checks for null.
        return list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page view is its own key object, so identity comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull View container, int position) {
        // The first container seen is cast and cached, so it must be a ViewPager; later pages are
        // added to this cached pager.
        if (viewPager == null) { // 缓存所在的ViewPager
            viewPager = (ViewPager) container;
        }
        if (recycledViews.size() > 0 && recycledViews.get(0) != null) {
            bindMedalView(recycledViews.get(0).get(), position);
            recycledViews.remove(0);
        }

        View re = bindMedalView(null, position);
        viewPager.addView(re);
        return re;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the LinearLayout returned by instantiateItem, so this cast holds for
        // pages made here.
        LinearLayout linearLayout = (LinearLayout) object;
        container.removeView(linearLayout);
        recycledViews.add(new WeakReference<>(linearLayout));
    }

    /**
     * <pre>
     * Describe: 绑定展示勋章的页面views
     *
     * </pre>
     * @param re 可复用的页面，为null时新建
     * @param position 勋章位置
     * @return 绑定后的页面view
     */
    @SuppressLint("InflateParams")
    private View bindMedalView(LinearLayout re, int position) {
        MedalViewHolder viewHolder;
        if (re == null) {
            // A null root means the inflated page has no parent until the pager adds it; the
            // holder is stored as the page's plain tag.
            re = (LinearLayout) inflater.inflate(R.layout.medals_detail_dialog_item, null);
            viewHolder = new MedalViewHolder();
            viewHolder.iconView = re.findViewById(R.id.medals_detail_icon);
            viewHolder.descView = re.findViewById(R.id.medals_detail_desc);
            viewHolder.reasonView = re.findViewById(R.id.medals_detail_reason);
            re.setTag(viewHolder);
        } else {
            viewHolder = (MedalViewHolder) re.getTag();
        }
        // A position past the list end leaves the page's text and icon as they were, either empty
        // or from an earlier bind.
        if (list != null && position < list.size()) {
            MedalsEntity medalsEntity = list.get(position);
            ImageLoaderManager.getInstance().displayMedals(medalsEntity.getIcon_detail(), viewHolder.iconView);
            viewHolder.descView.setText(medalsEntity.getDesc());
            viewHolder.reasonView.setText(medalsEntity.getReason());
        }
        return re;
    }

    /**
     * Holds the three views of one page so rebinding skips findViewById.
     */
    class MedalViewHolder {
        ImageView iconView;
        TextView descView;
        TextView reasonView;
    }

}
