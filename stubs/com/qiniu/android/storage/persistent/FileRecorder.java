// Stand-in for the Qiniu Android SDK's FileRecorder: the directory where upload progress would be kept. The
// stand-in UploadManager sends each file whole, so nothing is recorded there.
package com.qiniu.android.storage.persistent;

public class FileRecorder {

    private final String directory;

    public FileRecorder(String directory) {
        this.directory = directory;
    }
}
