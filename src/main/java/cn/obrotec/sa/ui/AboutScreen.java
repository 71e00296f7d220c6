/*
 * Shows the static about-us layout with a title and a back action in the title bar.
 */
package cn.obrotec.sa.ui;

import cn.obrotec.sa.service.R;

public class AboutScreen extends Screen {

	@Override
	protected void initView() {
		super.initView();

		setContentView(R.layout.about_us_screen);

		setScreenTitle("关于我们");
		registerTitleBack();
	}
}
