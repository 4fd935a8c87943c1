package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import testsupport.Screens;
import testsupport.StandIn;

/**
 * The start (see README): runs the app under Robolectric against the backend stand-in seeded from
 * stubs/server/data (or -Dstart.data=DIR), launches the manifest's LAUNCHER activity, lets the app go on,
 * and writes a PNG of each screen and dialog it shows into target/screens/, printing their texts.
 * Where a dialog waits for the user, it presses the dialog's positive button, as a user going on would.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.load(new File(System.getProperty("start.data", "stubs/server/data")));
        Screens.registerServices();
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/screens");
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Set<Dialog> seen = new HashSet<>();
        int shot = 0;
        for (int step = 0; step < 12 && next != null; step++) {
            Activity activity = Screens.launch(next);
            String name = activity.getClass().getSimpleName();
            shot++;
            Screens.writePng(activity.getWindow().getDecorView(), new File(dir, String.format("%02d-%s.png", shot, name)));
            System.out.println("[start] screen " + name + ": " + Screens.texts(activity.getWindow().getDecorView()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
                shot++;
                Screens.writePng(dialog.getWindow().getDecorView(), new File(dir, String.format("%02d-%s-dialog.png", shot, name)));
                System.out.println("[start] dialog on " + name + ": " + Screens.texts(dialog.getWindow().getDecorView()));
                if (dialog instanceof AlertDialog) {
                    Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positive != null && positive.getVisibility() == android.view.View.VISIBLE) {
                        System.out.println("[start] pressing the dialog's button \"" + positive.getText() + "\"");
                        positive.performClick();
                        Screens.settle();
                    }
                }
            }
            next = Screens.nextStarted();
        }
        System.out.println("[start] screens written to " + dir.getAbsolutePath());
    }
}
