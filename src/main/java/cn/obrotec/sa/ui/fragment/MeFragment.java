/*
 * Shows the signed-in user's name, company and round avatar, and sends taps on its entries to the
 * avatar, report, comment-list, settings and logout flows. initData fills the texts from
 * App.getCurrentUser() and calls showAvatar, which loads the stored image either from a local file
 * or as a remote location. refreshAvatar is public and takes a new local path: it writes the path
 * into the current user, hands the user back to App.setUser, and keeps the path in localAvatarPath
 * so the comment-list launch can pass it on. Page start and end are reported to an analytics agent
 * on resume and pause.
 */
package cn.obrotec.sa.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.AvatarScreen;
import cn.obrotec.sa.ui.CommentListScreen;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.ui.MoreScreen;
import cn.obrotec.sa.ui.ReportScreen;
import cn.obrotec.sa.ui.view.CircleTransform;
import cn.obrotec.sa.util.NetUtil;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.UIUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import roboguice.inject.InjectView;

public class MeFragment extends StateFragment implements View.OnClickListener {

	@InjectView(R.id.text_view_me_fragment_user_name)
	private TextView textViewUserName;
	@InjectView(R.id.text_view_me_fragment_company_name)
	private TextView textViewCompanyName;
	@InjectView(R.id.image_view_me_fragment_avatar)
	private ImageView imageViewAvatar;
	@InjectView(R.id.text_view_me_fragment_report)
	private TextView textViewReport;
	@InjectView(R.id.text_view_me_fragment_comment)
	private TextView textViewComment;
	@InjectView(R.id.text_view_me_fragment_more)
	private TextView textViewMore;
	
	@InjectView(R.id.text_view_me_screen_logout)
	private TextView textViewLogout;

	/**
	 * Stays null until refreshAvatar receives a non-null path, and only then does opening the
	 * comment list carry the key_image_path extra.
	 */
	private String localAvatarPath = null;

	@Override
	protected int getContentView() {
		return R.layout.me_fragment;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		super.initView(view);
		imageViewAvatar.setOnClickListener(this);
		textViewReport.setOnClickListener(this);
		textViewComment.setOnClickListener(this);
		// Report and comment entries get listeners but are hidden, so their click cases only fire
		// if something makes them visible again.
		textViewReport.setVisibility(View.GONE);
		textViewComment.setVisibility(View.GONE);
		textViewMore.setOnClickListener(this);
		textViewLogout.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		// The current user is read without a null check, so this screen requires a signed-in user.
		textViewUserName.setText(App.getCurrentUser().getName());
		textViewCompanyName.setText(App.getCurrentUser().getCompanyName());
		showAvatar();
	}

	/** 更新头像 */
	public void refreshAvatar(String avatarPath) {
		// A null path only shows a long toast saying the image could not be displayed; the stored
		// avatar and localAvatarPath stay as they were.
		if (null == avatarPath) {
			UIUtil.toastLong("图片显示失败");
		} else {
			localAvatarPath = avatarPath;
			// 更新保存的用户头像
			App.getCurrentUser().setImage(avatarPath);
			// The same user object, now carrying the new image path, is given back to App.setUser
			// so App's stored user reflects the change.
			App.setUser(App.getCurrentUser());

			Picasso.with(getActivity()).load(new File(avatarPath))
					.placeholder(R.drawable.me_avatar).transform(new CircleTransform())
					.into(imageViewAvatar);
		}
	}

	private void showAvatar() {
		// A blank image value loads nothing, leaving the ImageView as the layout defines it.
		if (StringUtil.isNotBlank(App.getCurrentUser().getImage())) {

			File file = new File(App.getCurrentUser().getImage());
			// A path that exists on disk loads as a file with the placeholder; any other value,
			// for example a URL, goes to Picasso as a string with no placeholder.
			if (file.exists()) {
				Picasso.with(getActivity()).load(file).placeholder(R.drawable.me_avatar)
						.transform(new CircleTransform()).into(imageViewAvatar);
			} else {
				Picasso.with(getActivity()).load(App.getCurrentUser().getImage())
						.transform(new CircleTransform()).into(imageViewAvatar);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must be identical in onPageStart and onPageEnd for the two calls to pair
		// up.
		MobclickAgent.onPageStart("MeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MeFragment");
	}

	@Override
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
		case R.id.image_view_me_fragment_avatar:
			// Choosing an avatar is refused without a usable network, with a toast asking the user
			// to check the connection.
			if (!NetUtil.goodNet()) {
				UIUtil.toastLong("请检查网络连接");
			} else {
				// MainScreen.RESULT_CODE_UPLOAD_AVATAR serves as the request code, so whatever
				// handles the result must match on that constant.
				startActivityForResult(new Intent(getActivity(), AvatarScreen.class), MainScreen.RESULT_CODE_UPLOAD_AVATAR);
			}
			break;
		case R.id.text_view_me_fragment_report:
			startActivityForResult(new Intent(getActivity(), ReportScreen.class), 0);
			break;
		case R.id.text_view_me_fragment_comment:
			Intent intent = new Intent(getActivity(), CommentListScreen.class);
			if (null != localAvatarPath) {
				intent.putExtra("key_image_path", localAvatarPath);
			}
			startActivity(intent);
			break;
		case R.id.text_view_me_fragment_more:
			startActivity(new Intent(getActivity(), MoreScreen.class));
			break;
			
		case R.id.text_view_me_screen_logout:
			// 确认退出
			UIUtil.confirm(getActivity(), "",
					"确定要退出程序吗？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							App.logout(false);	
						}
					});
			break;

		default:
			break;
		}
	}

}
