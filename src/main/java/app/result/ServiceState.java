/*
 * Four state codes for a service: working, not writable, exception, ready.
 */
package app.result;

public enum ServiceState {
    SERVICE_WORKING, NOT_WRITABLE, EXCEPTION, READY
}
