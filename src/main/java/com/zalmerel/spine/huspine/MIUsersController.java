/*
 * Thin wrapper over request that fixes the account paths; as with every request, the handler gets
 * the parsed answer on the main thread.
 */
package com.zalmerel.spine.huspine;

import com.zalmerel.spine.huvendor.MIModelController;
import com.zalmerel.spine.huvendor.MIResultHandler;

import java.util.Map;

/** The account requests: bind signs up (with confirm) or signs in; destroy unbinds this device. */
class MIUsersController extends MIModelController {
    public void bind(Map<String, String> params, MIResultHandler handler) {
        request("/i/users/bind/", params, handler);
    }

    public void destroy(Map<String, String> params, MIResultHandler handler) {
        request("/i/users/destroy/", params, handler);
    }
}
