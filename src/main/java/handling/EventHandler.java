package handling;

/**
 * Handles the event an EventPayload carries.
 */
public interface EventHandler {
}
