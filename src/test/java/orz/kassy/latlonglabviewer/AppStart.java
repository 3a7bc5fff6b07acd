/*
 * Runs Robolectric with native graphics on a fixed 411 by 731 dp xhdpi screen, so layout sizes and
 * drawn pixels are real. Before launching it starts WebServicesStandIn and grants both location
 * permissions, so the first screen finds them in place. The activity class comes from the package
 * manager's launch intent. The main looper is then drained before the decor view is printed and
 * drawn.
 */
package orz.kassy.latlonglabviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.web.WebServicesStandIn;

/**
 * The start command (see README): launches the launcher activity that the manifest names, prints
 * what the screen shows and saves a screenshot to target/screen-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {
  @Test
  public void start() throws Exception {
    WebServicesStandIn.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // Following the launch intent's component keeps the test on whichever activity the manifest
    // marks as launcher.
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    // Runs messages posted to the main thread during setup, so the printed tree and the screenshot
    // include their effects.
    shadowOf(Looper.getMainLooper()).idle();

    View root = activity.getWindow().getDecorView();
    System.out.println("== " + launcher.getSimpleName() + " shows:");
    print(root, "  ");

    // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality argument
    // 100 has no effect.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory; FileOutputStream throws if target/ does not
    // exist.
    File png = new File("target/screen-main.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== screenshot: " + png.getAbsolutePath());
  }

  /**
   * Depth-first walk that prunes a non-visible view along with its whole subtree. Any TextView
   * subclass with text, such as a Button, is printed, and every line keeps the same indent.
   */
  private static void print(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
  }
}
