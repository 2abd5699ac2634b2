package org.test.flashtest.browser.root.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import galvatro.GalvaTroManager;
import rootfile.FilePermissions;
import shell.command.ShellCommand;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.Toasts;

/**
 * The root browser's chmod screen: the file's read, write and execute bits for owner, group and
 * others, from the "perm" extra ("rwxr-xr-x"), applied to "path" with chmod through the root
 * shell. Answers RESULT_OK once chmod has run, so the browser reloads the folder.
 */
public class EditPermissionsAct extends MyActivity implements View.OnClickListener {
	private final CheckBox[] checks = new CheckBox[9];
	private String path;
	private char special = '0';

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_permissions);
		setTitle(R.string.chmod);

		path = getIntent().getStringExtra("path");
		String perm = getIntent().getStringExtra("perm");
		if (path == null || perm == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.pathTv)).setText(path);

		int[] ids = { R.id.ownerReadChk, R.id.ownerWriteChk, R.id.ownerExecChk, R.id.groupReadChk, R.id.groupWriteChk,
				R.id.groupExecChk, R.id.otherReadChk, R.id.otherWriteChk, R.id.otherExecChk };
		// buildChmodCommand gives the mode as four octal digits: special bits, owner, group, others.
		FilePermissions permissions = new FilePermissions(perm);
		String mode = permissions.buildChmodCommand(permissions).toString();
		special = mode.charAt(0);
		for (int i = 0; i < 9; i++) {
			checks[i] = (CheckBox) findViewById(ids[i]);
			int digit = mode.charAt(1 + i / 3) - '0';
			checks[i].setChecked((digit & (4 >> (i % 3))) != 0);
		}
		findViewById(R.id.okBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		GalvaTroManager.getInstance().startShell();
	}

	/** The mode the boxes show, as chmod's four octal digits. */
	private String getMode() {
		StringBuilder mode = new StringBuilder().append(special);
		for (int who = 0; who < 3; who++) {
			int digit = 0;
			for (int bit = 0; bit < 3; bit++) {
				if (checks[who * 3 + bit].isChecked()) {
					digit |= 4 >> bit;
				}
			}
			mode.append(digit);
		}
		return mode.toString();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancelBtn) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		final String command = "chmod " + getMode() + " " + ShellCommand.quote(path);
		new Thread() {
			@Override
			public void run() {
				final StringBuilder output = new StringBuilder();
				final boolean done = GalvaTroManager.getInstance().runCommand(0, new String[] { command }, output, 0);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (output.length() > 0) {
							Toasts.showToastDuration(EditPermissionsAct.this, output.toString(), Toast.LENGTH_SHORT);
						}
						setResult(done ? RESULT_OK : RESULT_CANCELED);
						finish();
					}
				});
			}
		}.start();
	}
}
