/*
 * Lease exception specialised for sessions, adding no members of its own.
 */
package org.jalvovia.simpleframework.http.session;

import org.jalvovia.simpleframework.util.lease.LeaseException;

public class SessionException extends LeaseException {

}
