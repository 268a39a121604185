/*
 * Stand-in for a part of the Market Licence Verification Library, which is not part of this
 * project: the answers of a licence check.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
    public void allow();

    public void dontAllow();

    public void applicationError(ApplicationErrorCode errorCode);

    /**
     * The stand-in LicenseChecker never fails, so it names no error.
     */
    public enum ApplicationErrorCode
    {
    }
}
