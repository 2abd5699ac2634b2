/*
 * Final state of PIN registration: construction saves the confirmed PIN through the inherited
 * storePin, which saves only a four-character PIN, and every later entry returns this same object.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 패스워드 설정 완료 상태
 */
public class RegisterPinDoneState extends VerifyPinState {
    public static final Parcelable.Creator<RegisterPinDoneState> CREATOR = new Parcelable.Creator<RegisterPinDoneState>() {

        @Override
        public RegisterPinDoneState[] newArray(int size) {
            return new RegisterPinDoneState[size];
        }

        @Override
        public RegisterPinDoneState createFromParcel(Parcel source) {
            return new RegisterPinDoneState(source);
        }
    };

    @Override
    public int getMessageResId() {
        return -1; // none
    }

    @Override
    public BaseState onPinEntered(String pin) {
        // not changed
        return this;
    }

    private RegisterPinDoneState(Parcel source) {
        super(source);
    }

    /**
     * Only this public constructor saves; the Parcel constructor restores without calling
     * storePin, so a restore does not save again.
     */
    public RegisterPinDoneState(String pin) {
        storePin(pin);
    }
}
