package cn.obrotec.sa.ui;

import cn.obrotec.sa.util.xlist.XListView;

/**
 * List screen whose refresh and load-more callbacks do nothing.
 */
public class SerialListScreen extends StateScreen implements XListView.IXListViewListener {

	/**
	 * Pull-to-refresh does nothing here.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
        
	}
}
