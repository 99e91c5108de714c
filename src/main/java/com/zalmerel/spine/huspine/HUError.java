/*
 * Exception that carries a numeric code beside its message; launchCheckout fills it with 405, 402,
 * -1 or the server's c.
 */
package com.zalmerel.spine.huspine;

/** An SDK error: its code (405: the user cancelled the payment) and its message. */
public class HUError extends Exception {
    public int code;

    public HUError(int code, String message) {
        super(message);
        this.code = code;
    }
}
