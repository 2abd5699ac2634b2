/*
 * Lock screen whose behaviour comes entirely from the RegisterPinState returned by createState.
 * onCreate adds nothing to the superclass.
 */
package pelmelix.activities;

import android.os.Bundle;

import pelmelix.data.BaseState;
import pelmelix.data.RegisterPinState;

public class SetupPasswordActivity extends LockActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected BaseState createState() {
    return new RegisterPinState();
  }
}
