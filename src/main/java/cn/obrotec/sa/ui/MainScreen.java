package cn.obrotec.sa.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.app.service.contact.PhoneFirstAppService;
import cn.obrotec.sa.app.service.contact.PhoneServiceState;
import cn.obrotec.sa.app.service.lead.CustomerAppService;
import cn.obrotec.sa.app.service.lead.VoiceRecordAppService;
import cn.obrotec.sa.receiver.BootCompletedBroadcastReceiver;
import cn.obrotec.sa.receiver.ScreenListener;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.adapter.FragmentTabAdapter;
import cn.obrotec.sa.ui.fragment.ArriveTaskListFragment;
import cn.obrotec.sa.ui.fragment.CustomerFragment;
import cn.obrotec.sa.ui.fragment.CustomerListFragment;
import cn.obrotec.sa.ui.fragment.MeFragment;
import cn.obrotec.sa.ui.fragment.RetouchTaskListFragment;
import cn.obrotec.sa.ui.fragment.TaskFragment;
import cn.obrotec.sa.util.NetUtil;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.UIUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Main tabbed screen. It routes to login when there is no token, and otherwise sets up the task,
 * customer and me tabs plus background services.
 */
public class MainScreen extends Screen {

    public static String MAIN_SCREEN_ACTION_UI_REFRESH = "main_screen_action_ui_refresh";
    public static final int RESULT_CODE_ADD_CUSTOMER = 1;   //添加客户
    public static final int RESULT_CODE_EDIT_CUSTOMER = 2;  //编辑客户
    public static final int RESULT_CODE_UPLOAD_AVATAR = 3;  //更新用户头像
    public static final int RESULT_CODE_SYNC_CUSTOMER_AND_TASK = 5;  //同步客户和任务

    private TaskFragment taskFragment;
    private CustomerFragment customerFragment;
    private MeFragment meFragment;
    private RadioGroup radioGroup;
    public static int timeScop = Constants.Customer.LIST_TIME_SCOP_TYPE_MONTH;
    public static String customerStatus = "到期";
    
    private boolean isExit;
    private ScreenListener screenListener;

