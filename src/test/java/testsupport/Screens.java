package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import okhttp3.OkHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.net.ApiClient;
import com.dornezo.yunyutong.user.service.BLEBluetoothService;
import com.dornezo.yunyutong.user.service.CountFetalService;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.service.SPPBluetoothService;
import com.dornezo.yunyutong.user.service.UploadDataService;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

/** Starting the app's screens under Robolectric the way the system would, and looking at what they show. */
public final class Screens {

    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric hands a null binder to bindService unless one is registered: register the binders of the
     * app's own bound services (and Paho's), created from the services themselves.
     */
    public static void registerServices() {
        Application app = app();
        List<Class<? extends Service>> services = List.of(MusicService.class, CountFetalService.class,
                UploadDataService.class, SPPBluetoothService.class, BLEBluetoothService.class,
                org.eclipse.paho.android.service.MqttService.class);
        for (Class<? extends Service> cls : services) {
            Intent intent = new Intent(app, cls);
            Service service = Robolectric.setupService(cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** The binder of one of the app's services, bound as the screens bind it (see registerServices). */
    public static IBinder binder(Class<? extends Service> service) {
        IBinder[] bound = new IBinder[1];
        app().bindService(new Intent(app(), service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        settle();
        return bound[0];
    }

    /** Starts an activity for this intent (created, started, resumed and visible). */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return open(intent, (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()));
    }

    /** Starts an activity of this class for this intent (created, started, resumed and visible). */
    public static <T extends Activity> T open(Intent intent, Class<T> cls) {
        T activity = Robolectric.buildActivity(cls, intent.setClass(app(), cls)).setup().get();
        settle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(new Intent(), cls);
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The next activity the app asked to start, checked to be cls; the app's guard against double launches is cleared. */
    public static Intent started(Class<?> cls) {
        settle();
        Intent next = nextStarted();
        assertNotNull(cls.getSimpleName() + " started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        BaseActivity.lastLaunchTime = 0;
        return next;
    }

    /** The next screen the app started, checked to be cls, and started. */
    public static <T extends Activity> T follow(Class<T> cls) {
        return open(started(cls), cls);
    }

    /** The intent a screen's launch helper starts when called from a plain host activity, checked to be for cls. */
    public static Intent launchedBy(Class<?> cls, Consumer<Activity> launcher) {
        Activity host = Robolectric.setupActivity(Activity.class);
        BaseActivity.lastLaunchTime = 0;
        launcher.accept(host);
        return started(cls);
    }

    /** Clicks a view (the app's guard against double launches cleared first) and tells which screen that started. */
    public static Intent clicked(View v) {
        BaseActivity.lastLaunchTime = 0;
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return nextStarted();
    }

    /** Hands a finished screen's result back to the screen that started it with this intent. */
    public static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** Clicks a view of the latest dialog. */
    public static void tapDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        settle();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A PNG picture of this size in a new file of the app's cache folder. */
    public static File png(int width, int height) throws IOException {
        File file = File.createTempFile("picture", ".png", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers the app's image picker, started with this intent, with these files. */
    public static void pickImages(Activity a, Intent picker, String... paths) {
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", new ArrayList<>(List.of(paths))));
        settle();
    }

    /** Lets the main looper run, with time passing, while answers from the backend stand-in come in. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(20);
        }
        // Then, without moving the clock, until the app's requests are answered (a busy machine may be slow).
        long deadline = System.currentTimeMillis() + 20000;
        while (requestsInFlight() && System.currentTimeMillis() < deadline) {
            pause(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean requestsInFlight() {
        app.net.AppState state = ApiClient.state;
        ThreadPoolExecutor executor = state == null ? null : (ThreadPoolExecutor) state.executor;
        OkHttpClient client = ApiClient.client;
        return executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())
                || client != null && client.dispatcher().runningCallsCount() > 0;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The item view at this position of a list, laid out as on a 1080 x 1920 screen. */
    public static View itemAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets the app run, with time passing, until the condition holds (answers may take a while on a busy machine). */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("not reached in 60 s");
            settle();
        }
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws a window's view tree into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
    public static void writePng(View root, File file) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int w = root.getResources().getDisplayMetrics().widthPixels;
            int h = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
