// The host's part of a start, as a device would do it (Robolectric stands in for the device): it
// starts the server stand-in, lets Robolectric create the Application named in the manifest and the
// launcher activity that the manifest names, lets the first update finish, writes target/screen.png
// and prints what the screen shows, then stops the server. Run it with the README's start command.
package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import devserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        URL url = new URL(System.getProperty("wifox.server"));
        ApiServer server = new ApiServer(url.getPort(), System.getProperty("wifox.moderator_password"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Let the first update and the requests made at start finish
            for (int i = 0; i < 100; i++) {
                // Unlike a device, where the main looper keeps running, the looper here is drained
                // only between 50 ms sleeps. The 100 passes give about 5 seconds in all, so work
                // that is posted or answered later does not reach the picture or the printout.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // On a device a dialog has its own window, but here its decor view is drawn onto
                // the activity's bitmap. It is moved by half the size difference, so a 1080×1920
                // screen and a 900×600 dialog give an offset of (90, 660).
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Screen: " + activity.getClass().getSimpleName() + " (picture in target/screen.png)");
            Toolbar toolbar = findToolbar(screen);
            if (toolbar != null) {
                StringBuilder menu = new StringBuilder();
                for (int i = 0; i < toolbar.getMenu().size(); i++) menu.append(" [").append(toolbar.getMenu().getItem(i).getTitle()).append("]");
                System.out.println("Toolbar with menu:" + menu);
            }
            printViews(screen);
            if (activity instanceof AppCompatActivity) {
                for (androidx.fragment.app.Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f instanceof SupportMapFragment) {
                        GoogleMap[] map = new GoogleMap[1];
                        ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
                        shadowOf(Looper.getMainLooper()).idle();
                        System.out.println("Map markers: " + map[0].getMarkers().size());
                    }
                }
            }
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printViews(dialog.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) System.out.println("Button: " + ((Button) view).getText());
        else if (view instanceof android.widget.ImageButton) System.out.println("Image button: " + view.getContentDescription());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i));
        }
    }
}
