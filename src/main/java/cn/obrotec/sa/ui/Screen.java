package cn.obrotec.sa.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.UIUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base activity for all screens. It fixes the onCreate order and closes on an "action_finish_main"
 * broadcast.
 */
public class Screen extends RoboFragmentActivity {

    /**
     * Holds the canonical class name of the concrete subclass.
     */
    public String id = getClass().getCanonicalName();

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with "action_finish_main" finishes every live Screen.
            try {
                Screen.this.finish();
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window size is measured once per process, while screenWidth is still 0.
        if (App.getApp().screenWidth == 0) {
            UIUtil.initWidowSize(this);
        }

        IntentFilter finishIntent = new IntentFilter();
        finishIntent.addAction("action_finish_main");
        registerReceiver(finishReceiver, finishIntent);
        // initView runs before initData, so subclasses may use views in initData.
        initView();
        initData();
    }


    @Override
    protected void onDestroy() {
        // Unregistering is wrapped in a catch, so a receiver that is not registered does not throw
        // during destroy.
        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }

    protected void initView() {

    }

    protected void initData() {

    }

    /**
     * These do nothing when the layout has no title_text view.
     */
    protected void setScreenTitle(int resId) {
        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(resId);
        }
    }

    protected void setScreenTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }
    }

    /**
     * Shows title_back and makes it finish the screen, only if the layout has one.
     */
    protected void registerTitleBack() {
        final View backBtn = findViewById(R.id.title_back);
        if (backBtn != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NBSEventTrace.onClickEvent(v);

                    finish();
                }
            });
        }
    }
}
