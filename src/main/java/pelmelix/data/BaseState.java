package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of the PIN screens: the prompt it shows and the step a PIN entry leads to. States are
 * Parcelable so that the lock screen keeps its step over a restart.
 */
public abstract class BaseState implements Parcelable {

	/** The prompt's string resource, or -1 when the flow is done. */
	public abstract int getMessageResId();

	/** The next state; this one when the entry changes nothing. */
	public abstract BaseState onPinEntered(String pin);

	/** Whether the state belongs to unlocking, rather than to setting a PIN. */
	public boolean isUnlockMode() {
		return false;
	}

	/** Whether the last PIN entered was wrong. */
	public boolean isFailed() {
		return false;
	}

	/** Whether the flow has reached its end. */
	public boolean isDone() {
		return getMessageResId() == -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	protected BaseState(Parcel source) {
	}

	protected BaseState() {
	}
}
