// Stand-in for androidx NotificationCompat: its builder hands each call on to Notification.Builder.
package o;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public class adjustVolume {

    public static class onMessageChannelReady {
        private final Notification.Builder builder;

        public onMessageChannelReady(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** The small custom view. */
        public onMessageChannelReady onMessageChannelReady(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        /** The big custom view. */
        public onMessageChannelReady extraCallback(RemoteViews views) {
            builder.setCustomBigContentView(views);
            return this;
        }

        public onMessageChannelReady onNavigationEvent(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public onMessageChannelReady onMessageChannelReady(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public onMessageChannelReady ICustomTabsCallback(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public onMessageChannelReady extraCallbackWithResult(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public onMessageChannelReady ICustomTabsCallback(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public onMessageChannelReady onNavigationEvent(long when) {
            builder.setWhen(when);
            return this;
        }

        public onMessageChannelReady extraCallback(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        public Notification extraCallback() {
            return builder.build();
        }
    }
}
