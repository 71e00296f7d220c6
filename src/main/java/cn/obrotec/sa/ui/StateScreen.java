package cn.obrotec.sa.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obrotec.sa.service.R;

/**
 * Screen that overlays loading and result views on the layout's state_layout.
 */
public class StateScreen extends Screen {

    public final int TYPE_INIT = 0;     // 初始化
    public final int TYPE_RELOAD = 1;   // 重新加载
    public final int TYPE_NEXT = 2;     // 下一页
    public final int TYPE_SYNC = 3;     // 同步

    public final int RESULT_NODATA = 0;
    public final int RESULT_ERROR = 1;

    private RelativeLayout stateLayout;

    private View mLoadingView;
    private View mResultView;

    /**
     * stateLayout is looked up before super.initView(). A subclass that calls this before
     * setContentView gets a null layout, and the show methods then throw.
     */
    @Override
    protected void initView() {
        stateLayout = (RelativeLayout) findViewById(R.id.state_layout);
        super.initView();
    }

    public void showLoadingView() {
        showLoadingView(getString(R.string.loading));
    }

    public void showLoadingView(String text) {
        if (mLoadingView == null) {
            mLoadingView = LayoutInflater.from(this).inflate(R.layout.common_loading_view, null);
        }
        TextView textView = (TextView) mLoadingView.findViewById(R.id.loading_txt);
        textView.setText(text);
        // Removing before adding keeps the shared view from gaining a second parent when it is
        // shown repeatedly.
        stateLayout.removeView(mLoadingView);
        stateLayout.addView(mLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showResultView(int result, String text, View.OnClickListener l) {
        if (mResultView == null) {
            mResultView = LayoutInflater.from(this).inflate(R.layout.common_result_view, null);
        }
        TextView textView = (TextView) mResultView.findViewById(R.id.result_txt);
        textView.setText(text);

        // Both results currently use the same reload drawable above the text.
        if (result == RESULT_NODATA) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_reload, 0, 0);
        } else if (result == RESULT_ERROR) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_button_reload, 0, 0);
        }

        stateLayout.removeView(mResultView);
        stateLayout.addView(mResultView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The click listener goes on the text, so tapping the message triggers reload.
        textView.setOnClickListener(l);
    }

    public void showNoDataView(View.OnClickListener l) {
        showResultView(RESULT_NODATA, "无数据", l);
    }

    public void showNoDataView(String text, View.OnClickListener l) {
        showResultView(RESULT_NODATA, text, l);
    }

    public void showErrorView(String text, View.OnClickListener l) {
        showResultView(RESULT_ERROR, text, l);
    }

    public void showErrorView(View.OnClickListener l) {
        showResultView(RESULT_ERROR, "数据异常", l);
    }

    /**
     * Safe to call before anything has been shown, because of the null check.
     */
    public void dismissLoadingView() {
        if (mLoadingView != null) {
            stateLayout.removeView(mLoadingView);
        }
    }

    public void dismissResultView() {
        if (mResultView != null) {
            stateLayout.removeView(mResultView);
        }
    }

}
