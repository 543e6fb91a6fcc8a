/*
 * Fades two views inside each pager page as the page moves away from the centered position.
 */
package com.calvalio.CTPM.ui;

import android.support.v4.view.ViewCompat;
import android.view.View;

import com.calvalio.CTPM.R;

public class PageFadeTransformer implements ViewPager.PageTransformer {
    private View pager;

    public PageFadeTransformer(View pager) {
        this.pager = pager;
    }

    public void transformPage(View page, float position) {
        double speed = 1.4;
        if (pager.getWidth() > 0 && page.getWidth() > 0) {
            // Speed grows with the pager-to-page width ratio; for a page as wide as the pager it
            // is 4.2, so alpha is 1 at position 0 and reaches 0 at about position 0.24.
            speed = 3.2 * (pager.getWidth() * 1.0 / page.getWidth()) + 1.0;
        }

        float alpha = (float) (1.0 - Math.abs(speed * position));
        ViewCompat.setAlpha(page.findViewById(R.id.minute_container_layout), alpha);
        ViewCompat.setAlpha(page.findViewById(R.id.route_alert_down), alpha);
    }
}
