// Stand-in for the Fabric kit registry: keeps the one set-up instance and its kits; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class c {
    private static c instance;
    private final Context context;
    private final Object[] kits;
    private final boolean debuggable;

    private c(a_2 builder) {
        context = builder.context;
        kits = builder.kits;
        debuggable = builder.debuggable;
    }

    /** Sets up Fabric with this instance and keeps it. */
    public static synchronized c a(c fabric) {
        instance = fabric;
        return fabric;
    }

    /** Returns the registered kit of the given class, or null when Fabric has none. */
    public static synchronized <T> T getKit(Class<T> kitClass) {
        if (instance == null) return null;
        for (Object kit : instance.kits) {
            if (kitClass.isInstance(kit)) return kitClass.cast(kit);
        }
        return null;
    }

    /** Builder. */
    public static class a_2 {
        private final Context context;
        private Object[] kits = new Object[0];
        private boolean debuggable;

        public a_2(Context context) {
            this.context = context;
        }

        /** Sets the kits. */
        public a_2 a(Object... kits) {
            this.kits = kits.clone();
            return this;
        }

        /** Sets debuggable. */
        public a_2 a(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        /** Builds. */
        public c a() {
            return new c(this);
        }
    }
}
