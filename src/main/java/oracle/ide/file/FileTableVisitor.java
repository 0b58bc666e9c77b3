/*
 * Callback receiving each file's id, paths and change type, answering CONTINUE or STOP.
 */
package oracle.ide.file;

public interface FileTableVisitor
{
  public static enum Result
  {
    CONTINUE,
    STOP,
    ;
  }

  public Result visitFile(int id, String canonicalRelativePath, String lastPathComponent, FileChange.Type type);
}
