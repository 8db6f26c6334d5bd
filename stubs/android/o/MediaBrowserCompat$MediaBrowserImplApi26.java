// Stand-in for Play services' listener keys: a key names a registered location callback.
package o;

public class MediaBrowserCompat$MediaBrowserImplApi26 {
    public static final MediaBrowserCompat$MediaBrowserImplApi26 extraCallbackWithResult =
            new MediaBrowserCompat$MediaBrowserImplApi26();

    public static final class Key {
        final Object listener;
        final String type;

        Key(Object listener, String type) {
            this.listener = listener;
            this.type = type;
        }
    }

    public Key onNavigationEvent(Object listener, String type) {
        return new Key(listener, type);
    }
}
