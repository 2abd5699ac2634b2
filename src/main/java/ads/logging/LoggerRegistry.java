/*
 * Keeps a process-wide ChunkWriter, volatile so every thread sees updates, starting as a
 * NoOpLogger.
 */
package ads.logging;

public abstract class LoggerRegistry {
  private static volatile ChunkWriter logger = new NoOpLogger();

  public static void init() {
  }

  public static void setLevel(int level) {
  }
}
