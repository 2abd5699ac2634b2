/*
 * First step of PIN registration: shows the setup prompt and hands any entered string, unchecked,
 * to a new ConfirmPinState that holds it for the second entry.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus.R;

/**
 * 패스워드 설정 상태
 */
public class RegisterPinState extends BaseState {
    public static final Parcelable.Creator<RegisterPinState> CREATOR = new Parcelable.Creator<RegisterPinState>() {

        @Override
        public RegisterPinState[] newArray(int size) {
            return new RegisterPinState[size];
        }

        @Override
        public RegisterPinState createFromParcel(Parcel source) {
            return new RegisterPinState(source);
        }
    };

    @Override
    public int getMessageResId() {
        return R.string.hidden_zone_setup_password;
    }

    @Override
    public BaseState onPinEntered(String pin) {
        return new ConfirmPinState(pin);
    }

    /**
     * There are no fields of its own, so a restore needs only the base data.
     */
    private RegisterPinState(Parcel source) {
        super(source);
    }

    public RegisterPinState() {
    }
}
