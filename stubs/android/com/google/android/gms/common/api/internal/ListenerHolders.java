// Stand-in for Play services' listener keys: a key names a registered location callback.
package com.google.android.gms.common.api.internal;

public class ListenerHolders {

    public static final class ListenerKey {
        public final Object listener;
        public final String type;

        ListenerKey(Object listener, String type) {
            this.listener = listener;
            this.type = type;
        }
    }

    public static ListenerKey createListenerKey(Object listener, String type) {
        return new ListenerKey(listener, type);
    }
}
