/*
 * Shared base for states that check or save the PIN through the PinStore singleton. Both
 * constructors fetch the store, so a state restored from a Parcel gets it again instead of
 * parcelling it.
 */
package pelmelix.data;

import android.os.Parcel;

import pinlock.PinStore;

public abstract class VerifyPinState extends BaseState {
    private PinStore pinStore = null;

    protected VerifyPinState(Parcel source) {
        super(source);

        pinStore = PinStore.getInstance();
    }

    // 4자리 PIN만 검사한다
    protected boolean checkPin(String pin) {
        // The length must be 4 and the store non-null; otherwise the answer is false, and storePin
        // likewise does nothing.
        if (pin.length() == 4 && pinStore != null) {
            return pinStore.verifyPin(pin);
        }

        return false;
    }

    // 4자리 PIN만 저장한다
    protected void storePin(String pin) {
        if (pin.length() == 4 && pinStore != null) {
            pinStore.savePin(pin);
        }
    }

    public VerifyPinState() {
        pinStore = PinStore.getInstance();
    }
}
