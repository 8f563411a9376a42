/*
 * Starts the app as a launcher would and saves a screenshot of it. It asks the package manager for
 * the package's launch intent, loads the named activity class and builds that activity with the
 * intent. It then waits for the toolbar icon, draws the decor view into a bitmap and writes it to
 * target/screen.png. Finally it prints the last URL the WebView loaded. Nothing is asserted, so
 * the run only fails if a step throws.
 */
package net.selnodor.ht;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=StartApp): launches the manifest's launcher activity
 * as Android's launcher does, saves its screen as target/screen.png and prints the URL it loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // This is null when the manifest declares no launcher activity, and the next line then throws.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    // The printer icon is set once the background printer check posts back to the main thread
    MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
    // The result is ignored, so after about 5 s the screenshot is taken with or without the icon.
    Printer.waitFor(() -> toolbar.getNavigationIcon() != null);
    View screen = activity.getWindow().getDecorView();
    // The decor view has its laid-out size after setup. A zero width or height would make
    // createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative, so a target directory must exist under the working directory. The
    // try-with-resources block closes the file even if compressing fails.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    WebView webView = activity.findViewById(R.id.webView);
    System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
  }
}
