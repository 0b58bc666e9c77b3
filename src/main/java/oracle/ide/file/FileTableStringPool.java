/*
 * Keeps one shared instance per distinct string value, held weakly so entries no longer used
 * elsewhere can be collected.
 */
package oracle.ide.file;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class FileTableStringPool
{
  private static WeakHashMap<String, WeakReference<String>> pool = new WeakHashMap<String, WeakReference<String>>();

  static synchronized String intern(String string)
  {
    String ret = get(string);

    if (ret == null)
    {
      pool.put(string, new WeakReference<String>(string));
      ret = string;
    }

    return ret;
  }

  static synchronized String get(String string)
  {
    WeakReference<String> ret = pool.get(string);

    // Null means the value was never pooled or its weak reference was cleared; either way intern
    // stores the given string.
    return ret == null ? null : ret.get();
  }
}
