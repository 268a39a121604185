/*
 * Stand-in for a part of the Market Licence Verification Library, which is not part of this
 * project: AESObfuscator throws it for a value that it did not make or that was altered.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception
{
    public ValidationException(String message)
    {
        super(message);
    }
}
