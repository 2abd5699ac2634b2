/*
 * Unlock state after at least one wrong PIN: it shows the wrong-password message and reports
 * isFailed. A correct PIN moves to UnlockDoneState. Another wrong PIN returns this same object, so
 * repeated failures leave the state unchanged instead of creating new ones.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus.R;

/**
 * 잠금 해제 실패 상태
 */
public class UnlockFailState extends VerifyPinState {
    public static final Parcelable.Creator<UnlockFailState> CREATOR = new Parcelable.Creator<UnlockFailState>() {

        @Override
        public UnlockFailState[] newArray(int size) {
            return new UnlockFailState[size];
        }

        @Override
        public UnlockFailState createFromParcel(Parcel source) {
            return new UnlockFailState(source);
        }
    };

    @Override
    public int getMessageResId() {
        return R.string.hidden_zone_wrong_password;
    }

    @Override
    public boolean isFailed() {
        return true;
    }

    @Override
    public boolean isUnlockMode() {
        return true;
    }

    @Override
    public BaseState onPinEntered(String pin) {
        // checkPin rejects a PIN whose length is not 4 before it asks the store.
        if (checkPin(pin)) {
            return new UnlockDoneState();
        }

        // not changed
        return this;
    }

    private UnlockFailState(Parcel source) {
        super(source);
    }

    public UnlockFailState() {
    }
}
