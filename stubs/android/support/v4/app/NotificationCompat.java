/*
 * Each setter passes straight to a framework Notification.Builder made at construction; below API
 * 26 the channel id is dropped, as the framework builder there takes none.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

/**
 * Stands in for the Android Support Library's NotificationCompat; written from this project's
 * calls. The Builder hands each call to the framework's Notification.Builder.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
