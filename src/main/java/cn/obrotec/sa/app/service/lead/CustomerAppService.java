package cn.obrotec.sa.app.service.lead;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dto.contact.ArriveTaskDTO;
import cn.obrotec.sa.dto.contact.RetouchTaskDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.contact.ArriveTaskRemoteService;
import cn.obrotec.sa.remote.service.contact.HistoryRemoteService;
import cn.obrotec.sa.remote.service.contact.RetouchTaskRemoteService;
import cn.obrotec.sa.remote.service.lead.CustomerRemoteService;
import cn.obrotec.sa.service.contact.ArriveTaskService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.ui.fragment.ArriveTaskListFragment;
import cn.obrotec.sa.ui.fragment.RetouchTaskListFragment;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户同步服务: uploads the customers and histories kept unsynced on the phone, then replaces the
 * user's phone and shop-visit tasks with the server's. Each start runs the whole chain once; the
 * task lists are told through their refresh broadcasts, and "action_sync_notify" ends with the
 * daily task notice.
 */
public class CustomerAppService extends Service {

    private static final int PAGE_SIZE = 50;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent == null ? null : intent.getAction();
        if (App.getCurrentUser() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Customers go first: histories are sent with their customer's remote id.
        CustomerRemoteService.getInstance().uploadUnSync(new AsyncCallBack<Response<CustomerRemoteService.SyncResponse>>() {
            @Override
            public void onSuccess(Response<CustomerRemoteService.SyncResponse> response) {
                super.onSuccess(response);
                XLog.d("【CustomerAppService】客户上传:" + response.getMessage());
                // A history kept with a customer made on the phone takes the remote id the upload gave it.
                for (History history : HistoryService.getInstance().listUnSync()) {
                    if (history.getRemoteCustomerId() == null && history.getCustomer() != null) {
                        history.setRemoteCustomerId(history.getCustomer().getRemoteId());
                        HistoryService.getInstance().save(history);
                    }
                }
                HistoryRemoteService.getInstance().uploadUnSync(new AsyncCallBack<Response<Integer[]>>() {
                    @Override
                    public void onSuccess(Response<Integer[]> response) {
                        super.onSuccess(response);
                        XLog.d("【CustomerAppService】跟进记录上传，成功：" + response.getData()[0] + "条，失败：" + response.getData()[1] + "条");
                        syncRetouchTasks(action, startId, 1, new ArrayList<RetouchTaskDTO>());
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Collects every page of phone tasks before storing them, since sync replaces all of the user's
     * tasks with the list it is given.
     */
    private void syncRetouchTasks(final String action, final int startId, final int page, final List<RetouchTaskDTO> tasks) {
        RetouchTaskRemoteService.getInstance().retouchTasks(page, PAGE_SIZE, 2, new AsyncCallBack<Response<String>>() {
            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Page<RetouchTaskDTO> taskPage = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<Page<RetouchTaskDTO>>() {
                            }.getType());
                            if (taskPage.getData() != null) {
                                tasks.addAll(taskPage.getData());
                            }
                            if (page < Math.ceil((double) taskPage.getTotalCount() / PAGE_SIZE)) {
                                syncRetouchTasks(action, startId, page + 1, tasks);
                                return;
                            }
                            RetouchTaskService.getInstance().sync(tasks);
                            refresh(RetouchTaskListFragment.RETOUCH_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH, Constants.Service.VALUE_STATE_SUCCESS);
                            syncArriveTasks(action, startId);
                        } catch (Exception e) {
                            refresh(RetouchTaskListFragment.RETOUCH_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH, Constants.Service.VALUE_STATE_ERROR);
                            finish(action, startId);
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                refresh(RetouchTaskListFragment.RETOUCH_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH, Constants.Service.VALUE_STATE_ERROR);
                finish(action, startId);
            }
        });
    }

    private void syncArriveTasks(final String action, final int startId) {
        ArriveTaskRemoteService.getInstance().arriveTasks(0, 2000, 2, new AsyncCallBack<Response<String>>() {
            @Override
            public void onSuccess(final Response<String> response) {
                super.onSuccess(response);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Page<ArriveTaskDTO> taskPage = Constants.GSON_SDF.fromJson(response.getData(), new TypeToken<Page<ArriveTaskDTO>>() {
                            }.getType());
                            ArriveTaskService.getInstance().sync(taskPage.getData() == null ? new ArrayList<ArriveTaskDTO>() : taskPage.getData());
                            refresh(ArriveTaskListFragment.ARRIVE_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH, Constants.Service.VALUE_STATE_SUCCESS);
                        } catch (Exception e) {
                            refresh(ArriveTaskListFragment.ARRIVE_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH, Constants.Service.VALUE_STATE_ERROR);
                        }
                        finish(action, startId);
                    }
                }).start();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                refresh(ArriveTaskListFragment.ARRIVE_TASK_LIST_FRAGMENT_ACTION_UI_REFRESH, Constants.Service.VALUE_STATE_ERROR);
                finish(action, startId);
            }
        });
    }

    private void refresh(String refreshAction, String state) {
        Intent intent = new Intent(refreshAction);
        intent.putExtra(Constants.Service.KEY_STATE, state);
        App.getApp().sendBroadcast(intent);
    }

    /**
     * The daily sync tells the user what is due, from the tasks now on the phone.
     */
    private void finish(String action, int startId) {
        if (Constants.Service.ACTION_SYNC_NOTIFY.equals(action)) {
            long cnt1 = RetouchTaskService.getInstance().countBeforeTodayOwn();
            long cnt2 = ArriveTaskService.getInstance().countBeforeTodayOwn();
            UIUtil.notify("您今天有" + cnt1 + "条电话任务，" + cnt2 + "条到店任务,请查看", Constants.Service.ACTION_NOTIFY_RETOUCH, 2001);
        }
        stopSelf(startId);
    }
}
