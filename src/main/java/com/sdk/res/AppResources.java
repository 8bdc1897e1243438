/*
 * Maps each resource name the payment SDK looks up to this app's generated R value, grouped by
 * resource kind in nested holder classes, so the SDK's lookups resolve to the app's own layouts,
 * ids, drawables and strings.
 */
package com.sdk.res;

import my.com.welrora.smartselangorparking.R;

/**
 * The resources the iPay88 hosted-payment SDK looks up, mapped to the app's R.
 */
public final class AppResources {

    /**
     * Private so the holder is never instantiated; only its static constants are used.
     */
    private AppResources() {
    }

    public static final class Layout {
        // The SDK's own toolbar with the back icon; the app's tool_bar layout has no back icon.
        public static final int tool_bar = R.layout.ipay_tool_bar;
    }

    public static final class Id {
        public static final int iv_back = R.id.iv_back;
    }

    public static final class Drawable {
        public static final int ic_ipay = R.drawable.ic_ipay;
    }

    public static final class StringRes {
        public static final int msg_transition_empty = R.string.msg_transition_empty;
        public static final int strOK = R.string.strOK;
        public static final int msg_decode_error = R.string.msg_decode_error;
    }
}
