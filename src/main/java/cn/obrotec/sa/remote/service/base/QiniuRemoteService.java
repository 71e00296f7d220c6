/*
 * Uploads local files to Qiniu storage in two asynchronous steps: a GET to the app server returns
 * an upload token for a chosen key, then a Qiniu UploadManager.put sends the file with that token.
 * Avatars, voice recordings and feedback images each follow this path and report to the caller's
 * AsyncCallBack. A failed token request is reported with the server's ErrorDTO message if one can
 * be parsed, and a generic network message otherwise. Unsynced voice records are uploaded strictly
 * one after another, each upload starting from the previous one's completion callback, with
 * success and failure counts carried along. sync starts that chain and only logs the totals.
 */
package cn.obrotec.sa.remote.service.base;

import cn.obrotec.sa.App;
import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.service.contact.VoiceRecordService;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class QiniuRemoteService {

    /**
     * The ":fileName" placeholder is replaced with the storage key before the token request is
     * sent.
     */
    public final static String GET_IMAGE_UPLOAD_TOKEN = "http://server.example/ass/qiniu/imageupload/:fileName";// 用户头像上传token获取

    /**
     * Both ":fileName" and ":feedbackId" must be substituted. uploadFeedback does this.
     */
    public final static String GET_FEEDBACK_BACK = "http://server.example/ass/message/qiniu/imageupload/:fileName/:feedbackId";// 意见反馈图片上传token获取

    /**
     * Here ":fileName" is filled with the recording file's own name, not a generated key.
     */
    public final static String GET_VOICE_TOKEN = "http://server.example/ass/qiniu/upload/:fileName";// 通讯录录音上传token获取

    private static QiniuRemoteService instance = null;

    /**
     * The instance is lazily created on the first call, and the same object is returned after
     * that.
     */
    public static QiniuRemoteService getInstance() {
        if (instance == null) {
            instance = new QiniuRemoteService();
        }
        return instance;
    }

    /**************************************************************************************
     * 用户头像相关 *
     **************************************************************************************/
    public void uploadAvatar(final File file, final AsyncCallBack<Response<String>> callback) {
        // The key is the current user id, an underscore and the millisecond clock, e.g. id 7 at
        // 12345 gives "7_12345". The same key goes into the token URL and is the storage key
        // passed to put. This keeps the token and the upload matched.
        final String fileName = App.getCurrentUser().getId() + "_" + System.currentTimeMillis();
        AscHttp.meLong().get(GET_IMAGE_UPLOAD_TOKEN.replace(":fileName", fileName), new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (null != callback) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                if (null != callback) {
                    try {
                        // The token response must be a JSON object with an "uploadToken" string
                        // field. A parse error, a non-object body or a missing field throws here
                        // and is reported by the catch below as a network failure.
                        JsonObject jo = (JsonObject) new JsonParser().parse(res);
                        // FileRecorder under BASE_PATH gives the Qiniu SDK a place to persist
                        // resumable upload progress.
                        FileRecorder fr = new FileRecorder(Constants.BASE_PATH);
                        UploadManager uploadManager = new UploadManager(fr);
                        uploadManager.put(file, fileName, jo.get("uploadToken").getAsString(), new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject jo) {
                                        // Only info.isOK() counts as success, and the Response
                                        // passed on carries no data. Every other upload outcome is
                                        // reported as 404 with an upload-failed message, whatever
                                        // the real status was.
                                        if (info.isOK()) {
                                            callback.onSuccess(new Response<String>());
                                        } else {
                                            callback.onFailure(null, 404, "上传失败");
                                        }
                                    }
                                }, null
                        );
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (null != callback) {
                    try {
                        // The failure body is treated as a server ErrorDTO JSON and its message is
                        // forwarded under code 404. If strMsg is not such JSON, or reading the
                        // message throws, the catch sends the generic network message instead.
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }

    /**************************************************************************************
     * 录音文件相关 *
     **************************************************************************************/
    public void uploadVoice(final VoiceRecord voiceRecord, final AsyncCallBack<Response<String>> callback) {
        // These checks run before any network call. Code 4001 means no record or no name, and 4002
        // means the file is gone from disk.
        if (null == voiceRecord || null == voiceRecord.getName()) {
            callback.onFailure(null, 4001, "无录音文件");
            return;
        }
        // The record name is appended directly to BASE_PATH with no separator added, so it must be
        // a file name relative to that directory.
        final String voicePath = Constants.BASE_PATH + voiceRecord.getName();
        final File file = new File(voicePath);
        if (!file.exists()) {
            callback.onFailure(null, 4002, "录音文件已删除");
            return;
        }
        final Params params = new Params();
        // Duration is sent as a string query parameter, and only when the record has one.
        if (voiceRecord.getDuration() != null) {
            params.put("duration", voiceRecord.getDuration() + "");
        }
        AscHttp.meLong().get(GET_VOICE_TOKEN.replace(":fileName", file.getName()), params,new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (null != callback) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                // Logs the URL template, the parameters and the raw token response for tracing.
                XLog.d(GET_VOICE_TOKEN + params + "->" + res);
                if (null != callback) {
                    try {
                        JsonObject jo = (JsonObject) new JsonParser().parse(res);
                        FileRecorder fr = new FileRecorder(Constants.BASE_PATH);
                        UploadManager uploadManager = new UploadManager(fr);
                        // Unlike the avatar and feedback uploads, this token is read from the
                        // "data" field. The storage key is the file's name, the same one used in
                        // the token URL.
                        uploadManager.put(file, file.getName(), jo.get("data").getAsString(), new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject jo) {
                                        if (info.isOK()) {
                                            callback.onSuccess(new Response<String>());
                                            // The local recording is deleted only after the
                                            // success callback has run. A failed upload keeps the
                                            // file, so a later sync can retry it.
                                            file.delete();
                                        } else {
                                            callback.onFailure(null, 404, "上传失败");
                                        }
                                    }
                                }, null
                        );
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (null != callback) {
                    try {
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }
    
    /**************************************************************************************
     * 意见反馈图片相关 *
     **************************************************************************************/
    public void uploadFeedback(final String filePath, final String feedbackId, final AsyncCallBack<Response<String>> callback) {
        // The image must exist before a token is requested. Otherwise the caller gets code 4002
        // and no request is made.
        final File file = new File(filePath);
        if (!file.exists()) {
            callback.onFailure(null, 4002, "图片不存在");
            return;
        }
        // Same key scheme as uploadAvatar, so the token URL and the storage key agree.
        final String fileName = App.getCurrentUser().getId() + "_" + System.currentTimeMillis();
        // feedbackId becomes a path segment of the token URL, next to the generated file name.
        AscHttp.meLong().get(GET_FEEDBACK_BACK
                .replace(":fileName", fileName)
                .replace(":feedbackId", feedbackId), new AsyncCallBack<String>() {
            @Override
            public void onStart() {
                if (null != callback) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String res) {
                XLog.d(GET_FEEDBACK_BACK + "->" + res);
                if (null != callback) {
                    try {
                        JsonObject jo = (JsonObject) new JsonParser().parse(res);
                        FileRecorder fr = new FileRecorder(Constants.BASE_PATH);
                        UploadManager uploadManager = new UploadManager(fr);
                        // The token is read from "uploadToken", as in uploadAvatar. Any parse
                        // failure lands in the catch below.
                        uploadManager.put(file, fileName, jo.get("uploadToken").getAsString(), new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject jo) {
                                        if (info.isOK()) {
                                            callback.onSuccess(new Response<String>());
                                        } else {
                                            callback.onFailure(null, 404, "上传失败");
                                        }
                                    }
                                }, null
                        );
                    } catch (Exception e) {
                        callback.onFailure(null, 400, "请检查网络连接");
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (null != callback) {
                    try {
                        ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
                        callback.onFailure(null, 404, errorDTO.getMessage());
                    } catch (Exception e) {
                        callback.onFailure(null, 404, "请检查网络连接");
                    }
                }
            }
        });
    }

    /**
     * Gets the unsynced records from VoiceRecordService. A null or empty list ends at once with
     * data {0, 0}. Otherwise the recursive upload starts with both counters at zero.
     */
    public void uploadUnSync(final AsyncCallBack<Response<Integer[]>> callBack) {
        List<VoiceRecord> unSyncList = VoiceRecordService.getInstance().listUnSync();

        if (null == unSyncList || unSyncList.size() == 0) {
            Response<Integer[]> response = new Response<Integer[]>();
            response.setState(200);
            response.setMessage("无需要同步的数据");
            response.setData(new Integer[]{0, 0,});
            callBack.onSuccess(response);
        } else {
            uploadUnSync(unSyncList, callBack, 0, 0);
        }
    }

    /**
     * 单个上传录音文件
     */
    private void uploadUnSync(
            final List<VoiceRecord> voiceRecordList,
            final AsyncCallBack<Response<Integer[]>> callBack
            , final int successQuantity
            , final int failQuantity) {

        // Each step uploads the head of the list, removes it whatever the result, and recurses
        // from inside the completion callback. So uploads are sequential and the list is consumed
        // in place. Example: three records where the second fails gives calls with counts (0,0),
        // (1,0), (1,1), (2,1), then data {2, 1}.
        if (null != voiceRecordList && voiceRecordList.size() != 0) {
            final VoiceRecord voiceRecord = voiceRecordList.get(0);
            uploadVoice(voiceRecord, new AsyncCallBack<Response<String>>() {
                @Override
                public void onSuccess(Response<String> response) {
                    super.onSuccess(response);
                    // Only a successful upload marks the record synced and saves it. Failed
                    // records stay unsynced for the next run.
                    voiceRecord.setIsSync(true);
                    VoiceRecordService.getInstance().save(voiceRecord);

                    voiceRecordList.remove(0);
                    uploadUnSync(voiceRecordList, callBack, successQuantity + 1, failQuantity);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);

                    // The failed record is still removed so the chain moves on. Without this, the
                    // same head record would be retried forever.
                    voiceRecordList.remove(0);
                    uploadUnSync(voiceRecordList, callBack, successQuantity, failQuantity + 1);
                }
            });
        } else {
            // The final state is 200 even when every upload failed. The outcome is only in the
            // {success, fail} data.
            Response<Integer[]> response = new Response<Integer[]>();
            response.setState(200);
            response.setMessage("同步结束");
            response.setData(new Integer[]{successQuantity, failQuantity,});
            callBack.onSuccess(response);
        }
    }

    /**
     * 通讯录录音同步
     */
    public void sync() {
        // Only onSuccess is overridden, since uploadUnSync always finishes with onSuccess carrying
        // the two counts.
        uploadUnSync(new AsyncCallBack<Response<Integer[]>>() {
            @Override
            public void onSuccess(Response<Integer[]> response) {
                super.onSuccess(response);
                XLog.d("【QiniuRemoteService.sync】录音数据同步，成功："
                        + response.getData()[0] + "条，失败：" + response.getData()[1] + "条");
            }
        });
    }
}
