package ae.mivotro.idreesabkarMp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes, and byte counts scaled for a ProgressBar.
 */
public class FormatUtil {

    /**
     * A position in milliseconds as "m:ss"; minutes go past 59 on long tracks.
     */
    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /**
     * A length in seconds as "m:ss", as formatTime.
     */
    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Fills format (two %s) with the sizes of the bytes received and the total.
     */
    public static String formatProgressOfTotal(Context context, long current, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, current), Formatter.formatFileSize(context, total));
    }

    /**
     * Fills format (one %s) with the size of the bytes received.
     */
    public static String formatProgress(Context context, long current, String format) {
        return String.format(format, Formatter.formatFileSize(context, current));
    }

    /**
     * A byte count in kibibytes, so that any file's size fits a ProgressBar's int range. Callers
     * scale the progress and the max alike.
     */
    public static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
