package cn.obrotec.sa.app.service.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.obrotec.sa.App;
import cn.obrotec.sa.remote.service.base.AgeGroupRemoteService;
import cn.obrotec.sa.remote.service.base.BrandRemoteService;
import cn.obrotec.sa.remote.service.base.CreateReasonRemoteService;
import cn.obrotec.sa.remote.service.base.InsuranceCompanyRemoteService;
import cn.obrotec.sa.remote.service.base.JobGroupRemoteService;
import cn.obrotec.sa.remote.service.base.LoseReasonRemoteService;
import cn.obrotec.sa.remote.service.base.SerialRemoteService;
import cn.obrotec.sa.remote.service.base.TrackStateRemoteService;
import cn.obrotec.sa.remote.service.base.WillingLevelRemoteService;

/**
 * 基础数据同步服务: refreshes the dictionaries of the signed-in user. Each sync runs on its own
 * and stores what it receives.
 */
public class DictAppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (App.getCurrentUser() != null) {
            TrackStateRemoteService.getInstance().sync();
            LoseReasonRemoteService.getInstance().sync();
            JobGroupRemoteService.getInstance().sync();
            InsuranceCompanyRemoteService.getInstance().sync();
            AgeGroupRemoteService.getInstance().sync();
            CreateReasonRemoteService.getInstance().sync();
            WillingLevelRemoteService.getInstance().sync();
            BrandRemoteService.getInstance().sync();
            SerialRemoteService.getInstance().sync();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
