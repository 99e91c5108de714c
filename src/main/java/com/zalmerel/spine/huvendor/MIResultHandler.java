/*
 * Callback for MIModelController.request; exactly one method runs per request, and its other
 * argument is always null.
 */
package com.zalmerel.spine.huvendor;

import java.util.HashMap;

/** Gets a Spine server request's answer on the main thread, or the error that stopped it. */
public interface MIResultHandler {
    void onSuccess(HashMap result, Throwable error);

    void onFailure(Object result, Throwable error);
}
