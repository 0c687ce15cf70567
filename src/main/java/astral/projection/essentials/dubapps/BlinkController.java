package astral.projection.essentials.dubapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} ms from start() until stop(), e.g. to
 * blink the time label while playback is paused. A second start() keeps the one running loop.
 */
final class BlinkController {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
