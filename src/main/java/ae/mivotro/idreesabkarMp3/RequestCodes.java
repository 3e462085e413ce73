package ae.mivotro.idreesabkarMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so a PendingIntent made with it
 * does not replace another one that differs only in its extras.
 */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
