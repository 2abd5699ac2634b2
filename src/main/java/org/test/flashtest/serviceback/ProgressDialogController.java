/*
 * Stores a service, a context, a fixed dialog tag and a showing flag, and defines no behaviour
 * beyond holding them.
 */
package org.test.flashtest.serviceback;

import android.content.Context;

public class ProgressDialogController {
	private UnZipService1 service;
	private Context context;

	public final String dialogTag = "zipper:CmdProgressDialog";
	private boolean isShowing = true;

	public ProgressDialogController(UnZipService1 service, Context context) {
		this.service = service;
		this.context = context;
	}
}
