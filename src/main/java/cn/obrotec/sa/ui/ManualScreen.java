package cn.obrotec.sa.ui;

import cn.obrotec.sa.service.R;

/**
 * 功能介绍
 */
public class ManualScreen   extends Screen {

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.manual_screen);
        setScreenTitle("功能介绍");
        registerTitleBack();
    }
}
