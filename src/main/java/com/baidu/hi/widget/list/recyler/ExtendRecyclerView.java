/*
 * A RecyclerView that wraps a tips-aware adapter, shows loading, empty and error tips based on
 * that adapter's state, adds a load-more footer, and asks a listener for more data when scrolling
 * reaches the last row. setAdapter wires up the state provider, a wrapper that adds footers, and a
 * data observer. Each full data change clears the load-more guard, works out the tip state again
 * and updates the pull-to-refresh layout. The listener must be set before setAdapter, and the
 * refresh layout before the first data change, because the loading path and the observer call
 * them.
 */
package com.baidu.hi.widget.list.recyler;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.widget.list.RecyclerRefreshLayout;
import com.baidu.hi.widget.list.tips.TipsUtils;

public class ExtendRecyclerView extends RecyclerView {

  private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      // There is nothing to request when the provider reports no more data, or when the user
      // scrolls upward (negative dy).
      if (!stateProvider.hasMore() || dy < 0) {
        return;
      }

      LayoutManager layoutManager = recyclerView.getLayoutManager();

      if (layoutManager.getChildCount() <= 0) {
        return;
      }

      int totalItemCount = layoutManager.getItemCount();
      // The last attached child is the bottom row for the linear layout set in the constructor.
      // Its adapter position is compared with the layout manager's count, which includes footers:
      // 20 items plus the footer give 21, so a request fires once position 20 is the last row laid
      // out.
      int lastVisibleItemPosition = ((LayoutParams) layoutManager.getChildAt(
          layoutManager.getChildCount() - 1).getLayoutParams()).getViewAdapterPosition();

      // loadingMore blocks repeated requests while more scroll events arrive; the observer's
      // onChanged clears it.
      if (!loadingMore && lastVisibleItemPosition == totalItemCount - 1) {
        if (loadListener != null) {
          loadingMore = true;
          loadListener.onLoadMoreRequested();
        }
      }
    }
  };

  public ExtendRecyclerView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    setLayoutManager(new LinearLayoutManager(context));
  }

  /**
   * 状态控制
   */
  class StateController {

    private final TipsViews tipsViews;


    StateController(Context context) {
      this.tipsViews = new TipsViews(context);
    }

    void refreshState() {
      // All tips are detached first, then one state is picked in priority order: error, then
      // empty, then the more-available footer, otherwise no footer.
      reset();
      if (stateProvider.isError()) {
        tipsViews.hideFooter();
        tipsViews.showError();
      } else if (stateProvider.isEmpty()) {
        tipsViews.hideFooter();
        tipsViews.showEmpty();
      } else if (stateProvider.hasMore()) {
        tipsViews.showFooter();
      } else {
        tipsViews.hideFooter();
      }
    }

    private void reset() {
      tipsViews.hideError();
      tipsViews.hideEmpty();
      tipsViews.hideLoading();
    }

    /**
     * 初始化加载
     */
    void showInitialLoading() {
      tipsViews.showLoading();
    }

  }

  /**
   * 各种Views
   */
  class TipsViews {

    private View emptyView;
    private View loadingView;
    private View errorView;
    private final ViewGroup footerView;
    private final View.OnClickListener retryClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        showLoading();
      }
    };

    TipsViews(Context context) {
      // The footer is created by the provider at construction, so stateProvider must already be
      // assigned when StateController is built.
      this.footerView = (ViewGroup) stateProvider.createFooterView();
    }

    void showEmpty() {
      hideLoading();
      if (this.emptyView == null) {
        this.emptyView = stateProvider.createEmptyView();
      }
      TipsUtils.attachTip(ExtendRecyclerView.this, emptyView);
    }

    void hideEmpty() {
      TipsUtils.detachTip(ExtendRecyclerView.this, emptyView);
    }

    void showLoading() {
      hideEmpty();
      hideError();
      // The refresh request and the loading tip happen only when there are no items; with data
      // present this only clears the empty and error tips.
      if (stateProvider.isEmpty()) {
        loadListener.onRefreshRequested();
        if (this.loadingView == null) {
          this.loadingView = stateProvider.createLoadingView();
        }
        TipsUtils.attachTip(ExtendRecyclerView.this, loadingView);
      }
    }

    void hideLoading() {
      if (this.loadingView == null) {
        this.loadingView = stateProvider.createLoadingView();
      }

      TipsUtils.detachTip(ExtendRecyclerView.this, loadingView);
    }

    void showError() {
      // The error tip appears only over an empty list; with items present, refreshState just hides
      // the footer.
      if (stateProvider.isEmpty()) {
        if (errorView == null) {
          errorView = stateProvider.createErrorView(retryClickListener);
        }
        TipsUtils.attachTip(ExtendRecyclerView.this, errorView);
      }
    }

    void hideError() {
      TipsUtils.detachTip(ExtendRecyclerView.this, errorView);
    }

    void showFooter() {
      // The identity check keeps the same footer from being added twice across repeated
      // refreshState calls.
      if (!wrapperAdapter.hasFooterView(footerView)) {
        wrapperAdapter.addFooterView(footerView);
      }
    }

    void hideFooter() {
      wrapperAdapter.removeFooterView(footerView);
    }
  }

  public interface LoadListener {

    /**
     * 加载更多
     */
    void onLoadMoreRequested();

    /**
     * 刷新
     */
    void onRefreshRequested();
  }

  public interface ListStateProvider {

    boolean hasMore();

    boolean isError();

    boolean isEmpty();

    View createLoadingView();

    View createEmptyView();

    View createFooterView();

    View createErrorView(OnClickListener onClickListener);
  }

  /**
   * Set when a load-more request is sent and cleared on the next full data change.
   */
  boolean loadingMore;
  StateController stateController;
  WrapperAdapter wrapperAdapter;
  ListStateProvider stateProvider;
  LoadListener loadListener;
  RecyclerRefreshLayout refreshLayout;


  public void setAdapter(final BaseTipsAdapter adapter) {
    // The provider is assigned first because building StateController and its TipsViews reads it.
    this.stateProvider = adapter;
    stateController = new StateController(getContext());
    wrapperAdapter = new WrapperAdapter(adapter);
    wrapperAdapter.setupSpanSizeLookup(this);
    super.setAdapter(wrapperAdapter);
    // The observer is on the inner adapter, and onChanged runs only for whole-data changes such as
    // notifyDataSetChanged, not for ranged item notifications.
    adapter.registerAdapterDataObserver(new AdapterDataObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        loadingMore = false;
        stateController.refreshState();
        refreshLayout.setEnabled(!stateProvider.isEmpty());//没有数据则不可下拉刷新
        // Stops any pull-to-refresh indicator once new data arrives.
        refreshLayout.setRefreshing(false);
      }
    });
    // With an empty adapter this calls the listener's onRefreshRequested, so setListener must come
    // before setAdapter.
    stateController.showInitialLoading();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Paired with removal on detach, so the listener is not added twice when the view is attached
    // again.
    addOnScrollListener(mScrollListener);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    removeOnScrollListener(mScrollListener);
  }

  public void setListener(LoadListener loadListener) {
    this.loadListener = loadListener;
  }

  public void setRecyclerRefreshLayout(RecyclerRefreshLayout refreshLayout) {
    this.refreshLayout = refreshLayout;
    this.refreshLayout.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Pull-to-refresh uses the same onRefreshRequested callback as the initial load and the
        // retry button.
        loadListener.onRefreshRequested();
      }
    });
  }
}
