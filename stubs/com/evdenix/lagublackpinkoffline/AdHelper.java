/*
 * Stand-in for the ad network's banner helper, which is not rebuilt here: it shows no ad and leaves
 * the screen's ad layout empty.
 */
package com.evdenix.lagublackpinkoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout, AdTypes.Placement placement) {
    }

    public static void reset() {
    }
}
