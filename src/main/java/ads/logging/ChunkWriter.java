package ads.logging;

/**
 * The logger LoggerRegistry holds.
 */
interface ChunkWriter {
}
