package tutorial;

import org.test.flashtest.util.AppLog;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.f_2;

/**
 * Follows the browser toolbar tutorial: each dismissed step is logged with its position. The
 * sequence itself records that the tutorial was shown.
 */
public class ShowcaseListener implements f_2.b_2 {

    @Override
    public void a(MaterialShowcaseView showcaseView, int position) {
        AppLog.logDebug("ShowcaseListener", "toolbar tutorial step " + position + " dismissed");
    }
}
