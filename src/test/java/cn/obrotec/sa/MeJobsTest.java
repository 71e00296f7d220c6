/*
 * Drives the app's Me tab end to end under Robolectric: each test starts from a fresh app and a
 * running backend, logs in through the real login screen, clicks its way to a screen, then checks
 * both what the screen shows and what the backend now holds, read back over HTTP with the current
 * token. Shared helpers walk the navigation (logInToMeTab, openMore, openFeedback), answer camera
 * and album requests by writing small red PNGs, and read results from views, chart internals and
 * the backend. MediaStandIn, registered before each test, hands out numbered content Uris for
 * capture outputs and keeps their file paths in a static list, which takePicture uses to find
 * where to write. Asynchronous work is awaited through TestHost.idleUntil, and each test's outcome
 * is then asserted.
 */
package cn.obrotec.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.AboutScreen;
import cn.obrotec.sa.ui.AvatarScreen;
import cn.obrotec.sa.ui.ChangePasswordSrceen;
import cn.obrotec.sa.ui.CommentListScreen;
import cn.obrotec.sa.ui.FeedbackImageUploadScreen;
import cn.obrotec.sa.ui.FeedbackListScreen;
import cn.obrotec.sa.ui.ImageViewScreen;
import cn.obrotec.sa.ui.LoginScreen;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.ui.ManualScreen;
import cn.obrotec.sa.ui.MoreScreen;
import cn.obrotec.sa.ui.ReportScreen;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Me tab's jobs (issue 9), from the app's start against the backend replacement: avatar, More screen and update
 * check, feedback with text and images, reports, supervisor comments.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /**
     * Runs before every test, so each one starts from the app's first launch with the same seeded
     * backend data.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.freshStart();
        // Registers MediaStandIn under the MediaStore authority, so a capture intent's file output
        // becomes a content Uri whose number takePicture can map back to a file path.
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
    }

    // ---- one test per job ----

    @Test
    public void avatarFromTheAlbumIsUploadedKeptAndShown() throws Exception {
        MainScreen main = logInToMeTab();
        // The Me tab shows the seeded user's name and company as soon as login completes.
        assertEquals("张三", text(main, R.id.text_view_me_fragment_user_name));
        assertEquals("恒通大众4S店", text(main, R.id.text_view_me_fragment_company_name));
        ImageView avatarView = (ImageView) main.findViewById(R.id.image_view_me_fragment_avatar);
        avatarView.performClick();
        // getNextStartedActivity consumes the intent, so it is kept in toAvatar to hand the avatar
        // screen's result back to main later.
        Intent toAvatar = shadowOf(main).getNextStartedActivity();
        AvatarScreen avatar = Robolectric.buildActivity(AvatarScreen.class, toAvatar).setup().get();
        avatar.findViewById(R.id.button_common_image_upload_mode_screen_pick_from_album).performClick();
        Intent pick = shadowOf(avatar).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album pick is answered with a file Uri to a 40x30 PNG written to the cache
        // directory.
        File picked = image(new File(TestHost.app().getCacheDir(), "album.png"));
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The upload runs off the main thread; the screen finishing is the sign it completed, and
        // the result code is the one MainScreen defines for avatar uploads.
        assertTrue(TestHost.idleUntil(() -> avatar.isFinishing()));
        assertEquals(MainScreen.RESULT_CODE_UPLOAD_AVATAR, shadowOf(avatar).getResultCode());
        // the backend keeps the picture as the user's profile image
        String url = get("/ass/authuser").getAsJsonObject("profile").get("image").getAsString();
        // A byte-for-byte match: without a cropper on the device, the picked file itself is what
        // the backend stores under the profile URL.
        assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), bytes(url)));

        // Robolectric does not pass results between activities by itself, so the avatar screen's
        // code and intent are forwarded to main with the original request intent.
        shadowOf(main).receiveResult(toAvatar, shadowOf(avatar).getResultCode(), shadowOf(avatar).getResultIntent());
        // the circle cut from the 40x30 picture
        assertEquals("30x30", picture(avatarView));
        // The current user's image now points to a local file of the same length as the picked
        // picture.
        assertEquals(picked.length(), new File(App.getCurrentUser().getImage()).length());
    }

    @Test
    public void moreScreenShowsTheVersionAndTheUpdateCheckAnswers() throws Exception {
        MoreScreen more = openMore(logInToMeTab());
        TextView status = (TextView) more.findViewById(R.id.text_view_more_screen_version_text);
        // The update check runs as the More screen opens; the status text changes only when the
        // answer arrives, so the wait is on that text.
        assertTrue(TestHost.idleUntil(() -> "已是最新版本".equals(status.getText().toString())));
        assertEquals("1.0", text(more, R.id.text_view_more_screen_version));
        // With no newer version the arrow that would lead to an update stays hidden.
        assertEquals(View.GONE, more.findViewById(R.id.image_view_more_screen_version_arrow).getVisibility());

        // Tapping the version row asks the backend again, and this time the answer comes as a
        // dialog.
        more.findViewById(R.id.linear_layout_more_screen_version).performClick();
        assertTrue(TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(alert).getTitle().toString());
        assertEquals("当前已是最新版.", shadowOf(alert).getMessage().toString());
        // Once the dialog is up, the loading dialog must already be closed.
        assertFalse(loadingShown());
    }

    @Test
    public void moreScreenOpensManualAboutAndChangePassword() throws Exception {
        MoreScreen more = openMore(logInToMeTab());
        more.findViewById(R.id.text_view_more_screen_manual).performClick();
        // startNext builds the activity that more just asked for, so each link is checked by the
        // screen class it opens.
        ManualScreen manual = TestHost.startNext(more, ManualScreen.class);
        assertEquals("功能介绍", text(manual, R.id.title_text));
        // texts collects only visible text, so the manual's body must be on screen, not merely
        // present in the layout.
        assertTrue(texts(manual.getWindow().getDecorView()).toString().contains("【任务】"));

        more.findViewById(R.id.text_view_more_screen_About).performClick();
        AboutScreen about = TestHost.startNext(more, AboutScreen.class);
        assertEquals("关于我们", text(about, R.id.title_text));
        assertTrue(texts(about.getWindow().getDecorView()).contains("销售助手"));

        more.findViewById(R.id.text_view_more_screen_changepassword).performClick();
        // Change password is only checked to open; its own behaviour is outside these jobs.
        assertNotNull(TestHost.startNext(more, ChangePasswordSrceen.class));
    }

    @Test
    public void textFeedbackReachesTheBackendAndShows() throws Exception {
        FeedbackListScreen feedback = openFeedback(logInToMeTab());
        ViewGroup list = (ViewGroup) feedback.findViewById(R.id.list_view_feedback_list_screen);
        // the seeded conversation, oldest first: the user's words on the right, the answer on the left
        List<String> shown = texts(list);
        // Position in the visible texts follows layout order, so the user's message must come
        // before the answer given to it.
        assertTrue(shown.toString(), shown.indexOf("客户列表能否按到期日排序？") < shown.indexOf("您好，建议已收到，我们会在后续版本考虑。"));
        // feedbackItems is newest first, so index 2 is an older seeded item; its row label is the
        // user's name and its creation time formatted as month-day hour:minute.
        assertTrue(shown.contains("张三 " + time(feedbackItems().get(2))));

        EditText content = (EditText) feedback.findViewById(R.id.edit_text_feedback_list_screen_content);
        content.setText("能否增加客户生日提醒？");
        feedback.findViewById(R.id.text_view_feedback_list_screen_submit).performClick();

        // Sending is asynchronous; the new text appearing in the list is the sign the round trip
        // finished.
        assertTrue(TestHost.idleUntil(() -> texts(list).contains("能否增加客户生日提醒？")));
        // Newest first, so index 0 is the item just sent.
        JsonObject sent = feedbackItems().get(0);
        assertEquals("text", sent.get("type").getAsString());
        assertEquals("能否增加客户生日提醒？", sent.get("content").getAsString());
        // After a successful send the input is cleared for the next message.
        assertEquals("", content.getText().toString());
    }

    @Test
    public void imageFeedbackIsUploadedShownAndOpensFullScreen() throws Exception {
        FeedbackListScreen feedback = openFeedback(logInToMeTab());
        feedback.findViewById(R.id.image_button_feedback_list_screen_upload).performClick();
        Intent toUpload = shadowOf(feedback).getNextStartedActivity();
        // Built from the captured intent so the upload screen receives whatever extras the
        // feedback screen set.
        FeedbackImageUploadScreen upload = Robolectric.buildActivity(FeedbackImageUploadScreen.class, toUpload)
                .setup().get();
        File taken = takePicture(upload);

        // Like the avatar, the upload screen finishes only after the backend has answered.
        assertTrue(TestHost.idleUntil(() -> upload.isFinishing()));
        JsonObject sent = feedbackItems().get(0);
        assertEquals("image", sent.get("type").getAsString());
        // The stored image bytes must equal the taken picture exactly, so this path uploads the
        // file unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(taken.toPath()), bytes(sent.get("image").getAsString())));

        // Forwarding the result lets the feedback screen add the new image row without reloading
        // the conversation.
        shadowOf(feedback).receiveResult(toUpload, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        ImageView icon = lastRow(feedback).findViewById(R.id.image_view_feedback_list_item_icon_right);
        // Right after upload the row's icon is a 100x100 thumbnail, while the viewer below shows
        // the full 40x30 picture.
        assertEquals("100x100", picture(icon));
        icon.performClick();
        ImageViewScreen viewer = TestHost.startNext(feedback, ImageViewScreen.class);
        assertEquals("40x30", picture((ImageView) viewer.findViewById(R.id.image_view_image_view_screen)));
        // Tapping the viewer's outer layout closes it.
        viewer.findViewById(R.id.linear_layout_image_view_screen).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void eachReportTabShowsTheCountsTheBackendComputed() throws Exception {
        MainScreen main = logInToMeTab();
        // ReportScreen is built straight from an intent; no Me tab link to it is clicked here.
        ReportScreen report = Robolectric.buildActivity(ReportScreen.class, new Intent(main, ReportScreen.class))
                .setup().get();
        RadioGroup tabs = (RadioGroup) report.findViewById(R.id.radio_group_report_screen);
        // Backend path suffixes in tab order: customers, history and retouch.
        String[] kinds = {"customer", "history", "retouch"};
        List<List<List<Float>>> shown = new ArrayList<>();
        // Each tab is clicked in turn so its fragment is created and joins the frame at the same
        // index as the tab.
        for (int tab = 0; tab < 3; tab++) {
            tabs.getChildAt(tab).performClick();
            final int shownTab = tab;
            // A tab's page exists only after its fragment is first shown, so the wait comes before
            // looking up its chart.
            assertTrue(TestHost.idleUntil(() -> reportPage(report, shownTab) != null));
            View page = reportPage(report, tab);
            BarChart chart = (BarChart) page.findViewById(R.id.bar_chart_report);
            // The chart's data field is set once the tab's request has answered; it is read by
            // reflection because the chart offers no simpler view of its input.
            assertTrue(TestHost.idleUntil(() -> TestHost.field(chart, "data") != null));
            shown.add(bars(chart));
        }
        // The first two tabs each have two data sets, the shop average then the consultant, each
        // month then today; the consultant's figures are compared as whole numbers, so 2.7 from
        // the backend must show as 2.
        for (int tab = 0; tab < 2; tab++) {
            JsonObject stat = get("/mobile/stat/" + kinds[tab]);
            assertEquals(Arrays.asList(
                    Arrays.asList(num(stat, "shop_average_month"), num(stat, "shop_average_today")),
                    Arrays.asList((float) (int) num(stat, "consultant_month"), (float) (int) num(stat, "consultant_today"))),
                    shown.get(tab));
        }
        JsonObject retouch = get("/mobile/stat/retouch");
        // The retouch tab has one data set of two bars: the planned count and the done count, plan
        // minus not-done; plan 10 with 3 not done gives bars 10 and 7.
        float plan = num(retouch, "retouchPlanCount");
        assertEquals(Collections.singletonList(Arrays.asList(plan, plan - num(retouch, "retouchNotCount"))), shown.get(2));
        // The rate shown is one minus the not-done rate at one decimal place of percent: a
        // not-done rate of 0.25 shows as 75.0%.
        assertEquals("您现在的任务完成率为" + new DecimalFormat("0.0%").format(1 - num(retouch, "retouchNotRate")),
                text(reportPage(report, 2), R.id.text_view_report_fragment_description));
        // the seed's customers created today: one of 张三's, one of his colleague's
        assertEquals(Arrays.asList(1f, 1f), Arrays.asList(shown.get(0).get(0).get(1), shown.get(0).get(1).get(1)));
    }

    @Test
    public void aReportMissingTodaysFiguresShowsThemAsZero() throws Exception {
        MainScreen main = logInToMeTab();
        // a server that leaves today's figures out of its reports
        TestHost.stopBackend();
        HttpServer stats = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(TestHost.baseUrl()).getPort()), 0);
        // Every path under /mobile/stat/ gets the same body, which carries month figures but
        // neither today key.
        stats.createContext("/mobile/stat/", ex -> {
            byte[] body = "{\"shop_average_month\":1.5,\"consultant_month\":2}".getBytes("UTF-8");
            // The exact length is sent so the client reads a complete, fixed-size body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        stats.start();
        try {
            ReportScreen report = Robolectric.buildActivity(ReportScreen.class, new Intent(main, ReportScreen.class))
                    .setup().get();
            for (int tab = 0; tab < 2; tab++) {
                ((RadioGroup) report.findViewById(R.id.radio_group_report_screen)).getChildAt(tab).performClick();
                // One idle pass runs the tab change before the page is looked up.
                shadowOf(Looper.getMainLooper()).idle();
                View page = reportPage(report, tab);
                BarChart chart = (BarChart) page.findViewById(R.id.bar_chart_report);
                assertTrue(TestHost.idleUntil(() -> TestHost.field(chart, "data") != null));
                // Missing today figures become 0 in both sets, beside the month figures 1.5 and 2.
                assertEquals(Arrays.asList(Arrays.asList(1.5f, 0f), Arrays.asList(2f, 0f)), bars(chart));
                // The consultant's 2 against the shop's 1.5 gives the 0.5 above average the
                // description names.
                assertTrue(text(page, R.id.text_view_report_fragment_description).startsWith("分析：您本月已超过店平均 0.5"));
            }
        } finally {
            // Stopped at once and the backend restarted in finally, so later tests find their
            // server even after a failed assertion here.
            stats.stop(0);
            TestHost.startBackend();
        }
    }

    @Test
    public void commentsPageWithTheBravoAndCommentCounts() throws Exception {
        MainScreen main = logInToMeTab();
        CommentListScreen comments = Robolectric.buildActivity(CommentListScreen.class,
                new Intent(main, CommentListScreen.class)).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.list_view_comment_list_screen);
        // The first page holds five records; the wait is on the row count because the page loads
        // asynchronously.
        assertTrue(TestHost.idleUntil(() -> items(list) == 5));
        // Totals for all records (6) and the bravo count (3) come from the backend, not from the
        // rows loaded so far.
        assertEquals("6", text(comments, R.id.text_view_comment_list_screen_count));
        assertEquals("3", text(comments, R.id.text_view_comment_list_screen_bravo));
        assertEquals("张三", text(comments, R.id.text_view_comment_list_screen_user_name));
        List<String> shown = texts(list);
        // The shown texts must include a commenter, a comment's text and a reply line naming its
        // repliers.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("孙伟", "来电客户要当天回访", "周杰", "王经理,赵主管")));

        // Clicking the list footer loads the next page; the seed has six records, so the count
        // stops at six.
        list.findViewById(R.id.xlistview_footer_content).performClick();
        assertTrue(TestHost.idleUntil(() -> items(list) == 6));
        // Selecting the last row brings the sixth record on screen so its name can be seen.
        list.setSelection(list.getCount() - 1);
        assertTrue(TestHost.idleUntil(() -> texts(list).contains("冯雪")));
        // scrolled from the top down and back, 周杰's record (no replies) gets a reused row: no room for replies
        list.setSelection(0);
        // Idle once so the jump back to the top is laid out before scrolling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // 1200 pixels down then back up forces the list to recycle rows, so a row that held
        // replies can be reused for a record with none.
        for (int dy : new int[]{400, 400, 400, -400, -400, -400}) {
            list.scrollListBy(dy);
        }
        assertTrue(texts(list).contains("周杰"));
        // Every visible row carrying that name must have a reply area of zero height.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("周杰")) {
                assertEquals(0, list.getChildAt(i).findViewById(R.id.list_view_comment_list_item_child).getHeight());
            }
        }
    }

    // ---- the rules these rest on ----

    @Test
    public void aPictureGoesUpOnceAfterItsCropAndACancelledPickSendsNothing() throws Exception {
        MainScreen main = logInToMeTab();
        main.findViewById(R.id.image_view_me_fragment_avatar).performClick();
        AvatarScreen avatar = TestHost.startNext(main, AvatarScreen.class);
        avatar.findViewById(R.id.button_common_image_upload_mode_screen_pick_from_album).performClick();
        // A cancelled pick with no data must neither start an upload nor close the screen.
        shadowOf(avatar).receiveResult(shadowOf(avatar).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(loadingShown());
        assertFalse(avatar.isFinishing());

        // with a cropper on the device, the taken picture is cropped first and only the crop is uploaded
        ComponentName cropper = new ComponentName("com.android.camera", "com.android.camera.CropImage");
        shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addCategory(Intent.CATEGORY_DEFAULT);
        crop.addDataType("image/*");
        shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(cropper, crop);
        // takePicture writes the capture and returns its file, but here the next step is the crop,
        // not the upload.
        takePicture(avatar);
        Intent cropping = shadowOf(avatar).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", cropping.getAction());
        // Nothing is uploaded while the crop is pending, so no loading dialog yet.
        assertFalse(loadingShown());
        // The crop intent names a file Uri as its output; writing a PNG there supplies the crop's
        // result.
        File cropped = image(new File(((Uri) cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result carries no data; the app must read the cropped picture from the output it
        // chose itself.
        shadowOf(avatar).receiveResult(cropping, Activity.RESULT_OK, null);

        assertTrue(TestHost.idleUntil(() -> avatar.isFinishing()));
        String url = get("/ass/authuser").getAsJsonObject("profile").get("image").getAsString();
        assertTrue(Arrays.equals(Files.readAllBytes(cropped.toPath()), bytes(url)));
        // The screen's result names the cropped file's path under key_image_path, so the caller
        // shows the crop and not the original.
        assertEquals(cropped.getAbsolutePath(), shadowOf(avatar).getResultIntent().getStringExtra("key_image_path"));
    }

    @Test
    public void aFailedUploadClosesTheDialogWithTheCodesMessageAndKeepsTheScreen() throws Exception {
        MainScreen main = logInToMeTab();
        main.findViewById(R.id.image_view_me_fragment_avatar).performClick();
        AvatarScreen avatar = TestHost.startNext(main, AvatarScreen.class);
        // Both upload screens are opened first and kept, so the same failure can be checked on
        // each.
        FeedbackListScreen feedback = openFeedback(main);
        feedback.findViewById(R.id.image_button_feedback_list_screen_upload).performClick();
        FeedbackImageUploadScreen upload = TestHost.startNext(feedback, FeedbackImageUploadScreen.class);
        // The count before uploads lets the end check how many items the backend gained.
        int before = feedbackItems().size();
        // The JVM-wide ProxySelector is saved because unreachableStorage replaces it for every
        // connection in this process.
        ProxySelector saved = ProxySelector.getDefault();
        // try-with-resources closes the hang-up socket, which also ends its accept thread.
        try (ServerSocket storage = unreachableStorage()) {
            for (Activity screen : new Activity[]{avatar, upload}) {
                // Toasts are reset each round so the wait cannot match the previous screen's
                // message.
                ShadowToast.reset();
                takePicture(screen);
                assertTrue(TestHost.idleUntil(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast())));
                assertTrue(TestHost.idleUntil(() -> !loadingShown()));
                // A failed upload keeps the screen open for another try.
                assertFalse(screen.isFinishing());
            }
        } finally {
            // Restored in finally so later tests reach the backend directly even if this one
            // fails.
            ProxySelector.setDefault(saved);
        }
        // The avatar failure leaves the profile without an image.
        assertFalse(get("/ass/authuser").getAsJsonObject("profile").has("image"));
        assertFalse(feedbackItems().get(0).has("image"));
        // The backend holds exactly one more item than before, and the newest has no image.
        assertEquals(before + 1, feedbackItems().size());
    }

    @Test
    public void feedbackTextMustBeOneTo500CharactersAndAFailedSendSaysSo() throws Exception {
        FeedbackListScreen feedback = openFeedback(logInToMeTab());
        EditText content = (EditText) feedback.findViewById(R.id.edit_text_feedback_list_screen_content);
        TextView submit = (TextView) feedback.findViewById(R.id.text_view_feedback_list_screen_submit);
        int before = feedbackItems().size();

        // Only spaces counts as empty: a toast asks for content and nothing is sent.
        content.setText("   ");
        submit.performClick();
        assertEquals("请输入要发送的内容", ShadowToast.getTextOfLatestToast());

        // Fifty copies of a ten-character string give exactly 500 characters; one more makes 501,
        // which must make the submit button unclickable.
        String max = String.join("", Collections.nCopies(50, "一二三四五六七八九十"));
        content.setText(max + "十");
        assertFalse(submit.isClickable());
        content.setText(max);
        assertTrue(submit.isClickable());
        submit.performClick();
        // The wait is on the full 500-character text being visible in the list.
        assertTrue(TestHost.idleUntil(() -> texts(feedback.findViewById(R.id.list_view_feedback_list_screen)).contains(max)));
        assertEquals(max, feedbackItems().get(0).get("content").getAsString());
        assertEquals(before + 1, feedbackItems().size());

        String token = App.getToken();
        // An unknown token makes the send fail on the backend, which exercises the failure path.
        App.setToken("expired");
        content.setText("再发一条");
        submit.performClick();
        assertTrue(TestHost.idleUntil(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(loadingShown());
        // After a failed send the button stays enabled and the typed text stays, so the user can
        // send again.
        assertTrue(submit.isEnabled());
        assertEquals("再发一条", content.getText().toString());
        // Restored before reading the backend, because get() sends App.getToken() as its bearer
        // token.
        App.setToken(token);
        // The failed send stored nothing.
        assertEquals(before + 1, feedbackItems().size());
    }

    @Test
    public void anUploadedImageComesBackFromTheBackendAndOpensFullScreenByItsUrl() throws Exception {
        MainScreen main = logInToMeTab();
        FeedbackListScreen first = openFeedback(main);
        first.findViewById(R.id.image_button_feedback_list_screen_upload).performClick();
        FeedbackImageUploadScreen upload = TestHost.startNext(first, FeedbackImageUploadScreen.class);
        takePicture(upload);
        // The upload finishes first so the reopened screen can fetch the stored item.
        assertTrue(TestHost.idleUntil(() -> upload.isFinishing()));

        // opened again, the conversation comes from the backend: the image row shows the kept file by its URL
        FeedbackListScreen again = openFeedback(main);
        ImageView icon = lastRow(again).findViewById(R.id.image_view_feedback_list_item_icon_right);
        // Loaded by URL, the row shows the picture at 40x30, unlike the 100x100 thumbnail set
        // right after upload.
        assertEquals("40x30", picture(icon));
        icon.performClick();
        // peek leaves the intent in place so startNext can still build the viewer from it.
        Intent toViewer = shadowOf(again).peekNextStartedActivity();
        // The viewer is told the backend's URL, not a local path.
        assertEquals(feedbackItems().get(0).get("image").getAsString(), toViewer.getStringExtra("image_path"));
        ImageViewScreen viewer = TestHost.startNext(again, ImageViewScreen.class);
        assertEquals("40x30", picture((ImageView) viewer.findViewById(R.id.image_view_image_view_screen)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWideImageIsCutToAHalfScreenBubbleWithoutReadingTheRecycledOriginal() throws Exception {
        MainScreen main = logInToMeTab();
        FeedbackListScreen first = openFeedback(main);
        first.findViewById(R.id.image_button_feedback_list_screen_upload).performClick();
        FeedbackImageUploadScreen upload = TestHost.startNext(first, FeedbackImageUploadScreen.class);
        upload.findViewById(R.id.button_common_image_upload_mode_screen_pick_from_album).performClick();
        // The picture is made as wide as the screen to reach the width limit of the bubble.
        int width = App.getApp().screenWidth;
        File wide = image(new File(TestHost.app().getCacheDir(), "wide.png"), width);
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(wide)));
        assertTrue(TestHost.idleUntil(() -> upload.isFinishing()));

        // The log is cleared just before the list loads, so only messages from showing the bubble
        // are checked.
        ShadowLog.clear();
        ImageView icon = lastRow(openFeedback(main)).findViewById(R.id.image_view_feedback_list_item_icon_right);
        // The bubble is scaled to half the screen width, halving the 30-pixel height: a 480-wide
        // screen gives 240x15.
        assertEquals(width / 2 + "x15", picture(icon));
        // Native graphics logs a message containing recycle()'d when a recycled bitmap is read;
        // none may appear.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("recycle()'d")));
    }

    @Test
    public void aReportThatFailsShowsItsMessageAndRetriesOnTap() throws Exception {
        MainScreen main = logInToMeTab();
        String token = App.getToken();
        // An unknown token makes every report request fail.
        App.setToken("expired");
        ReportScreen report = Robolectric.buildActivity(ReportScreen.class, new Intent(main, ReportScreen.class))
                .setup().get();
        View page = reportPage(report, 0);
        TextView empty = (TextView) page.findViewById(R.id.text_view_report_fragment_empty);
        // The failure swaps the chart for the empty text, which also acts as the retry control.
        assertTrue(TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals("数据异常", empty.getText().toString());
        // The toast carries the backend's message for the failure.
        assertEquals("认证已失效，请重新登陆", ShadowToast.getTextOfLatestToast());
        assertFalse(loadingShown());

        App.setToken(token);
        // With the token restored, tapping the empty text asks again.
        empty.performClick();
        BarChart chart = (BarChart) page.findViewById(R.id.bar_chart_report);
        assertTrue(TestHost.idleUntil(() -> TestHost.field(chart, "data") != null));
        // A successful retry hides the empty text again.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void refreshingCommentsStartsAgainFromTheFirstPage() throws Exception {
        MainScreen main = logInToMeTab();
        CommentListScreen comments = Robolectric.buildActivity(CommentListScreen.class,
                new Intent(main, CommentListScreen.class)).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.list_view_comment_list_screen);
        assertTrue(TestHost.idleUntil(() -> items(list) == 5));
        // The footer is looked up once and clicked again after refresh, so it must survive the
        // list reload.
        View more = list.findViewById(R.id.xlistview_footer_content);
        more.performClick();
        assertTrue(TestHost.idleUntil(() -> items(list) == 6));

        // Refresh drops the loaded pages and reloads only the first, back to five rows.
        comments.findViewById(R.id.button_comment_list_screen_refresh).performClick();
        assertTrue(TestHost.idleUntil(() -> items(list) == 5));
        assertFalse(loadingShown());
        more.performClick();
        assertTrue(TestHost.idleUntil(() -> items(list) == 6));
        // a page past the end adds nothing and keeps the counts
        more.performClick();
        // The footer's progress bar shows while a page is loading; its hiding marks the request's
        // end.
        View loading = list.findViewById(R.id.xlistview_footer_progressbar);
        assertTrue(TestHost.idleUntil(() -> loading.getVisibility() != View.VISIBLE));
        assertEquals(6, items(list));
        // The total count shown stays at the backend's six.
        assertEquals("6", text(comments, R.id.text_view_comment_list_screen_count));
    }

    // ---- helpers ----

    /** From the app's start: MainScreen sends to LoginScreen, the user logs in, the new MainScreen's Me tab. */
    private static MainScreen logInToMeTab() throws Exception {
        // A MainScreen with no logged-in user starts LoginScreen, which is where every test's walk
        // begins.
        MainScreen first = Robolectric.buildActivity(MainScreen.class).setup().get();
        LoginScreen login = TestHost.startNext(first, LoginScreen.class);
        ((EditText) login.findViewById(R.id.edit_text_login_screen_user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.edit_text_login_screen_password)).setText("123456");
        // The seeded account's name and password are entered before submitting.
        login.findViewById(R.id.button_login_screen_submit).performClick();
        // Login succeeds by starting the next activity; peek keeps that intent for startNext.
        assertTrue(TestHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
        MainScreen main = TestHost.startNext(login, MainScreen.class);
        ((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(2).performClick();
        // The More link being found shows the Me fragment's view is attached.
        assertTrue(TestHost.idleUntil(() -> main.findViewById(R.id.text_view_me_fragment_more) != null));
        return main;
    }

    private static MoreScreen openMore(MainScreen main) {
        main.findViewById(R.id.text_view_me_fragment_more).performClick();
        return TestHost.startNext(main, MoreScreen.class);
    }

    /** Me → More → 意见反馈, once the conversation has loaded. */
    private static FeedbackListScreen openFeedback(MainScreen main) throws Exception {
        MoreScreen more = openMore(main);
        more.findViewById(R.id.text_view_more_screen_Opinion).performClick();
        FeedbackListScreen feedback = TestHost.startNext(more, FeedbackListScreen.class);
        ViewGroup list = (ViewGroup) feedback.findViewById(R.id.list_view_feedback_list_screen);
        // The seeded conversation's last reply is the marker, so callers can read rows right away.
        assertTrue(TestHost.idleUntil(() -> texts(list).contains("谢谢！")));
        return feedback;
    }

    /** 拍照 on an image upload screen; the camera app writes a small picture where the intent asks. */
    private static File takePicture(Activity screen) throws Exception {
        screen.findViewById(R.id.button_common_image_upload_mode_screen_take_picture).performClick();
        // The click must start a capture intent, checked by its action next.
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output is the content Uri MediaStandIn made; its last segment is the index into
        // paths, which holds the file path it was made from.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = image(new File(MediaStandIn.paths.get(Integer.parseInt(output.getLastPathSegment()))));
        // No result data is needed: the app reads the picture from the output it asked for.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        return taken;
    }

    /** A 40x30 picture. */
    private static File image(File file) throws Exception {
        // 40 wide and 30 high, which is what the size assertions compare against.
        return image(file, 40);
    }

    /** A picture of the given width, 30 high. */
    private static File image(File file, int width) throws Exception {
        // Filled red so every pixel is set; PNG is lossless, so the quality value has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The size of the picture Picasso put into the view, once it has (bounded wait through TestHost.idleUntil); null
     * while the view shows a placeholder or error image. Picasso hands its pictures to the main thread after a 200 ms
     * batch delay on its own looper, and the host's clock moves only when told: each round lets 100 ms pass.
     */
    private static String picture(ImageView view) throws Exception {
        // Each round advances the main looper's clock by 100 ms, so Picasso's 200 ms batch reaches
        // the view within two rounds.
        TestHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        // After the wait, a drawable that is not Picasso's means no picture arrived in time.
        if (view.getDrawable() == null || !view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
            return null;
        }
        // PicassoDrawable is a BitmapDrawable, so the cast gives the bitmap actually drawn.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * True only if the latest dialog is showing and holds the loading message view, so an alert
     * dialog is not taken for the loading one.
     */
    private static boolean loadingShown() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.loading_msg) != null;
    }

    /**
     * Reads a TextView's text by id under an activity.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The same for any view root, such as a report page.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts a user sees under root. */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The rows a list holds (the user scrolls through them), without its header and footer. */
    private static int items(ListView list) {
        // getCount includes header and footer views, so they are subtracted; a load-more footer
        // alone would otherwise add one.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Depth first, parent before children, so the order of texts follows layout order.
     */
    private static void collect(View view, List<String> out) {
        // A hidden view's whole subtree is skipped, as the user cannot see any of it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so blank labels do not crowd the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The last conversation row of the feedback list (the footer row follows it). */
    private static View lastRow(FeedbackListScreen feedback) throws Exception {
        ListView list = (ListView) feedback.findViewById(R.id.list_view_feedback_list_screen);
        // Waits until the list has scrolled to its end, so the last adapter row is among the
        // children.
        assertTrue(TestHost.idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1));
        View row = list.getChildAt(list.getChildCount() - 1);
        // Walks back from the last child until a row with the right-hand icon, passing the footer,
        // which lacks it.
        while (row.findViewById(R.id.image_view_feedback_list_item_icon_right) == null) {
            row = list.getChildAt(list.indexOfChild(row) - 1);
        }
        return row;
    }

    /** The view of a report tab's fragment: the tabs' fragments join the frame in the order they are first shown. */
    private static View reportPage(ReportScreen report, int index) {
        // The tests show tabs 0, 1 and 2 in that order, so frame index matches tab index.
        return ((ViewGroup) report.findViewById(R.id.frame_layout_report_screen)).getChildAt(index);
    }

    /** The bar values the chart was given, per data set. */
    private static List<List<Float>> bars(BarChart chart) {
        List<List<Float>> out = new ArrayList<>();
        // Reflection reads the chart's data, its data sets, each set's yVals and each entry's val,
        // in that nesting.
        for (Object set : (List<?>) TestHost.field(TestHost.field(chart, "data"), "dataSets")) {
            List<Float> values = new ArrayList<>();
            for (Object entry : (List<?>) TestHost.field(set, "yVals")) {
                values.add((Float) TestHost.field(entry, "val"));
            }
            out.add(values);
        }
        return out;
    }

    private static float num(JsonObject o, String key) {
        // Gson returns null for a missing key, so a report lacking the field fails here with an
        // exception.
        return o.get(key).getAsFloat();
    }

    /** The user's feedback as the backend holds it, newest first. */
    private static List<JsonObject> feedbackItems() throws Exception {
        List<JsonObject> out = new ArrayList<>();
        // The backend answers with an object whose data array holds the items.
        JsonArray data = get("/ass/message/queryall").getAsJsonArray("data");
        for (int i = 0; i < data.size(); i++) {
            out.add(data.get(i).getAsJsonObject());
        }
        return out;
    }

    private static String time(JsonObject item) {
        // Formatted in the JVM's default time zone, the same way the row label is matched in the
        // list.
        return new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date(item.get("createdOn").getAsLong()));
    }

    private static JsonObject get(String path) throws Exception {
        // Each call opens a new connection to the backend's base URL plus the path.
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.baseUrl() + path).openConnection();
        // Sends the current App token as a bearer token, so a test that swaps the token must
        // restore it first.
        c.setRequestProperty("Authorization", "Bearer " + App.getToken());
        try (InputStream in = c.getInputStream()) {
            // The body is read whole as UTF-8 and must be a JSON object.
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    private static byte[] bytes(String url) throws Exception {
        // Fetches a stored file by its full URL, with no token, to compare its bytes.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Makes the storage host unreachable for uploads: they go through a proxy that hangs up at once; every other
     * request goes straight to the backend. Close the socket and restore the ProxySelector afterwards.
     */
    private static ServerSocket unreachableStorage() throws IOException {
        // Port 0 lets the system pick a free port, read back for the proxy address.
        final ServerSocket hangUp = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (!hangUp.isClosed()) {
                // Each connection is closed with linger 0, which resets it at once, so the upload
                // sees a broken connection instead of waiting.
                try (Socket s = hangUp.accept()) {
                    s.setSoLinger(true, 0);
                } catch (IOException e) {
                    // accept throws once the socket is closed, which ends the thread.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", hangUp.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only paths under /qiniu/ go through the hang-up proxy; everything else connects
                // directly.
                return Collections.singletonList(uri.getPath().startsWith("/qiniu/") ? proxy : Proxy.NO_PROXY);
            }

            // Nothing to do when a proxy connection fails: the failure itself is what the test
            // wants.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        return hangUp;
    }

    /**
     * The device's media provider, as far as a capture intent uses it: Intent turns a file:// EXTRA_OUTPUT into a
     * content Uri through MediaStore.scanFile (call "scan_file"); the camera writes to the file behind that Uri.
     */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Static and shared by all tests; each Uri's number is its own entry's index, so numbers
         * stay valid as the list grows.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the scanned file's path; it is stored before the Uri is made.
            paths.add(arg);
            Bundle out = new Bundle();
            // The Uri ends with the new entry's index, size minus one: the first call gives 0.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (paths.size() - 1)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider load; it needs no setup.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries answer no rows; the capture path relies only on call.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // No type is given for any Uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts store nothing and answer no Uri.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes remove nothing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing.
            return 0;
        }
    }
}
