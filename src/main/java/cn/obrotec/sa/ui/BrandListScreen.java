/*
 * Implements XListView's refresh and load-more callbacks as empty methods, so neither gesture does
 * anything.
 */
package cn.obrotec.sa.ui;

import cn.obrotec.sa.util.xlist.XListView;

public class BrandListScreen extends StateScreen implements XListView.IXListViewListener {

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}
}
