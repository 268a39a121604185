/*
 * Stand-in for the Market licensing service and its client, which can't be reached here: every
 * check is refused, whatever the context, policy and key.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
    /**
     * Ignores the key, which the library decodes and refuses if invalid.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
    {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow();
    }
}
