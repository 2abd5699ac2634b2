package measurement;

/**
 * Listens to the events the measurement client logs.
 */
public interface MeasurementListener {
}
