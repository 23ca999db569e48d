/*
 * Replacement for the support library's small map class that com.google.android.gms.common.a.d
 * uses under this name; the registries here do not serve it. A plain map with the two
 * constructors that class calls.
 */
package android.support.v4.f;

import java.util.HashMap;

public class g<K, V> extends HashMap<K, V> {

    public g() {
        super();
    }

    public g(int capacity) {
        super(capacity);
    }
}
