/*
 * Terminal state reached after a correct PIN during unlock: it reports unlock mode, has no message
 * (-1), and ignores further entries by returning itself.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 잠금 해제 완료 상태
 */
public class UnlockDoneState extends BaseState {
    public static final Parcelable.Creator<UnlockDoneState> CREATOR = new Parcelable.Creator<UnlockDoneState>() {

        @Override
        public UnlockDoneState[] newArray(int size) {
            return new UnlockDoneState[size];
        }

        @Override
        public UnlockDoneState createFromParcel(Parcel source) {
            return new UnlockDoneState(source);
        }
    };

    @Override
    public int getMessageResId() {
        return -1; // none
    }

    @Override
    public boolean isUnlockMode() {
        return true;
    }

    @Override
    public BaseState onPinEntered(String pin) {
        // not changed
        return this;
    }

    private UnlockDoneState(Parcel source) {
        super(source);
    }

    /**
     * Extends BaseState directly rather than VerifyPinState, so it holds no PinStore and cannot
     * check PINs.
     */
    public UnlockDoneState() {
    }
}
