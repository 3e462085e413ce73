/*
 * Downloads requested files one at a time as an Android service. Each start intent that is not a
 * cancel adds its FROM_URI to the queued set and hands a job to a single-thread executor, so
 * downloads run strictly in arrival order. A cancel only marks a uri already in the queued set;
 * the job checks that mark before connecting and before every read. When a job ends it clears the
 * uri from both sets, then checks on the main thread whether anything is still queued and stops
 * the service if nothing is. Each outcome is reported as a local broadcast.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another. A CANCEL is taken as it
 * arrives: a queued request is skipped and a running one stops after its next read. Each broadcast
 * carries all the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...).
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "ae.mivotro.idreesabkarMp3.";
    private static final String EXTRA = PREFIX + "extra.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by FROM_URI. Concurrent sets are needed because onStartCommand changes them on the
     * main thread while the worker reads and clears them.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel for a uri that is not queued is dropped, and a cancel never starts any work.
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            if (queued.contains(uri))
                cancelled.add(uri);
            return START_NOT_STICKY;
        }
        queued.add(uri);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, uri);
                queued.remove(uri);
                cancelled.remove(uri);
                // onStartCommand also runs on the main thread, so this check cannot interleave
                // with a queued.add. A request that arrives before the check runs keeps the
                // service alive.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (queued.isEmpty())
                            stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown does not interrupt the worker, so jobs already handed to it still run.
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request, String uri) {
        // A request cancelled while it waited is reported CANCELLED without opening a connection.
        if (cancelled.contains(uri)) {
            send(event("CANCELLED", request));
            return;
        }
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                send(error(request, "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null)
                for (String mime : refused)
                    if (type.toLowerCase().startsWith(mime)) {
                        // The reply's type is lowercased and matched by prefix, so a refused entry
                        // must be lowercase. For example, "text/html" rejects "Text/HTML;
                        // charset=utf-8".
                        send(error(request, "Refused reply of type " + type));
                        return;
                    }
            // An unknown length (-1) becomes 0, so TOTAL_BYTES is never negative.
            long total = Math.max(connection.getContentLengthLong(), 0);
            send(event("DOWNLOADING", request));
            long done = 0;
            // Because shown starts at 0, the first read always sends PROGRESS. After that,
            // PROGRESS goes out at most once every 500 ms.
            long shown = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // Cancel is checked before each read, so a running download stops after the read
                // in progress.
                for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - shown >= 500) {
                        shown = System.currentTimeMillis();
                        send(event("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Turning a cancel into an IOException sends it through the catch, which deletes the
            // partial file and reports CANCELLED.
            if (cancelled.contains(uri))
                throw new IOException("cancelled");
            send(event("DOWNLOADED", request));
        } catch (IOException e) {
            // Any I/O failure deletes the partly written file.
            file.delete();
            if (cancelled.contains(uri))
                send(event("CANCELLED", request));
            else
                send(error(request, e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static Intent event(String name, Intent request) {
        // The action is PREFIX + "FileDownloader.broadcast." + name. For example, "PROGRESS" gives
        // ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS.
        return new Intent(PREFIX + "FileDownloader.broadcast." + name).putExtras(request.getExtras());
    }

    private static Intent error(Intent request, String message) {
        return event("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
