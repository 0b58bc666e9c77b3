package oracle.ide.file;

import oracle.ide.cmd.ExitCommand;
import oracle.ide.cmd.ShutdownHook;

/**
 * If the VM is terminated abnormally this implementation will
 * execute the shutdown logic in an added ShutdownHook.
 */
class FileSystemShutdownHook implements ShutdownHook
{

  /**
   * Volatile, so the flag set by shutdown() is seen by the JVM shutdown-hook thread.
   */
  private static volatile boolean hasShutdown = false;

  /**
   * Install this implementation of a FileSystemShutdownHook, with the IDE's exit and, for an
   * abnormal end, with the VM.
   */
  static void install()
  {
    ExitCommand.addShutdownHook(new FileSystemShutdownHook());
    // Add a shutdown hook.
    Runtime.getRuntime().addShutdownHook(
      new Thread()
      {
        @Override
        public void run()
        {
          // Runs the cleanup only when shutdown() was never called, so a normal shutdown is not
          // followed by a second cleanup.
          if (hasShutdown == false)
          {
            doAbnormalShutdown();
          }
        }
      });
  }

  // Package scope to avoid usage by any other code
  FileSystemShutdownHook()
  {
    super();
  }

  public boolean canShutdown()
  {
    return true;
  }

  public void shutdown()
  {
    hasShutdown = true; // Shutdown normally so skip abnormal shutdown logic
    doNormalShutdown();
  }

  private static void doNormalShutdown()
  {
    doShutdown();
  }

  private static void doAbnormalShutdown()
  {
    doShutdown();
  }

  private static void doShutdown()
  {
    // Tables are shut down before the event listener.
    AbstractFileSetTable.shutdown();
    IdeEventListener.shutdown();
  }
}
