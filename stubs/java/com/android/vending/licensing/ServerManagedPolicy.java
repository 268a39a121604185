/*
 * Stand-in for a part of the Market Licence Verification Library, which is not part of this
 * project. The stand-in LicenseChecker refuses without asking a policy, so it keeps nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
    {
    }
}
