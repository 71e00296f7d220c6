/*
 * Shows the single image named by the image_path extra and closes when its layout is tapped.
 */
package cn.obrotec.sa.ui;

import android.view.View;
import android.widget.ImageView;

import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.view.ImageShowTransform;
import cn.obrotec.sa.util.StringUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.squareup.picasso.Picasso;

import java.io.File;

import roboguice.inject.InjectView;

public class ImageViewScreen extends Screen {

    @InjectView(R.id.image_view_image_view_screen)
    private ImageView imageView;

    @Override
    protected void initView() {
        setContentView(R.layout.image_view_screen);
        setScreenTitle("查看图片");
        registerTitleBack();
    }

    @Override
    protected void initData() {
        String image = this.getIntent().getStringExtra("image_path");
        // With no path the image view is left empty.
        if (StringUtil.isNotEmpty(image)) {
            File file = new File(image);
            // A path naming an existing file is loaded from disk unchanged; anything else is
            // handed to Picasso as a URI and passed through ImageShowTransform. Both paths fall
            // back to the feedback error drawable if loading fails.
            if (file.exists()) {
                Picasso.with(this)
                        .load(file)
                        .error(R.drawable.feedback_list_screen_error_image)
                        .into(imageView);
            } else {
                Picasso.with(this)
                        .load(image)
                        .transform(new ImageShowTransform())
                        .error(R.drawable.feedback_list_screen_error_image)
                        .into(imageView);
            }
        }
    }

    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.linear_layout_image_view_screen:
                finish();
                break;
            default:
                break;
        }
    }
}
