// Stand-in for the old support library's ArrayMap: a plain hash map.
package android.support.v4.util;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {
}
