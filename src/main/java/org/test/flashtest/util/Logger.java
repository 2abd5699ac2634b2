package org.test.flashtest.util;

/**
 * The logging facade under the name the FTP browser uses; the calls are AppLog's.
 */
public abstract class Logger extends AppLog {
}
