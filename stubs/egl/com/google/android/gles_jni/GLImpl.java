/*
 * Stand-in for the GL driver's GLImpl, on the test class path only: android-all's EGL10 makes one
 * for its constants, and the real one needs the native driver. No renderer stands behind it.
 */
package com.google.android.gles_jni;

/**
 * Empty, unlike the real GLImpl.
 */
public class GLImpl
{
}
