package pelmelix.activities;

import pelmelix.data.BaseState;
import pelmelix.data.UnlockState;

/**
 * Asks for the hidden zone's PIN; finishes with RESULT_OK and the starting intent once it is
 * right, and with RESULT_CANCELED when the user backs out.
 */
public class UnlockActivity extends LockActivity {
	@Override
	protected BaseState createState() {
		return new UnlockState();
	}
}
