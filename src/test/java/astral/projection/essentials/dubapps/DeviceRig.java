package astral.projection.essentials.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device the tests and the start command run on (not a test): the stand-in server, MediaPlayer
 * sources of a set length, the real AudioService and AudioCacheService bound to whoever binds them,
 * and a pump that runs the services the app starts (playlist managers, cache loader/saver,
 * downloader, feed services) the way Android would, one after another.
 */
final class DeviceRig {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /** Every start intent the pump delivered, in order. */
    final java.util.List<Intent> ran = new java.util.ArrayList<>();
    private int startId;

    DeviceRig() {
        this(4000);
    }

    /** A device on which every source MediaPlayer is given plays for trackMs, prepared at once. */
    DeviceRig(int trackMs) {
        startServer();
        resetStatic(AudioCacheService.class, "cacheMaps");   // the cache index registry outlives a test
        resetStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");   // so do its receivers
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media(trackMs);
        // The cache is bound first: AudioService binds to it in its onCreate.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        String p = "astral.projection.essentials.dubapps.";
        bindTo(new Intent(p + "AudioCache.action.START", null, app, AudioCacheService.class), cache.get());
        bindTo(new Intent(app, AudioCacheService.class), cache.get());
        audio = Robolectric.buildService(AudioService.class).create();
        for (String action : new String[] {p + "audio.action.START", p + "audio.action.PLAY"}) {
            bindTo(new Intent(action, null, app, AudioService.class), audio.get());
        }
        shadowOf(app).clearStartedServices();   // the rig's own binds start nothing the app asked for
    }

    /**
     * Robolectric's MediaPlayer decodes nothing: every source (url, path, asset or fd) it is given
     * plays for ms, and preparing takes no time. Robolectric resets this for each test.
     */
    static void media(int ms) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /**
     * bindService with an intent equal to bindIntent (Intent.filterEquals) connects to the given,
     * already created service (Robolectric's bindService otherwise connects with a null binder).
     */
    private void bindTo(Intent bindIntent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, service.getClass()), service.onBind(bindIntent));
    }

    /**
     * Starts the stand-in server. While another test JVM on this machine holds the port, waits for
     * it (up to 90 s), then uses that one's server (same files).
     */
    static void startServer() {
        for (long end = System.currentTimeMillis() + 90000; ; ) {
            try {
                StubServer.start(8765);
                return;
            } catch (IllegalStateException busy) {
                if (System.currentTimeMillis() > end) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw busy;
                }
            }
        }
    }

    private static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs every started service (and the main looper) until nothing is left to do. */
    void pump() {
        for (int guard = 0; guard < 200; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    /** Delivers one start intent to its service. */
    void run(Intent intent) {
        ran.add(intent);
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Robolectric lists bind intents too; START (and the action-less bind) only binds.
            boolean bindOnly = intent.getAction() == null || intent.getAction().endsWith(".action.START");
            if ((type == AudioService.class || type == AudioCacheService.class) && bindOnly) {
                return;
            }
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<Service>) type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lays the list out so its rows exist, and returns row i. */
    static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }
}
