/*
 * Declares no members, so the English bundle inherits everything from FileChangeBundle.
 */
package oracle.ideimpl.file.res;

public class FileChangeBundle_en extends FileChangeBundle
{
}
