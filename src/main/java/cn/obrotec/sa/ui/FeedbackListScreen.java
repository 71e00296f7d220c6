/*
 * Shows a history of feedback entries and lets the user post new text or pick an image. Every
 * reload goes through loadData: the first load, one after a successful post, and one from a retry
 * tap. loadData asks FeedbackRemoteService for page 1 and hands the reply to LoadCallback, which
 * rebuilds items and the adapter and scrolls to the end of the list. LoadCallback and
 * onActivityResult share items and adapter, and each replaces the adapter after changing the list.
 * The submit button is held disabled while a send is in flight and turned back on by the send's
 * failure path or by the reload's callbacks.
 */
package cn.obrotec.sa.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.support.FeedbackDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.support.FeedbackRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.adapter.FeedbackListAdapter;
import cn.obrotec.sa.ui.view.ImageCacheUtil;
import cn.obrotec.sa.util.ImageUtil;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.xlist.XListView;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class FeedbackListScreen extends StateScreen implements XListView.IXListViewListener {

    @InjectView(R.id.list_view_feedback_list_screen)
    private XListView listView;

    @InjectView(R.id.edit_text_feedback_list_screen_content)
    private EditText editTextContent;

    @InjectView(R.id.text_view_feedback_list_screen_submit)
    private TextView textViewSubmit;

    private FeedbackListAdapter adapter;
    private List<FeedbackDTO> items;
    /**
     * Only page 1 is ever requested, so up to 2000 entries arrive in one call and nothing beyond
     * that is shown.
     */
    private int PAGE_SIZE = 2000;

    @Override
    protected void initView() {
        setContentView(R.layout.feedback_list_screen);
        PushAgent.getInstance(this).onAppStart();
        registerTitleBack();
        listView.setXListViewListener(this); // 设置监听动作
        // Both pull gestures are switched off, so the list acts as a fixed history; the listener
        // stays registered for onRefresh and onLoadMore below.
        listView.setPullLoadEnable(false); // 不开启加载数据功能
        listView.setPullRefreshEnable(false);
        super.initView();
    }

    @Override
    protected void initData() {
        super.initData();
        this.setScreenTitle("意见反馈");
        loadData(TYPE_INIT);

        // 检查输入框是否输入的文字
        editTextContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The button is styled as unusable when the raw text is empty or longer than 500
                // characters. This checks the untrimmed text, while onClick checks the trimmed
                // text, so ten spaces pass here and are then rejected on tap.
                if (arg0.toString().equals("") || arg0.toString().length() > 500) {
                    textViewSubmit.setClickable(false);
                    textViewSubmit.setBackgroundResource(R.color.divider_color);
                    textViewSubmit.setTextColor(getResources().getColor(R.color.dark_gray));
                } else {
                    textViewSubmit.setClickable(true);
                    textViewSubmit.setBackgroundResource(R.color.main);
                    textViewSubmit.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * <b>description</b> : <br>
     * 获取评论加载<br>
     *
     * @param type 0:初始化加载 1:下拉刷新  2:上拉加载
     */
    private void loadData(final int type) {
        // Only the initial load swaps the result view for the spinner; posting to a new Handler
        // defers that swap until the current message on this thread has finished.
        if (type == TYPE_INIT) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismissResultView();
                    showLoadingView();
                }
            });
        }
        // Every type, TYPE_NEXT included, reloads page 1, so type only decides whether the
        // loading, empty and error views are shown.
        int pageNo = 1;
        FeedbackRemoteService.getInstance().list(pageNo, PAGE_SIZE, new LoadCallback(type));
    }

    class LoadCallback extends AsyncCallBack<Response<Page<FeedbackDTO>>> {
        private int type = TYPE_INIT;

        public LoadCallback(int type) {
            this.type = type;
        }

        @Override
        public void onSuccess(Response<Page<FeedbackDTO>> response) {
            super.onSuccess(response);
            dismissLoadingView();
            UIUtil.dismissLoadingDialog();
            try {
                // Missing or empty data leaves items and the adapter as they were; only an initial
                // load then shows the empty view with a retry.
                if (response.getData() != null && response.getData().getData() != null
                        && response.getData().getData().size() > 0) {
                    List<FeedbackDTO> list = response.getData().getData();
                    items = new ArrayList<FeedbackDTO>();
                    if (list != null && list.size() > 0) {
                        // The reply is reversed so the first entry sent ends up at the bottom: for
                        // a reply [c, b, a], items becomes [a, b, c].
                        for (int i = list.size() - 1; i >= 0; i--) {
                            items.add(list.get(i));
                        }
                    }
                    adapter = new FeedbackListAdapter(FeedbackListScreen.this, items);
                    listView.setAdapter(adapter);
                    if (items != null && items.size() > 0) {
                        // Selecting position items.size(), one past the last row, moves to the
                        // bottom; with more than 200 rows the view is nudged a further 100 pixels
                        // down.
                        listView.setSelection(items.size());
                        if (items.size() > 200) {
                            listView.scrollBy(0, 100);
                        }
                    }
                } else {
                    if (type == TYPE_INIT) {
                        showNoDataView(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSEventTrace.onClickEvent(v);
                                loadData(TYPE_INIT);
                            }
                        });
                    }
                }
                // Reaching this line re-enables the button that onClick disabled; an exception
                // above skips it and only shows the network toast.
                textViewSubmit.setEnabled(true);
            } catch (Exception e) {
                UIUtil.toastLong("请检查网络连接");
            }
            onRefreshComplete();
        }

        @Override
        public void onFailure(Throwable t, int errorNo, String strMsg) {
            super.onFailure(t, errorNo, strMsg);
            dismissLoadingView();
            UIUtil.dismissLoadingDialog();
            try {
                Gson gson = new Gson();
                // strMsg is tried as a JSON Response body so the server's own message is shown; if
                // it does not parse, the generic network toast appears instead.
                Response<?> response = gson.fromJson(strMsg, Response.class);
                UIUtil.toastLong(response.getMessage());
            } catch (Exception e) {
                UIUtil.toastLong("请检查网络连接");
            }
            if (type == TYPE_INIT) {
                showErrorView(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        loadData(TYPE_INIT);
                    }
                });
            }
            textViewSubmit.setEnabled(true);
            onRefreshComplete();
        }
    }

    @Override
    public void onRefresh() {
        loadData(TYPE_RELOAD);
    }

    @Override
    public void onLoadMore() {
        loadData(TYPE_NEXT);
    }

    private void onRefreshComplete() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // This also closes the loading dialog opened when text is sent, since the create call's
        // success path leaves it open.
        UIUtil.dismissLoadingDialog();
    }

    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.image_button_feedback_list_screen_upload:
                Intent it = new Intent(this, FeedbackImageUploadScreen.class);
                // Request code 0. onActivityResult checks neither it nor the result code, only
                // whether an image path came back.
                startActivityForResult(it, 0);
                break;
            case R.id.text_view_feedback_list_screen_submit:
                // Disabled first so repeat taps cannot send twice while the request runs; each
                // branch that stops early turns it back on.
                textViewSubmit.setEnabled(false);
                UIUtil.hideKeypad(this);
                String content = editTextContent.getText().toString().trim();
                if (StringUtil.isEmpty(content)) {
                    UIUtil.toastLong("请输入要发送的内容");
                    textViewSubmit.setEnabled(true);
                } else {
                    if (content.length() > 500) {
                        textViewSubmit.setEnabled(true);
                        UIUtil.toastLong("不能超过500个字符");
                    } else {
                        UIUtil.showLoadingDialog(this);
                        // On success the input is cleared and the list reloaded. LoadCallback then
                        // closes the loading dialog and re-enables the button.
                        FeedbackRemoteService.getInstance().create("text", content.toString(), new AsyncCallBack<Response<String>>() {
                            @Override
                            public void onSuccess(Response<String> response) {
                                super.onSuccess(response);
                                editTextContent.setText("");
                                loadData(TYPE_INIT);
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                super.onFailure(t, errorNo, strMsg);
                                UIUtil.dismissLoadingDialog();
                                UIUtil.toastLong("发送失败");
                                textViewSubmit.setEnabled(true);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 选择照片路径
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String imagePath = null;
        if (data != null) {
            imagePath = data.getStringExtra("key_image_path");
        }
        if (imagePath != null) {
            try {
                // Both saved copies share one millisecond-based name under Constants.BASE_PATH,
                // and the large one gets the prefix big_.
                String name = System.currentTimeMillis() + ".jpg";
                FeedbackDTO dto = new FeedbackDTO();
                dto.setIsOpinion(true);
                dto.setType("image");
                dto.setCreatedOn(new Date());
                // 发送图片，现在是100比例图
                Bitmap bitmap100 = ImageCacheUtil.getResizedBitmap(null, null, FeedbackListScreen.this, imagePath, 720, false);
                // The icon copy is always scaled to 100 by 100, whatever the source's aspect
                // ratio.
                Bitmap zoomImage100 = ImageUtil.imageZoom(bitmap100, 100, 100);
                ImageUtil.saveImage(zoomImage100, Constants.BASE_PATH + name, 100);

                // 发送图片，大图显示
                int width = bitmap100.getWidth();
                int height = bitmap100.getHeight();
                // Images wider than the screen are scaled down to screen width, keeping their
                // aspect: 720x960 on a 480-wide screen becomes 480 by 480*960/720 = 640.
                if (width > App.getApp().screenWidth) {
                    width = App.getApp().screenWidth;
                    height = App.getApp().screenWidth * bitmap100.getHeight() / bitmap100.getWidth();
                }
                Bitmap zoomImageBig = ImageUtil.imageZoom(bitmap100, width, height);
                ImageUtil.saveImage(zoomImageBig, Constants.BASE_PATH + "big_" + name, 100);

                dto.setIcon(Constants.BASE_PATH + name);
                dto.setImage(Constants.BASE_PATH + "big_" + name);
                if (items == null) {
                    items = new ArrayList<FeedbackDTO>();
                }
                // The new entry is appended only to the local items, at the bottom of the list,
                // and a fresh adapter is built over it.
                items.add(dto);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissResultView();
                    }
                });
                adapter = new FeedbackListAdapter(FeedbackListScreen.this, items);
                listView.setAdapter(adapter);
                if (items != null && items.size() > 0) {
                    // Unlike LoadCallback, this selects the last real row, index size - 1.
                    listView.setSelection(items.size() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                UIUtil.toastLong("图片显示失败");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page-tracking start here pairs with the end call in onPause under the same page
        // name.
        MobclickAgent.onPageStart("FeedbackListScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FeedbackListScreen");
        MobclickAgent.onPause(this);
    }
}
