/*
 * Reuses every behaviour of UnArchiveOpenActivity under a separate activity class.
 */
package org.test.flashtest.webbrowser;

public class TextViewerOpenActivity extends UnArchiveOpenActivity {
}
