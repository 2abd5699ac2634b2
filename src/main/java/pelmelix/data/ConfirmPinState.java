/*
 * Second step of PIN registration: it holds the PIN typed in the first step and waits for the user
 * to type it again. A match returns a RegisterPinDoneState carrying that PIN. A mismatch keeps
 * this same object and counts the failure, which switches the prompt to the mismatch message.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus.R;

/**
 * 패스워드 설정- 패스워드 확인 상태
 */
public class ConfirmPinState extends BaseState {
    public static final Parcelable.Creator<ConfirmPinState> CREATOR = new Parcelable.Creator<ConfirmPinState>() {

        @Override
        public ConfirmPinState[] newArray(int size) {
            return new ConfirmPinState[size];
        }

        @Override
        public ConfirmPinState createFromParcel(Parcel source) {
            return new ConfirmPinState(source);
        }
    };

    /**
     * Failure counter read by getMessageResId. It is parcelled, so a restored state still shows
     * the mismatch prompt.
     */
    private int failedAttempts = 0;
    private String pin;

    @Override
    public int getMessageResId() {
        if (failedAttempts != 0) {
            return R.string.hidden_zone_password_mismatch;
        }

        return R.string.hidden_zone_confirm_password;
    }

    @Override
    public BaseState onPinEntered(String pin) {
        if (checkPin(pin)) {
            failedAttempts = 0;
            return new RegisterPinDoneState(pin);
        }

        // For example, first PIN 1234 and then 1243 makes this 1 and the prompt shows the mismatch
        // message; a later 1234 resets it and moves on.
        failedAttempts++;

        // not changed
        return this;
    }

    protected boolean checkPin(String pin) {
        return this.pin.equals(pin);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written after the base data, in the same order the Parcel constructor reads them;
     * changing only one side corrupts the restore.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(failedAttempts);
        dest.writeString(pin);
    }

    private ConfirmPinState(Parcel source) {
        super(source);

        failedAttempts = source.readInt();
        pin = source.readString();
    }

    public ConfirmPinState(String pin) {
        this.pin = pin;
    }
}
