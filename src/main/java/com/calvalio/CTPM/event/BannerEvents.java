/*
 * Holds event types for banners: a versioned list of banners, and the dismissal or selection of
 * one banner by position or index.
 */
package com.calvalio.CTPM.event;

import com.calvalio.CTPM.model.cpp.Banner;

/**
 * Events for a banner.
 */
public class BannerEvents {
    public static class BannerList {
        public int version;
        public Banner[] banners;

        /**
         * Wraps a single banner in a one-element array so receivers read the same array field
         * either way.
         */
        public BannerList(int version, Banner banner) {
            this(version, new Banner[]{banner});
        }

        public BannerList(int version, Banner[] banners) {
            this.version = version;
            this.banners = banners;
        }
    }

    public static class BannerDismissed {
        public final int position;

        public BannerDismissed(int position) {
            this.position = position;
        }
    }

    public static class BannerSelected {
        public final int index;

        public BannerSelected(int index) {
            this.index = index;
        }
    }
}
