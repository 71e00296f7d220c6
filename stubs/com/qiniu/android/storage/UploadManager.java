// Stand-in for the Qiniu Android SDK's UploadManager. Qiniu's servers can't be reached here, so put() sends the file
// to the backend replacement instead: POST of the raw bytes to Constants.Http.BASE_URL + "/qiniu/upload?key=..&token=..",
// on a background thread; the handler gets the HTTP status and the JSON reply (or null) on the main looper.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import cn.obrotec.sa.Constants;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager {

    /**
     * The recorder is stored but never read, so an interrupted upload is neither saved nor resumed
     * here; the Qiniu SDK uses the recorder it is given to record progress of chunked uploads and
     * resume them.
     */
    private final FileRecorder recorder;

    public UploadManager(FileRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * options: the SDK's upload options; callers pass null and the stand-in has none.
     */
    public void put(final File file, final String key, final String token, final UpCompletionHandler handler,
                    Object options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                JSONObject body = null;
                try {
                    URL url = new URL(Constants.Http.BASE_URL + "/qiniu/upload?key=" + URLEncoder.encode(key, "UTF-8")
                            + "&token=" + URLEncoder.encode(token, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setFixedLengthStreamingMode(file.length());
                    OutputStream out = conn.getOutputStream();
                    copy(new FileInputStream(file), out);
                    status = conn.getResponseCode();
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        ByteArrayOutputStream text = new ByteArrayOutputStream();
                        copy(in, text);
                        try {
                            body = new JSONObject(text.toString("UTF-8"));
                        } catch (JSONException e) {
                            body = null;
                        }
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    status = -1;
                }
                final ResponseInfo info = new ResponseInfo(status);
                final JSONObject response = body;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.complete(key, info, response);
                    }
                });
            }
        }).start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
