package oracle.ideimpl.file.res;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The base (English) resource bundle of the file change monitor.
 */
public class FileChangeBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * FILE_SYSTEM_ACTIVITY_ON_THREAD takes the thread name as {0} and shows it in quotes.
   */
  static final Object[][] contents =
    {{"EXTENSION_NAME", "File Change Monitor"},
     {"EXTENSION_OWNER", "Oracle"},
     {"FILE_SYSTEM_ACTIVITY_TOOLTIP", "File System Activity"},
     {"FILE_SYSTEM_ACTIVITY_ON_THREAD", "File system activity on \"{0}\""}
    };

  /**
   * Returns the text for <code>key</code> in the default locale.
   */
  public static String get(String key)
  {
    // An unknown key throws MissingResourceException rather than returning null.
    return ResourceBundle.getBundle(FileChangeBundle.class.getName()).getString(key);
  }
}
