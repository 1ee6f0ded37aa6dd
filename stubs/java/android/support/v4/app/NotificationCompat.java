// Stand-in for the Android support library's android.support.v4.app.NotificationCompat
// (the support library can't be had here). It hands on to the platform's own Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {
    public abstract static class Style {
        final Notification.Style m_Style;

        Style(Notification.Style style) {
            m_Style = style;
        }
    }

    public static class BigTextStyle extends Style {
        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle bigText(CharSequence text) {
            ((Notification.BigTextStyle)m_Style).bigText(text);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder m_Builder;

        public Builder(Context context, String channelId) {
            // Notification channels came with Android O; older platforms have no channel.
            m_Builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            m_Builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            m_Builder.setLargeIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                m_Builder.setColor(argb);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style throws here, unlike NotificationCompat, which accepts null.
            m_Builder.setStyle(style.m_Style);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            m_Builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            m_Builder.setContentText(text);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            m_Builder.setSound(sound);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            m_Builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            m_Builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return m_Builder.build();
        }
    }
}
