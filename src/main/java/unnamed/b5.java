package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Notification building for Android O and later, where each notification has a channel.
 */
public class b5 {

    /**
     * Hands each call on to android.app.Notification.Builder.
     */
    public static class b {
        private final Notification.Builder builder;

        public b(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public b b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public b a(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public b a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public b a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public b a(RemoteViews contentView) {
            builder.setCustomContentView(contentView);
            return this;
        }

        public b a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public b b(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
