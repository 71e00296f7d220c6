package cn.obrotec.sa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrotec.sa.App;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.MainScreen;

import java.util.Calendar;
import java.util.Date;

/**
 * Toasts, the shared loading dialog, the common dialogs, the daily notice and a few window
 * helpers. Toasts and the loading dialog may be called from any thread; they run on the main
 * looper.
 */
public final class UIUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The one loading dialog and the context it was shown in. */
    private static Dialog loadingDialog;
    private static Context loadingContext;

    public interface DateDialogSaveListener {
        /** Returns true to close the dialog, false to keep it open. */
        boolean save(Date date);
    }

    public interface InputDialogSaveListener {
        /** Returns true to close the dialog, false to keep it open. */
        boolean save(EditText editText);
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    private static void toast(final Context ctx, final String msg, final int duration, final boolean center) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx, msg == null ? "" : msg, duration);
                if (center) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        });
    }

    public static void toastLong(String msg) {
        toast(App.getApp(), msg, Toast.LENGTH_LONG, false);
    }

    public static void toastShort(Context ctx, String msg) {
        toast(ctx, msg, Toast.LENGTH_SHORT, false);
    }

    public static void toastCenter(String msg) {
        toast(App.getApp(), msg, Toast.LENGTH_SHORT, true);
    }

    public static void showLoadingDialog(Context ctx) {
        showLoadingDialog(ctx, ctx.getString(R.string.loading));
    }

    /**
     * Shows the modal loading dialog with msg. While it is up for the same context, a new call only
     * changes the text. Back closes it.
     */
    public static void showLoadingDialog(final Context ctx, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog == null || loadingContext != ctx) {
                        dismissNow();
                        Dialog dialog = new Dialog(ctx);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.common_loading_dialog);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setCanceledOnTouchOutside(false);
                        loadingDialog = dialog;
                        loadingContext = ctx;
                    }
                    ((TextView) loadingDialog.findViewById(R.id.loading_msg)).setText(msg);
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                } catch (Exception e) {
                    // the activity is finishing
                }
            }
        });
    }

    public static void dismissLoadingDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        });
    }

    private static void dismissNow() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            // the activity is already gone
        }
        loadingDialog = null;
        loadingContext = null;
    }

    public static void alert(Context ctx, String message) {
        alert(ctx, null, message, null);
    }

    public static void alert(Context ctx, String title, String message) {
        alert(ctx, title, message, null);
    }

    /** A message with one "确定" button; onOk may be null. */
    public static void alert(Context ctx, String title, String message, DialogInterface.OnClickListener onOk) {
        confirm(ctx, title, message, "确定", onOk, null, null);
    }

    public static void confirm(Context ctx, String title, String message, DialogInterface.OnClickListener onOk) {
        confirm(ctx, title, message, "确定", onOk, "取消", null);
    }

    /**
     * A message with up to two buttons. A null or empty title and a null message are left out, a
     * button with null text is left out, and a null listener just closes the dialog.
     */
    public static void confirm(Context ctx, String title, String message, String positiveText,
            DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        builder(ctx, title, positiveText, positive, negativeText, negative).setMessage(message).show();
    }

    /**
     * A list of items with radio buttons; onItem gets each tap. message shows only when there are
     * no items, since a message hides the list.
     */
    public static void singleChoice(Context ctx, String title, String message, String positiveText,
            DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative,
            String[] items, int checkedItem, DialogInterface.OnClickListener onItem) {
        AlertDialog.Builder b = builder(ctx, title, positiveText, positive, negativeText, negative);
        if (items == null) {
            b.setMessage(message);
        } else {
            b.setSingleChoiceItems(items, checkedItem, onItem);
        }
        b.show();
    }

    private static AlertDialog.Builder builder(Context ctx, String title, String positiveText,
            DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        if (title != null && title.length() > 0) {
            b.setTitle(title);
        }
        if (positiveText != null) {
            b.setPositiveButton(positiveText, positive);
        }
        if (negativeText != null) {
            b.setNegativeButton(negativeText, negative);
        }
        return b;
    }

    /**
     * A date picker starting at initial (today when null). "确定" hands the picked day at 00:00 to
     * the listener and closes the dialog only when it returns true.
     */
    public static void date(Context ctx, Date initial, final DateDialogSaveListener l) {
        final DatePicker picker = new DatePicker(ctx);
        Calendar c = Calendar.getInstance();
        if (initial != null) {
            c.setTime(initial);
        }
        picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        final AlertDialog dialog = builder(ctx, null, "确定", null, "取消", null).setView(picker).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.clearFocus();
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                if (l.save(picked.getTime())) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * A dialog with one text field showing hint and starting with initialText. The positive
     * button closes it only when the listener returns true.
     */
    public static void input(Context ctx, String hint, String positiveText, String negativeText, String initialText,
            final InputDialogSaveListener l) {
        View view = View.inflate(ctx, R.layout.common_input_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text_common_input_dialog_content);
        editText.setHint(hint);
        editText.setText(initialText);
        final AlertDialog dialog = builder(ctx, null, positiveText, null, negativeText, null).setView(view).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l.save(editText)) {
                    dialog.dismiss();
                }
            }
        });
    }

    public static void hideKeypad(Activity a) {
        View v = a.getCurrentFocus();
        if (v == null) {
            v = a.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Stores the screen size in pixels in App.screenWidth and App.screenHight. */
    public static void initWidowSize(Activity a) {
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        App.getApp().screenWidth = dm.widthPixels;
        App.getApp().screenHight = dm.heightPixels;
    }

    /** Dials phone at once. */
    public static void call(Context ctx, String phone) {
        if (StringUtil.isEmpty(phone)) {
            toastLong("没有电话号码");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            toastLong("无法拨打电话");
        }
    }

    /**
     * Posts a status-bar notice with content. Tapping it brings MainScreen forward with action,
     * which its onNewIntent handles. A notice with the same id replaces the earlier one.
     */
    @SuppressWarnings("deprecation")
    public static void notify(String content, String action, int notifyId) {
        App app = App.getApp();
        Intent intent = new Intent(app, MainScreen.class).setAction(action).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(app, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(app)
                .setSmallIcon(R.drawable.notice_logo)
                .setContentTitle(app.getString(R.string.app_name))
                .setContentText(content)
                .setTicker(content)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pi)
                .getNotification();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId, n);
    }
}
