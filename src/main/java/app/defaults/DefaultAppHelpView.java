/*
 * Turns a fixed tutorial layout into the content of a TutorialBase popup when constructed, and
 * keeps the layout's background ImageView so callers can change its picture later. A click then
 * shows the popup anchored to the clicked view, with auto-dismiss turned on.
 */
package app.defaults;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.tutorial.TutorialBase;

/**
 * Default app tutorial view
 */
public class DefaultAppHelpView extends TutorialBase {

    private LayoutInflater inflater;
    private View rootView;
    private ImageView backgroundImage;

    public DefaultAppHelpView(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        inflateLayout(R.layout.defaultapp_helpview_layout);
    }

    private void inflateLayout(int layoutId) {
        rootView = (ViewGroup) inflater.inflate(layoutId, null);
        setContentView(rootView);
        // backgroundImage is looked up only once, here, so setBackgroundImage works only because
        // the constructor always inflates the layout first.
        backgroundImage = (ImageView) rootView.findViewById(R.id.backBgIv);
    }

    /**
     * Set back ground image
     * 
     * @param resId
     */
    public void setBackgroundImage(int resId) {
        backgroundImage.setImageDrawable(context.getResources().getDrawable(resId));
    }

    public void onViewClicked(View v) {
        // Auto-dismiss is set again before every show, so each click opens a popup that closes on
        // its own.
        setAutoDismiss(true);
        show(v, 0, 0, 0);
    }

}
