/*
 * Two static helpers with no shared state between them: decode returns its argument unchanged, and
 * generateViewId uses the platform generator from API 17 and, below it, a counter of its own.
 */
package com.dorbetor.util;

import android.os.Build;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers for the hosted-payment screen: the page address as ConnectAddress holds it, and
 * ids for views built in code.
 */
public class UrlHelper {

    // View ids made in code start here, above the range aapt gives to resources (0x7f......).
    private static final AtomicInteger nextViewId = new AtomicInteger(1);

    /**
     * Gives back the address as it is stored. ConnectAddress keeps its addresses encoded, and no
     * decoder is applied here, so the result is the stored text itself.
     */
    public static String decode(String address) throws UnsupportedEncodingException {
        return address;
    }

    /**
     * A view id that no other view of the app uses, as View.generateViewId() gives from API 17.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        // Compare-and-set loop: if another thread moved the counter between get and compareAndSet,
        // the set fails and the loop reads again, so no two callers get the same id.
        for (;;) {
            int result = nextViewId.get();
            // aapt ids have a non-zero top byte; stay below that range.
            int newValue = result + 1;
            // Wraps back to 1 after 0x00FFFFFF, so ids stay positive and never 0; e.g. 16777215 is
            // still returned and the stored next value becomes 1.
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (nextViewId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
