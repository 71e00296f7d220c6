/*
 * Starts the photo picker from the button clicks, and when a camera or gallery result comes back,
 * uploads the picked file through FeedbackRemoteService and returns the file's local path to the
 * caller. The picker is created in initData and is handed each activity result before its image is
 * read. A failed upload only shows a toast and leaves this screen open, so another photo can be
 * picked.
 */
package cn.obrotec.sa.ui;

import android.content.Intent;
import android.view.View;

import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.support.FeedbackRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.PhotoPicker;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Picks or takes a photo, sends it as an image feedback message, and returns its local path
 * under "key_image_path" for FeedbackListScreen to show.
 */
public class FeedbackImageUploadScreen extends Screen {

	private PhotoPicker photoPicker;

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.common_image_upload_mode_screen);
	}

	@Override
	protected void initData() {
		super.initData();
		photoPicker = new PhotoPicker(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (photoPicker != null) {
			// The result goes to the picker first, so it has handled the result before getImage is
			// read below.
			photoPicker.onActivityResult(requestCode, resultCode, data);
			// request codes used by PhotoPicker for camera and gallery results
			if (resultCode != RESULT_CANCELED
					&& (requestCode == 20 || requestCode == 21 || requestCode == 30 || requestCode == 40)) {
				final File file = photoPicker.getImage();
				// With no file, nothing is uploaded and the screen stays open.
				if (file != null) {
					UIUtil.showLoadingDialog(this);
					FeedbackRemoteService.getInstance().uploadImage(file.getAbsolutePath(), new AsyncCallBack<Response<String>>() {
						@Override
						public void onSuccess(Response<String> response) {
							super.onSuccess(response);
							UIUtil.dismissLoadingDialog();
							Intent intent = new Intent();
							// Only the local path goes back to the caller; the data in the
							// server's response is not passed on.
							intent.putExtra("key_image_path", file.getAbsolutePath());
							setResult(RESULT_OK, intent);
							finish();
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							UIUtil.dismissLoadingDialog();
							UIUtil.toastLong("上传失败");
						}
					});
				}
			}
		}
	}

	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.button_common_image_upload_mode_screen_pick_from_album:
			photoPicker.doPickPhotoFromGallery(false);
			break;
		case R.id.button_common_image_upload_mode_screen_take_picture:
			photoPicker.doTakePhoto(false);
			break;
		case R.id.button_common_image_upload_mode_screen_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page timing starts here and is closed in onPause under the same name.
		MobclickAgent.onPageStart("FeedbackImageUploadScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FeedbackImageUploadScreen");
		MobclickAgent.onPause(this);
	}
}