    /**
     * Any broadcast with MAIN_SCREEN_ACTION_UI_REFRESH triggers a full task and customer sync. The
     * fragments are only created in the logged-in branch of initData, so this depends on that
     * branch having run.
     */
    private BroadcastReceiver uiRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCustomerAndTask();
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.main_screen);

        PushAgent.getInstance(this).onAppStart();
        PreferencesUtil.putString(Constants.Common.SP_UMENG_MESSAGE_DEVICE_TOKEN, PushAgent.getInstance(this).getRegistrationId());

        radioGroup = (RadioGroup) findViewById(R.id.main_tab);
    }

    @Override
    protected void initData() {

        // The receiver is registered before the login check, so it is registered on every path.
        // onDestroy unregisters it unconditionally, which stays balanced only because of this
        // ordering.
        IntentFilter uiRefreshIntent = new IntentFilter();
        uiRefreshIntent.addAction(MAIN_SCREEN_ACTION_UI_REFRESH);
        registerReceiver(uiRefreshReceiver, uiRefreshIntent);

        // An empty token means not logged in. LoginScreen is started, but this screen is not
        // finished, and the tab fragments stay null.
        if ("".equals(App.getToken())) {
            startActivity(new Intent(this, LoginScreen.class));
        } else if (App.getCurrentUser() == null) {
            App.logout(false);
        } else {

            // 友盟更新模块
            UmengUpdateAgent.setUpdateOnlyWifi(true);
            UmengUpdateAgent.setDeltaUpdate(false);
            UmengUpdateAgent.silentUpdate(this);

            // The list order (task, customer, me) sets the tab order that FragmentTabAdapter binds
            // to radioGroup.
            taskFragment = TaskFragment.newInstance(this);
            customerFragment = CustomerFragment.newInstance(this);
            meFragment = new MeFragment();

            List<Fragment> fragments = new ArrayList<>();
            fragments.add(taskFragment);
            fragments.add(customerFragment);
            fragments.add(meFragment);

            BootCompletedBroadcastReceiver.initSyncTask(this);
            BootCompletedBroadcastReceiver.initNoticeTask(this);

            startPhoneAppService();

            //启动同步客户数据服务
            Intent customerSyncIntent = new Intent(this, CustomerAppService.class);
            customerSyncIntent.setAction("action_main_screen_sync");
            startService(customerSyncIntent);

            // Voice record upload is started only on wifi.
            if (NetUtil.isWifi()) {
                startService(new Intent(this, VoiceRecordAppService.class));
            }

            //绑定Tab页面切换的监听器
            new FragmentTabAdapter(this, fragments, R.id.frame_layout_main_screen, radioGroup);
            // Any failure while setting up the screen listener is swallowed. screenListener may
            // then stay null, and onDestroy guards its use with a catch.
            try {
                screenListener = new ScreenListener(this);
                screenListener.begin(new ScreenListener.ScreenStateListener() {
                    @Override
                    public void onUserPresent() {
                        // Every screen state change re-checks the phone services, so a phone
                        // service that has stopped is restarted.
                        startPhoneAppService();
                    }

                    @Override
                    public void onScreenOn() {
                        startPhoneAppService();
                    }

                    @Override
                    public void onScreenOff() {
                        startPhoneAppService();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * 启动电话监听服务
     */
    private void startPhoneAppService() {
        //两个电话监听服务都未运行时才启动
        if (!PhoneServiceState.firstPhoneAppServiceIsWorked(this)
                && !PhoneServiceState.secondPhoneAppServiceIsWorked(this)) {
            // Only the first service is started here, and only when neither of the two is already
            // running, so duplicates are avoided.
            startService(new Intent(this, PhoneFirstAppService.class));
        }
    }

    /**
     * The static filters are reset so that a new MainScreen instance starts with timeScop 0 and
     * the "到期" status.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(uiRefreshReceiver);

        /** 重置 区间类型 */
        timeScop = Constants.Customer.LIST_TIME_SCOP_TYPE_MONTH;

        /** 重置 客户状态 为 到期 */
        customerStatus = "到期";
        try {
          screenListener.unregisterListener();
        } catch (Exception e) {
        }
    }

    /**
     * Handles notification intents that arrive through onNewIntent. They switch to the task tab
     * and then to the matching sub-tab before refreshing its local list.
     */
    private void dealIntent() {
        String notifyAction = this.getIntent().getAction();
        if (notifyAction != null) {

            if (notifyAction.equals("action_notify_retouch")) {
                // Posted so that the switch runs after the current message. taskFragment must be
                // non-null here, which holds only after a logged-in initData.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (radioGroup.getCheckedRadioButtonId() != R.id.radio_button_main_screen_task) {
                            radioGroup.check(R.id.radio_button_main_screen_task);
                            RadioButton radioButton = (RadioButton) radioGroup.findViewById(R.id.radio_button_main_screen_task);
                            radioButton.setChecked(true);
                        }
                        if (taskFragment.getRadioGroup().getCheckedRadioButtonId() != R.id.radio_button_task_fragment_retouch) {
                            RadioButton radioButton = (RadioButton) taskFragment.getRadioGroup().findViewById(R.id.radio_button_task_fragment_retouch);
                            radioButton.setChecked(true);
                        }
                        taskFragment.getRetouchTaskListFragment().refreshLocal();
                    }
                });


            } else if (notifyAction.equals("action_notify_arrive")) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (radioGroup.getCheckedRadioButtonId() != R.id.radio_button_main_screen_task) {
                            radioGroup.check(R.id.radio_button_main_screen_task);
                            RadioButton radioButton = (RadioButton) radioGroup.findViewById(R.id.radio_button_main_screen_task);
                            radioButton.setChecked(true);
                        }
                        if (taskFragment.getRadioGroup().getCheckedRadioButtonId() != R.id.radio_button_task_fragment_arrive) {
                            RadioButton radioButton = (RadioButton) taskFragment.getRadioGroup().findViewById(R.id.radio_button_task_fragment_arrive);
                            radioButton.setChecked(true);
                        }
                        taskFragment.getArriveTaskListFragment().refreshLocal();
                    }
                });


            }

        }

    }

    /**
     * A first back press arms exit for 2000 ms. A second press within that window sends the user
     * home and kills the process.
     */
    @Override
    public void onBackPressed() {
        if (!isExit) {
            isExit = true;
            UIUtil.toastLong("再按一次退出程序");
            // Message what=0 clears isExit, which matches the case in exitHandler.
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }

    }

    @SuppressLint("HandlerLeak")
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    isExit = false;
                    break;
            }
        }
    };

    public void onClick(View view) {

        NBSEventTrace.onClickEvent(view);

        switch (view.getId()) {
            case R.id.image_button_main_screen_add:
                startActivityForResult(new Intent(this, CustomerCreateModeScreen.class), RESULT_CODE_ADD_CUSTOMER);
                break;
            case R.id.image_button_main_screen_search:
                // The search screen uses request code 1, the same as RESULT_CODE_ADD_CUSTOMER.
                // Results are dispatched on resultCode, not on requestCode.
                startActivityForResult(new Intent(this, CustomerSearchListScreen.class), 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   //重写回调函数onActivityResult
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on resultCode: child screens signal what to refresh through the result
        // code they return.
        switch (resultCode) {
            case RESULT_CODE_UPLOAD_AVATAR:
                // avatarPath stays null when no data Intent is returned. refreshAvatar receives
                // that null.
                String avatarPath = null;
                if (data != null) {
                    avatarPath = data.getStringExtra("key_image_path");
                }
                meFragment.refreshAvatar(avatarPath);
                break;
            case RESULT_CODE_SYNC_CUSTOMER_AND_TASK:
                syncCustomerAndTask();
                break;
        }
    }

    /**
     * Shows the loading dialog, then syncs only those task and expiring-customer lists that are
     * currently attached.
     */
    private void syncCustomerAndTask() {

        UIUtil.showLoadingDialog(this);

        ArriveTaskListFragment arriveTaskListFragment = taskFragment.getArriveTaskListFragment();
        if (arriveTaskListFragment != null && arriveTaskListFragment.isAdded()) {
            arriveTaskListFragment.syncData();
        }

        RetouchTaskListFragment retouchTaskListFragment = taskFragment.getRetouchTaskListFragment();
        if (retouchTaskListFragment != null && retouchTaskListFragment.isAdded()) {
            retouchTaskListFragment.syncData();
        }

        CustomerListFragment customerListFragmentExpire = customerFragment.getCustomerListFragmentExpire();
        if (customerListFragmentExpire != null && customerListFragmentExpire.isAdded()) {
            customerListFragmentExpire.syncData();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before dealIntent, which reads getIntent().
        setIntent(intent);
        dealIntent();
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this); //友盟移动统计
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); //友盟移动统计
    }
}
