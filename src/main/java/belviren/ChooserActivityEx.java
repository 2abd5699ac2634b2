package belviren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the in-app chooser for a target intent, as Intent.createChooser does for the system one.
 */
public class ChooserActivityEx extends ResolverActivityEx {

    public static Intent createChooserIntent(Context context, Intent target, CharSequence title) {
        Intent intent = new Intent(context, ChooserActivityEx.class);
        intent.putExtra(Intent.EXTRA_INTENT, target);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent target = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        CharSequence title = getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (target == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        onCreate(savedInstanceState, target, title);
    }
}
