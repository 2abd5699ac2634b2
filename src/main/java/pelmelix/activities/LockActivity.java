package pelmelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;

import pelmelix.data.BaseState;

/**
 * The PIN screen of the hidden zone. A subclass supplies the first step; each four-digit entry
 * moves the steps on, and the screen finishes with RESULT_OK once they are done. After setting a
 * PIN the result carries it as "save_pin_code", so the caller can offer to mail it.
 */
public abstract class LockActivity extends MyAppCompatActivity {
	private static final String KEY_STATE = "lock_state";
	static final int PIN_LENGTH = 4;

	private BaseState state;
	private TextView messageTv;
	private EditText pinEt;

	protected abstract BaseState createState();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_activity);
		messageTv = findViewById(R.id.messageTv);
		pinEt = findViewById(R.id.pinEt);
		if (savedInstanceState != null) {
			state = savedInstanceState.getParcelable(KEY_STATE);
		}
		if (state == null) {
			state = createState();
		}
		pinEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == PIN_LENGTH) {
					String pin = s.toString();
					s.clear();
					onPinEntered(pin);
				}
			}
		});
		showMessage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_STATE, state);
	}

	protected void onPinEntered(String pin) {
		state = state.onPinEntered(pin);
		if (state.isDone()) {
			Intent result;
			if (state.isUnlockMode()) {
				result = getIntent();
			} else {
				result = new Intent();
				result.putExtra("save_pin_code", pin);
			}
			setResult(RESULT_OK, result);
			finish();
		} else {
			showMessage();
		}
	}

	private void showMessage() {
		messageTv.setText(state.getMessageResId());
	}
}
