/*
 * Wraps a subclass's layout in a RelativeLayout root so that a loading overlay or a no-data/error
 * overlay can be stacked over it at full size while the content is hidden. onCreateView builds the
 * root once and reuses it on later calls. onViewCreated then runs initView on that root before
 * initData, so subclasses can find their views before loading data. The show and dismiss methods
 * share the root and content fields, and they do nothing while the fragment has no activity.
 * refreshData and OnRefreshListener let callers ask a subclass to reload, passing one of the TYPE_
 * codes.
 */
package cn.obrotec.sa.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obrotec.sa.service.R;

import roboguice.fragment.RoboFragment;

/**
 * 这个Fragment包含空数据、加载中、错误状态的界面处理
 */
public abstract class StateFragment extends RoboFragment {

    /**
     * Root returned to the framework; it is kept across view recreation so the same content and
     * overlays are reused.
     */
    private RelativeLayout mRootView;

    /**
     * The subclass layout; overlays make it INVISIBLE rather than GONE, so its size and position
     * are kept while it is hidden.
     */
    private View mContentView;

    /**
     * Inflated on the first showLoadingView and reused afterwards; it is attached to the root only
     * while shown.
     */
    private View mLoadingView;

    private View mResultView;

    public final int TYPE_INIT = 0;

    public final int TYPE_RELOAD = 1;

    public final int TYPE_NEXT = 2;

    public final int TYPE_SYNC = 3;

    public final int TYPE_RELOAD_LOCAL = 5;

    public final int RESULT_NODATA = 0;

    public final int RESULT_ERROR = 1;

    protected abstract int getContentView();

    /**
     * 初始化控件
     *
     * @param view
     */
    protected void initView(View view) {

    }

    /**
     * 初始化数据
     *
     * @param savedInstanceState
     */
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // A reused root may still sit in the previous container, and a view can have only one
        // parent, so it is detached first or the framework's addView would throw.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        } else {
            mRootView = new RelativeLayout(getActivity());
            if (getContentView() == 0) {
                mContentView = super.onCreateView(inflater, container,
                        savedInstanceState);
            } else {
                // attachToRoot is false because the content goes into mRootView rather than the
                // container.
                mContentView = inflater.inflate(this.getContentView(), container,
                        false);
            }
            mRootView.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mRootView is the view onCreateView returned, so initView sees the whole wrapper,
        // including the content layout.
        initView(mRootView);
        initData(savedInstanceState);
    }

    public StateFragment() {
    }

    public void showLoadingView() {
        if (getActivity() != null) {
            showLoadingView(getString(R.string.loading));
        }
    }

    public void showLoadingView(String text) {
        if (getActivity() != null) {
            if (mLoadingView == null) {
                mLoadingView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.common_loading_view, null);
            }
            TextView textView = (TextView) mLoadingView
                    .findViewById(R.id.loading_txt);
            textView.setText(text);

            // Removing first makes repeated calls possible, since adding an already attached child
            // throws. It also moves the overlay to the top of the stack, above a result view if
            // one is showing.
            mRootView.removeView(mLoadingView);
            mRootView.addView(mLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mContentView.setVisibility(View.INVISIBLE);
        }
    }

    public void dismissLoadingView() {
        if (getActivity() != null) {

            if (mLoadingView != null) {
                mRootView.removeView(mLoadingView);
            }
            // Content is made visible even if a result view is still attached, because the two
            // overlays are tracked separately.
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    public void showNoDataView(View.OnClickListener l) {
        this.showResultView(RESULT_NODATA, "无数据", l);
    }

    public void showNoDataView(String noDataStr, View.OnClickListener l) {
        this.showResultView(RESULT_NODATA, noDataStr, l);
    }

    public void showErrorView(String str, View.OnClickListener l) {
        this.showResultView(RESULT_ERROR, str, l);
    }

    public void showErrorView(View.OnClickListener l) {
        this.showResultView(RESULT_ERROR, "数据异常", l);
    }

    public void showResultView(int type, String txt,
            View.OnClickListener l) {
        if (getActivity() != null) {
            if (mResultView == null) {
                mResultView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.common_result_view, null);
            }
            TextView textView = (TextView) mResultView
                    .findViewById(R.id.result_txt);
            textView.setText(txt);

            // Both result types set the same top drawable, so only the text tells them apart.
            if (type == RESULT_NODATA) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.common_button_reload, 0, 0);
            } else if (type == RESULT_ERROR) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.common_button_reload, 0, 0);
            }

            mRootView.removeView(mResultView);
            mRootView.addView(mResultView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mContentView.setVisibility(View.INVISIBLE);
            // The listener goes on the text view, so tapping either the message or its icon
            // triggers it.
            textView.setOnClickListener(l);
        }
    }

    public void dismissResultView() {
        if (getActivity() != null) {

            if (mResultView != null) {
                mRootView.removeView(mResultView);
            }
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新数据，由子类实现
     *
     * @param type     操作类型
     * @param param    刷新所用的参数
     * @param listener 刷新完成的回调
     */
    public void refreshData(int type, Object param,
            OnRefreshListener listener) {
    }

    public interface OnRefreshListener {
        public void onRefreshComplete(Object result);
    }
}
