/*
 * Package-private ChunkWriter with no members of its own, used as LoggerRegistry's starting
 * logger.
 */
package ads.logging;

final class NoOpLogger implements ChunkWriter {
  public NoOpLogger() {}
}
