/*
 * Inflates a header layout once and keeps its three text views, so callers can fill in a
 * description, a name and a permission string and then add getView() to a container.
 */
package app.ui.permission;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zipperplus.R;

public class PermissionHeaderView {

    private View rootView;

    private TextView descriptionText;
    private TextView nameText;
    private TextView permissionText;

    public PermissionHeaderView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent leaves the root unattached, so the caller must add it to a
        // layout itself.
        rootView = inflater.inflate(R.layout.appperm_header_description, null);

        descriptionText = (TextView) rootView.findViewById(R.id.text_description);
        nameText = (TextView) rootView.findViewById(R.id.text_name);
        permissionText = (TextView) rootView.findViewById(R.id.text_permission);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Takes a CharSequence, so styled text can be shown, while name and permission take plain
     * strings.
     */
    public void setDescription(CharSequence description) {
        descriptionText.setText(description);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public void setPermission(String permission) {
        permissionText.setText(permission);
    }
}
