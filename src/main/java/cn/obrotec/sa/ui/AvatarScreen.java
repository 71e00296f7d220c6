/*
 * Lets the user pick an avatar image from the gallery or the camera through PhotoPicker, uploads
 * it, and returns the local file path to the caller. initData creates the picker and onClick
 * starts a pick. onActivityResult hands each result to the picker first, then reads the chosen
 * file and starts the upload. A successful upload ends the screen with
 * MainScreen.RESULT_CODE_UPLOAD_AVATAR; a failed one keeps it open and shows a toast.
 */
package cn.obrotec.sa.ui;

import android.content.Intent;
import android.view.View;

import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.QiniuRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.util.PhotoPicker;
import cn.obrotec.sa.util.UIUtil;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

public class AvatarScreen extends Screen {

	private PhotoPicker photoPicker;
	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.common_image_upload_mode_screen);
		PushAgent.getInstance(this).onAppStart();
	}
	@Override
	protected void initData() {
		super.initData();
		photoPicker = new PhotoPicker(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the picker before getImage is read below; the picker is null only
		// if initData has not run yet.
		if (photoPicker != null) {
			photoPicker.onActivityResult(requestCode, resultCode, data);
			if (resultCode != RESULT_CANCELED) {
				// request codes used by PhotoPicker for camera and gallery results
				if (requestCode == 30 || 
					requestCode == 40 ||
					requestCode == 21 ||
					requestCode == 20) {
					
					final File file = photoPicker.getImage();
					if (file != null) {
						UIUtil.showLoadingDialog(AvatarScreen.this);
						QiniuRemoteService.getInstance().uploadAvatar(file, new AsyncCallBack<Response<String>>() {
							@Override
							public void onSuccess(Response<String> response) {
								super.onSuccess(response);
								UIUtil.dismissLoadingDialog();
								Intent intent = new Intent();
								// The path goes back under key_image_path, the same key
								// CommentListScreen reads to show the avatar.
								intent.putExtra("key_image_path", file.getAbsolutePath());
								setResult(MainScreen.RESULT_CODE_UPLOAD_AVATAR, intent);
								finish();
							}
							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								// On failure the screen stays open, so the user can pick and
								// upload again.
								UIUtil.dismissLoadingDialog();
								UIUtil.toastLong("上传失败");
							}
						});
					}
				}
			}
		}
	}
	
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		
		case R.id.button_common_image_upload_mode_screen_pick_from_album:
			photoPicker.doPickPhotoFromGallery(true);
			break;
			
		case R.id.button_common_image_upload_mode_screen_take_picture:
			photoPicker.doTakePhoto(true);
			break;
			
		case R.id.button_common_image_upload_mode_screen_cancel:
			finish();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Ends without setting a result, so the caller gets RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AvatarScreen"); 
		MobclickAgent.onResume(this);    
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AvatarScreen");
		MobclickAgent.onPause(this);
	}
}
