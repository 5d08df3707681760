/*
 * Base adapter that gives an ExtendRecyclerView its list state and tip views. The empty, loading,
 * error and footer views are each inflated from fixed layouts with no parent. The error flag that
 * callers set is what the list reads back when it chooses which tip to show.
 */
package com.baidu.hi.widget.list.recyler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.hi.R;

public abstract class BaseTipsAdapter<VH extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter<VH> implements ExtendRecyclerView.ListStateProvider {

    protected final Context mContext;
    private boolean loadMoreEnabled;
    private boolean errorState;

    protected BaseTipsAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean isEmpty() {
        // Uses the subclass's own item count, which does not include the footers the wrapper adds.
        return this.getItemCount() == 0;
    }

    @Override
    public boolean hasMore() {
        return loadMoreEnabled;
    }

    @Override
    public boolean isError() {
        return errorState;
    }

    public void setError(boolean error) {
        this.errorState = error;
    }

    @Override
    public View createLoadingView() {
        return View.inflate(mContext, R.layout.tips_default_loading, null);
    }

    @Override
    public View createErrorView(View.OnClickListener listener) {
        View view = View.inflate(mContext, R.layout.tips_default_failed, null);
        // The list passes its retry listener in here, so tapping the retry button starts another
        // loading attempt.
        view.findViewById(R.id.retry_btn).setOnClickListener(listener);
        return view;
    }

    @Override
    public View createEmptyView() {
        return View.inflate(mContext, R.layout.tips_default_empty, null);
    }

    @Override
    public View createFooterView() {
        return View.inflate(mContext, R.layout.tips_default_more, null);
    }

}
