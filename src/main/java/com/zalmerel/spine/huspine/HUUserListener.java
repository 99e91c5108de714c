/*
 * Callback that showUsers hands to MIMenuViewController, which holds it for the account screen.
 */
package com.zalmerel.spine.huspine;

import java.util.Map;

/** Gets the account that signed in on the account screen: uid, ts, secure and verifier. */
public interface HUUserListener {
    void onSuccess(Map user);
}
