package cn.obrotec.sa.app.service.contact;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dao.User;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.receiver.PhoneBroadcastReceiver;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.contact.VoiceRecordService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.service.system.CallService;
import cn.obrotec.sa.ui.CustomerWindow;
import cn.obrotec.sa.ui.HistoryFormScreen;
import cn.obrotec.sa.util.PreferencesUtil;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.XLog;

import java.io.File;
import java.util.Date;

/**
 * 电话监听服务: shows the customer window for incoming calls, records calls with customers of the
 * user, and afterwards opens the contact history form for the call.
 */
public class PhoneFirstAppService extends Service {

    private TelephonyManager telephonyManager;

    private PhoneStateListener phoneStateListener;

    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    /** Number of the current call: the caller's, or the one PhoneBroadcastReceiver saw dialled. */
    private String phone;

    private boolean callIn;

    /** Set at off-hook when the other side is a customer of the user; such calls are recorded. */
    private Customer customer;

    private Date contactOn;

    private MediaRecorder recorder;

    private String voiceName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PhoneBroadcastReceiver.inService = true;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                callStateChanged(state, incomingNumber);
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        stopRecord();
        PhoneBroadcastReceiver.inService = false;
        super.onDestroy();
    }

    private void callStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // A call waiting during another call leaves the current one in charge.
                if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                    phone = StringUtil.phoneNumber(incomingNumber);
                    callIn = true;
                    if (App.getCurrentUser() != null && StringUtil.isNotEmpty(phone)) {
                        XLog.d("【PhoneFirstAppService-来电】:" + phone);
                        CustomerWindow.getInstance().init(phone, Constants.Common.CALL_IN);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook straight from idle is an outgoing call.
                if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                    phone = PhoneBroadcastReceiver.phoneNumber;
                    callIn = false;
                }
                if (customer == null && App.getCurrentUser() != null && StringUtil.isNotEmpty(phone)) {
                    customer = CustomerService.getInstance().getByPhone(phone);
                    if (customer != null) {
                        contactOn = new Date();
                        startRecord();
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState != TelephonyManager.CALL_STATE_IDLE) {
                    CustomerWindow.getInstance().destroyView();
                    stopRecord();
                    if (customer != null) {
                        final Customer callCustomer = customer;
                        final boolean callInEnded = callIn;
                        final Date callOn = contactOn;
                        final String callVoiceName = voiceName;
                        // The call log gets the call's duration shortly after the hang-up.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                saveCall(callCustomer, callInEnded, callOn, callVoiceName);
                            }
                        }, 1500);
                    }
                    customer = null;
                    voiceName = null;
                    PhoneBroadcastReceiver.phoneNumber = "";
                }
                break;
        }
        lastState = state;
    }

    /**
     * The recording goes to a file under Constants.BASE_PATH whose name is the VoiceRecord's key.
     * A recorder that cannot start leaves the call unrecorded.
     */
    private void startRecord() {
        voiceName = App.getCurrentUser().getId() + "_" + System.currentTimeMillis() + ".amr";
        try {
            new File(Constants.BASE_PATH).mkdirs();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(Constants.BASE_PATH + voiceName);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            XLog.d("【PhoneFirstAppService-录音失败】:" + e.getMessage());
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            voiceName = null;
        }
    }

    private void stopRecord() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stores the call as an unsynced history of the customer and opens the form that completes it.
     */
    private void saveCall(Customer customer, boolean callIn, Date contactOn, String voiceName) {
        try {
            User user = App.getCurrentUser();
            History history = new History();
            if (voiceName != null) {
                VoiceRecord voiceRecord = new VoiceRecord();
                voiceRecord.setName(voiceName);
                voiceRecord.setDuration(CallService.getDuration(customer.getPhone()));
                voiceRecord.setIsUploaded(false);
                voiceRecord.setIsSync(false);
                VoiceRecordService.getInstance().save(voiceRecord);
                history.setVoiceRecord(voiceRecord);
            }
            history.setReason(callIn ? Constants.Db.History.HISTORY_REASON_VALUE_IN : Constants.Db.History.HISTORY_REASON_VALUE_OUT);
            history.setCustomer(customer);
            history.setRemoteCustomerId(customer.getRemoteId());
            history.setUser(user);
            history.setUserPhone(user.getPhone());
            history.setCustomerPhone(customer.getPhone());
            history.setContactOn(contactOn);
            // Task ids stored when the call was placed from a task list.
            history.setRetouchTaskId(PreferencesUtil.getString(Constants.Common.SP_RETOUCH_TASK_ID));
            history.setArriveTaskId(PreferencesUtil.getString(Constants.Common.SP_ARRIVE_TASK_ID));
            history.setIsSync(false);
            HistoryService.getInstance().save(history);

            Intent intent = new Intent(this, HistoryFormScreen.class);
            intent.putExtra(Constants.History.KEY_ID, history.getId().longValue());
            intent.putExtra(Constants.History.KEY_REASON, callIn ? Constants.History.VALUE_REASON_IN : Constants.History.VALUE_REASON_OUT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            XLog.d("【PhoneFirstAppService异常】:" + e.getMessage());
        }
    }
}
