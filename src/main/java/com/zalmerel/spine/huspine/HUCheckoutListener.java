/*
 * Callback that launchCheckout calls once per attempt, with the server's order answer or an
 * HUError.
 */
package com.zalmerel.spine.huspine;

import java.util.Map;

/** Gets a checkout's end: the server's answer to the paid order, or the error. */
public interface HUCheckoutListener {
    void onSuccess(Map paymentInfo);

    /**
     * Every caller in launchCheckout passes null as paymentInfo, so only err carries the reason.
     */
    void onFailure(Map paymentInfo, HUError err);
}
