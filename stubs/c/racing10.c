/*
 * Stand-in for the game's native engine, libracing10, which is not part of this project: each
 * native method of PbActivity, PbAudio and bangbangracing prints its name and arguments and does
 * nothing else. init and the input events answer true, as an engine that takes every event.
 * It prints through java.lang.System.out, because C's own stdout would corrupt Surefire's channel.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
    char line[512];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

#define ACTIVITY(name) JNIEXPORT void JNICALL Java_com_belrilor_android_PbActivity_##name(JNIEnv *env, jobject self) \
    { say(env, #name "()"); }

ACTIVITY(PbAndroidOnSurfaceChange)
ACTIVITY(PbAndroidOnRestart)
ACTIVITY(PbAndroidOnStop)
ACTIVITY(PbAndroidOnPause)
ACTIVITY(PbAndroidOnResume)
ACTIVITY(quitAndWait)
ACTIVITY(cleanup)

JNIEXPORT void JNICALL Java_com_belrilor_android_PbActivity_PbAndroidOnFocusChange(JNIEnv *env, jobject self, jboolean hasFocus)
{
    say(env, "PbAndroidOnFocusChange(%s)", hasFocus ? "true" : "false");
}

JNIEXPORT jboolean JNICALL Java_com_belrilor_android_PbActivity_accelerometerEvent(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    say(env, "accelerometerEvent(%g, %g, %g)", x, y, z);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrilor_android_PbActivity_setWindowSize(JNIEnv *env, jobject self, jint width, jint height, jint defaultWidth, jint defaultHeight)
{
    say(env, "setWindowSize(%d, %d, %d, %d)", width, height, defaultWidth, defaultHeight);
}

JNIEXPORT jboolean JNICALL Java_com_belrilor_android_PbActivity_init(JNIEnv *env, jobject self)
{
    say(env, "init()");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrilor_android_PbActivity_keyEvent(JNIEnv *env, jobject self, jint edge, jint keyCode, jint unicodeChar, jobject event)
{
    say(env, "keyEvent(%d, %d, %d)", edge, keyCode, unicodeChar);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrilor_android_PbActivity_multiTouchEvent(JNIEnv *env, jobject self, jint edge, jint x, jint y, jint id, jobject event)
{
    say(env, "multiTouchEvent(%d, %d, %d, %d)", edge, x, y, id);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrilor_android_PbActivity_touchEvent(JNIEnv *env, jobject self, jint edge, jint x, jint y, jobject event)
{
    say(env, "touchEvent(%d, %d, %d)", edge, x, y);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_belrilor_android_PbAudio_bindAudioFunctions(JNIEnv *env, jobject self)
{
    say(env, "bindAudioFunctions()");
}

JNIEXPORT void JNICALL Java_uk_co_pellatra_bangbangracing_bangbangracing_bindGameFunctions(JNIEnv *env, jobject self)
{
    say(env, "bindGameFunctions()");
}

JNIEXPORT void JNICALL Java_uk_co_pellatra_bangbangracing_bangbangracing_setPakFile(JNIEnv *env, jobject self, jstring name, jobject fileDescriptor, jlong offset, jlong length, jlong checksum)
{
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    say(env, "setPakFile(%s, %lld, %lld, %lld)", chars, (long long) offset, (long long) length, (long long) checksum);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}
