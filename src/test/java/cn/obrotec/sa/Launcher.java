/*
 * Starts the app the way a device launcher would and leaves it on whatever screen it finally
 * settles on. The launcher activity is found through the package manager, and any activity it
 * starts is followed in turn, up to five hops. The settled screen's visible texts are then
 * printed, and the screen is drawn at 480×800 into target/launcher.png.
 */
package cn.obrotec.sa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contacts.ContactsStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the device would (README): the manifest's launcher activity with the App the manifest names,
 * then each screen it asks for; prints the texts on the last screen and writes target/launcher.png of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The provider is registered before any activity is built, so queries the screens make to
        // the com.android.contacts authority reach ContactsStandIn.
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving MAIN/LAUNCHER within the app's own package yields the activity the manifest
        // marks as launcher; its class name is then loaded by reflection.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                main).setup().get();
        // Follows at most five started activities, so a loop of screens starting each other still
        // ends the test.
        for (int i = 0; i < 5; i++) {
            settle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Stops once nothing more was started, or when the started intent names no component
            // and so gives no class to build.
            if (next == null || next.getComponent() == null) {
                break;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // One more settle lets the last screen's own requests answer before its texts are read.
        settle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // The decor view is given an exact 480×800 layout here, so the picture has a fixed size
        // whatever the emulated display is. Drawing real pixels relies on the NATIVE graphics mode
        // set on the class.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Lets the screen's requests come back (bounded). */
    private static void settle() throws InterruptedException {
        // Runs the main looper 25 times with 40 ms pauses, about one second of wall time, so
        // answers from background threads can be posted and then handled.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels and inputs print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
