package astral.projection.essentials.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that differ only in their extras: each call gives a new one,
 * so the platform does not hand back an earlier PendingIntent with its old extras.
 */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
