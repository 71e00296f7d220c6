package cn.obrotec.sa.app.service.lead;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.obrotec.sa.App;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.QiniuRemoteService;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AsyncCallBack;

/**
 * 录音上传服务: uploads the call recordings not yet synced, one after another.
 */
public class VoiceRecordAppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (App.getCurrentUser() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        QiniuRemoteService.getInstance().uploadUnSync(new AsyncCallBack<Response<Integer[]>>() {
            @Override
            public void onSuccess(Response<Integer[]> response) {
                super.onSuccess(response);
                XLog.d("【VoiceRecordAppService】录音数据同步，成功："
                        + response.getData()[0] + "条，失败：" + response.getData()[1] + "条");
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
