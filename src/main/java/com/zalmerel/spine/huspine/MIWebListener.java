/*
 * Callback for showWeb; onFailure receives the result url whenever its json cannot be parsed.
 */
package com.zalmerel.spine.huspine;

import java.util.Map;

/** Gets what a web dialog ends with: {"result": the server's answer}, or the address it failed on. */
interface MIWebListener {
    void onSuccess(Map result);

    void onFailure(Object result);
}
