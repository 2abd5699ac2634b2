/*
 * Initial unlock state that asks for the PIN. The entry is checked against the stored PIN: a match
 * leads to UnlockDoneState and a mismatch to a new UnlockFailState, which then handles all later
 * attempts.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus.R;

/**
 * 잠금 해제 상태
 */
public class UnlockState extends VerifyPinState {
    public static final Parcelable.Creator<UnlockState> CREATOR = new Parcelable.Creator<UnlockState>() {

        @Override
        public UnlockState[] newArray(int size) {
            return new UnlockState[size];
        }

        @Override
        public UnlockState createFromParcel(Parcel source) {
            return new UnlockState(source);
        }
    };

    @Override
    public int getMessageResId() {
        return R.string.hidden_zone_enter_password;
    }

    @Override
    public boolean isUnlockMode() {
        return true;
    }

    @Override
    public BaseState onPinEntered(String pin) {
        if (checkPin(pin)) {
            return new UnlockDoneState();
        }

        // Any wrong entry, including one of the wrong length, lands here.
        return new UnlockFailState();
    }

    private UnlockState(Parcel source) {
        super(source);
    }

    public UnlockState() {
    }
}
