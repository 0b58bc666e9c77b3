/*
 * Japanese bundle mapping message keys to localized text; getContents hands the static table to
 * ListResourceBundle for lookup.
 */
package oracle.ideimpl.file.res;

import java.util.ListResourceBundle;

public class FileChangeBundle_ja extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * The ON_THREAD text holds a {0} placeholder for a formatter to fill.
   */
  static final Object[][] contents =
    {{"EXTENSION_NAME", "ファイル変更モニター"},
     {"EXTENSION_OWNER", "Oracle"},
     {"FILE_SYSTEM_ACTIVITY_TOOLTIP","ファイル・システム・アクティビティ"},
     {"FILE_SYSTEM_ACTIVITY_ON_THREAD","\"{0}\"のファイル・システム・アクティビティ"}
    };

  /**
   * Each constant equals its key in contents; keep both in step when renaming.
   */
  public static final String EXTENSION_NAME = "EXTENSION_NAME";
  public static final String EXTENSION_OWNER = "EXTENSION_OWNER";
  public static final String FILE_SYSTEM_ACTIVITY_TOOLTIP = "FILE_SYSTEM_ACTIVITY_TOOLTIP";
  public static final String FILE_SYSTEM_ACTIVITY_ON_THREAD = "FILE_SYSTEM_ACTIVITY_ON_THREAD";
}
