/*
 * Shows the current user's name and avatar above a paged list of comment entries and two totals,
 * fetched from CommentRemoteService five at a time. loadData picks the page from the load type and
 * passes a LoadCallback that remembers that type. The callback replaces or appends to items,
 * updates the adapter, advances nextPage and fills the count and bravo labels. An initial load
 * that returns no data or fails shows a retry view. Every completion goes through
 * onRefreshComplete, which stops the list's spinners and the loading dialog.
 */
package cn.obrotec.sa.ui;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dto.lead.CommentInfoDTO;
import cn.obrotec.sa.dto.lead.CommentPage;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.lead.CommentRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.adapter.CommentListAdapter;
import cn.obrotec.sa.ui.view.CircleTransform;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import roboguice.inject.InjectView;

public class CommentListScreen extends StateScreen implements XListView.IXListViewListener {
	
	@InjectView(R.id.list_view_comment_list_screen)
	private XListView listView;
	
	@InjectView(R.id.text_view_comment_list_screen_count)
	private TextView textViewCount;
	
	@InjectView(R.id.text_view_comment_list_screen_bravo)
	private TextView textViewBravo;
	
	@InjectView(R.id.image_view_comment_list_screen_avatar)
	private ImageView imageViewAvatar;
	
	@InjectView(R.id.text_view_comment_list_screen_user_name)
	private TextView textViewUserName;
	
	private int PAGE_SIZE = 5;
	
	private List<CommentInfoDTO> items;
	private CommentListAdapter listAdapter;
	
	@Override
	protected void initView() {
		setContentView(R.layout.comment_list_screen);
		registerTitleBack();
		
		// The injected views are used here before super.initView, so they must already be bound
		// once setContentView returns.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		super.initView();
	}

	/**
	 * Page to request on the next load-more; it starts at 1 and moves forward one step after each
	 * non-empty result.
	 */
	private int nextPage = 1;
	private boolean isEnd = false;
	
	@Override
	protected void initData() {
		super.initData();
		
		setScreenTitle("上级评价信息");
		
		textViewUserName.setText(App.getCurrentUser().getName());
		
		// A local file passed under key_image_path takes precedence over the user's stored image
		// URL; with neither, the avatar view is left as the layout set it.
		String avatarPath = getIntent().getStringExtra("key_image_path");
		
		if (avatarPath != null) {
			Picasso.with(this)
				   .load(new File(avatarPath))
				   .placeholder(R.drawable.me_avatar)
				   .transform(new CircleTransform())
				   .into(imageViewAvatar);
		} else {
			if (StringUtil.isNotBlank(App.getCurrentUser().getImage())) {
				Picasso.with(this)
					   .load(App.getCurrentUser().getImage())
					   .transform(new CircleTransform())
					   .into(imageViewAvatar);
			}
		}
		loadData(TYPE_INIT);
	}
	
	// type: 0 = initial load, 1 = refresh, 2 = load more
	private void loadData(int type) {
		if (type == TYPE_INIT) {
			
			// switch views through the main looper's queue
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					dismissResultView();
					showLoadingView();
				}
			});
		}
		
		// Initial loads and refreshes always ask for page 1; only load-more uses nextPage.
		int page = 1;
		if (type == TYPE_NEXT) {
			page = nextPage;
		}
		
		CommentRemoteService.getInstance().list(page, PAGE_SIZE, new LoadCallback(type));
	}
	
	
	@Override
	public void onRefresh() {
		loadData(TYPE_RELOAD);
	}

	@Override
	public void onLoadMore() {
		loadData(TYPE_NEXT);
	}
	
	class LoadCallback extends AsyncCallBack<Response<CommentPage>> {
		
		private int type;
		public LoadCallback(int type) {
			this.type = type;
		}
		
		@Override
		public void onSuccess(Response<CommentPage> response) {
			super.onSuccess(response);
			dismissLoadingView();
			
			try {
				if (response.getData() != null && 
						response.getData().getData() != null && 
						response.getData().getData().size() > 0) {
					
					// Example: after a refresh succeeds, nextPage goes from 1 to 2, so the next
					// load-more fetches page 2 and leaves nextPage at 3. An empty page leaves
					// nextPage unchanged.
					if (this.type == TYPE_RELOAD) {
						nextPage = 1;
					}
					
					nextPage = nextPage + 1;
					List<CommentInfoDTO> list = response.getData().getData();
					
					// Load-more appends to the list already shown; an initial load or a refresh
					// replaces it.
					if (this.type == TYPE_NEXT) {
						if (items == null) {
							items = list;
						} else {
							items.addAll(list);
						}
					} else {
						items = list;
					}
					
					if (listAdapter == null) {
						listAdapter = new CommentListAdapter(CommentListScreen.this, items);
						listView.setAdapter(listAdapter);
					} else {
						listAdapter.refreshList(items);
						listAdapter.notifyDataSetChanged();
					}
					
					if (type == TYPE_RELOAD) {
						listView.setSelection(0);
					}
				} else {
					// Empty results after a refresh or a load-more leave the current list in place
					// and show no message.
					if (type == TYPE_INIT) {
						showNoDataView(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								NBSEventTrace.onClickEvent(view);
								loadData(TYPE_INIT);
							}
						});
					}
				}
				
				if (response.getData() != null && response.getData().getBravoTotal() != null) {
					textViewBravo.setText(response.getData().getBravoTotal() + "");
				} else {
					textViewBravo.setText("0");
				}
				
				if (response.getData() != null && response.getData().getCommentTotal() != null) {
					textViewCount.setText(response.getData().getCommentTotal() + "");
				} else {
					textViewCount.setText("0");
				}
			} catch (Exception e) {
				UIUtil.toastLong("请检查网络连接");
				textViewCount.setText("-");
				textViewBravo.setText("-");
			}
			
			onRefreshComplete();
			// isEnd is reset to false after every success, so onRefreshComplete keeps pull-to-load
			// enabled.
			isEnd = false;
		}
		
		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			super.onFailure(t, errorNo, strMsg);
			dismissLoadingView();
			textViewCount.setText("-");
			textViewBravo.setText("-");
			
			// The failure message is parsed as a JSON Response so the server's own message can be
			// shown; if that throws, a generic network-connection toast is shown instead.
			try {
				Gson gson = new Gson();
				Response<?> response = NBSGsonInstrumentation.fromJson(gson, strMsg, Response.class);
				UIUtil.toastLong(response.getMessage());
			} catch (Exception e) {
				UIUtil.toastLong("请检查网络连接");
			}
			
			if (type == TYPE_INIT) {
				showErrorView(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						NBSEventTrace.onClickEvent(view);
						loadData(TYPE_INIT);
					}
				});
			}
			onRefreshComplete();
		}
	}
	
	/**
	 * Called after both success and failure, so the list's refresh and load-more indicators and
	 * the refresh button's loading dialog always stop.
	 */
	private void onRefreshComplete() {
		listView.stopRefresh(); listView.stopLoadMore();
		listView.setPullLoadEnable(!isEnd);
		UIUtil.dismissLoadingDialog();
	}
	
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.button_comment_list_screen_refresh:
			UIUtil.showLoadingDialog(CommentListScreen.this);
			loadData(TYPE_RELOAD);
			break;
		
		default:
			break;
		}
	}
}
