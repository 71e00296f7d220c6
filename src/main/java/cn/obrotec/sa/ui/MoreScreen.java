package cn.obrotec.sa.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.UIUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import roboguice.inject.InjectView;

/**
 * Settings screen: version info, update check, and links to other screens.
 */
public class MoreScreen extends Screen {

    @InjectView(R.id.text_view_more_screen_version)
    private TextView textViewVersion;

    @InjectView(R.id.text_view_more_screen_version_text)
    private TextView textViewVersionText;

    @InjectView(R.id.image_view_more_screen_version_arrow)
    private ImageView imageViewVersionArrow;


    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.more_screen);
        setScreenTitle("更多");
        registerTitleBack();
        // If the package lookup fails, packInfo stays null and the next line throws.
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        textViewVersion.setText(packInfo.versionName);

        UmengUpdateListener updateListener = new UmengUpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // Status codes follow the Umeng update listener: 0 update, 1 none, 2 no wifi, 3
                // timeout. The no-wifi case 2 leaves the label unchanged here.
                switch (updateStatus) {
                    case 0: // has update
                        textViewVersionText.setText("点击更新版本");
                        imageViewVersionArrow.setVisibility(View.VISIBLE);
                        break;
                    case 1: // has no update
                        textViewVersionText.setText("已是最新版本");
                        imageViewVersionArrow.setVisibility(View.GONE);
                        break;
                    case 3: // time out
                        textViewVersionText.setText("点击查看新版本");
                        imageViewVersionArrow.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
        // The listener is global to UmengUpdateAgent. onClick replaces it with a dialog-showing
        // listener, so later results go to whichever listener was set last.
        UmengUpdateAgent.setUpdateListener(updateListener);
        UmengUpdateAgent.forceUpdate(this);
    }


    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.linear_layout_more_screen_version:
                // The loading dialog is dismissed in the callback, on every status.
                UIUtil.showLoadingDialog(this);
                UmengUpdateListener updateListener = new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        UIUtil.dismissLoadingDialog();
                        switch (updateStatus) {
                            case 0: // has update
                                UmengUpdateAgent.showUpdateDialog(MoreScreen.this, updateInfo);
                                break;
                            case 1: // has no update
                                UIUtil.alert(MoreScreen.this, "版本更新", "当前已是最新版.");
                                break;
                            case 2: // none wifi
                                UIUtil.alert(MoreScreen.this, "版本更新", "没有wifi连接， 只在wifi下更新");
                                break;
                            case 3: // time out
                                UIUtil.alert(MoreScreen.this, "版本更新", "连接超时，请稍候重试");
                                break;
                        }
                    }
                };
                UmengUpdateAgent.setUpdateListener(updateListener);
                UmengUpdateAgent.forceUpdate(this);
                break;
            case R.id.text_view_more_screen_changepassword:
                Intent intentChangePassword = new Intent();
                intentChangePassword.setClass(MoreScreen.this, ChangePasswordSrceen.class);
                startActivity(intentChangePassword);
                break;
            case R.id.text_view_more_screen_manual:
                Intent intentManual = new Intent();
                intentManual.setClass(MoreScreen.this, ManualScreen.class);
                startActivity(intentManual);
                break;
            case R.id.text_view_more_screen_About:
                Intent intentAbout = new Intent();
                intentAbout.setClass(MoreScreen.this, AboutScreen.class);
                startActivity(intentAbout);
                break;
            case R.id.text_view_more_screen_Opinion:
                Intent intentFeedback = new Intent();
                intentFeedback.setClass(MoreScreen.this, FeedbackListScreen.class);
                startActivity(intentFeedback);
                break;
            default:
                break;
        }
    }
}
