/*
 * Stand-in for the native navigation engine libpapago.so, which is not available here.
 * It exports every native method of com.pelnevan.M6.PapagoJNI and prints one line a call to
 * stderr, "papago: <method> <arguments>" (also appended to the file that PAPAGO_LOG names, if set).
 * jniInit accepts screens of at least 240x240; updateMap fills PapagoJNI.bmp_buffer with one colour
 * and a square of another at the last point that setMouseMessage received, rows bottom-up.
 * It calls no Java back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_pelnevan_M6_PapagoJNI_##name
#define BACKGROUND 0x2D5F /* RGB_565 blue */
#define MARK 0xF800       /* RGB_565 red */
#define MARK_HALF 6

static int mouse_x = -100, mouse_y = -100;

static void say(const char *format, ...)
{
    char line[512];
    va_list args;
    const char *path = getenv("PAPAGO_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    fprintf(stderr, "papago: %s\n", line);
    if (log) {
        fprintf(log, "papago: %s\n", line);
        fclose(log);
    }
}

/* a Java string as UTF-8, "null" for null; release with text_free */
static const char *text(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void text_free(JNIEnv *env, jstring s, const char *chars)
{
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jint static_int(JNIEnv *env, jclass cls, const char *name)
{
    return (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"));
}

JNIEXPORT jboolean JNICALL FN(jniInit)(JNIEnv *env, jclass cls, jstring sdpath, jstring prefix)
{
    const char *a = text(env, sdpath), *b = text(env, prefix);
    say("jniInit %s %s", a, b);
    text_free(env, sdpath, a);
    text_free(env, prefix, b);
    return static_int(env, cls, "width") >= 240 && static_int(env, cls, "height") >= 240;
}

JNIEXPORT void JNICALL FN(commandxPaPaGO)(JNIEnv *env, jclass cls, jint command, jstring prm1, jint prm2, jint prm3)
{
    const char *a = text(env, prm1);
    say("commandxPaPaGO %d %s %d %d", command, a, prm2, prm3);
    text_free(env, prm1, a);
}

JNIEXPORT void JNICALL FN(updateMap)(JNIEnv *env, jclass cls)
{
    jobject buffer = (*env)->GetStaticObjectField(env, cls,
        (*env)->GetStaticFieldID(env, cls, "bmp_buffer", "Ljava/nio/ShortBuffer;"));
    jshort *pixels = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    jint width = static_int(env, cls, "width"), height = static_int(env, cls, "height");
    say("updateMap");
    for (jint row = 0; row < height; row++) {
        jint y = height - 1 - row; /* rows are stored bottom-up */
        for (jint x = 0; x < width && (jlong)row * width + x < capacity; x++) {
            int marked = abs(x - mouse_x) <= MARK_HALF && abs(y - mouse_y) <= MARK_HALF;
            pixels[row * width + x] = marked ? MARK : BACKGROUND;
        }
    }
}

JNIEXPORT void JNICALL FN(updateLocationInfo)(JNIEnv *env, jclass cls, jint status)
{
    say("updateLocationInfo %d", status);
}

JNIEXPORT void JNICALL FN(updateGpsSatellite)(JNIEnv *env, jclass cls, jint gnss, jint num, jint prn,
    jint elevation, jint azimuth, jint snr)
{
    say("updateGpsSatellite %d %d %d %d %d %d", gnss, num, prn, elevation, azimuth, snr);
}

JNIEXPORT void JNICALL FN(updateBatteryStatus)(JNIEnv *env, jclass cls, jint percentage)
{
    say("updateBatteryStatus %d", percentage);
}

JNIEXPORT void JNICALL FN(setMouseMessage)(JNIEnv *env, jclass cls, jint action, jint x, jint y)
{
    say("setMouseMessage %d %d %d", action, x, y);
    mouse_x = x;
    mouse_y = y;
}

JNIEXPORT void JNICALL FN(setMouseMove)(JNIEnv *env, jclass cls, jint x, jint y, jint dx, jint dy)
{
    say("setMouseMove %d %d %d %d", x, y, dx, dy);
}

JNIEXPORT void JNICALL FN(jniGetImei)(JNIEnv *env, jclass cls, jstring imei)
{
    const char *a = text(env, imei);
    say("jniGetImei %s", a);
    text_free(env, imei, a);
}

JNIEXPORT void JNICALL FN(jniExit)(JNIEnv *env, jclass cls)
{
    say("jniExit");
}

JNIEXPORT void JNICALL FN(jniIPCTInit)(JNIEnv *env, jclass cls, jstring addr, jstring password)
{
    const char *a = text(env, addr), *b = text(env, password);
    say("jniIPCTInit %s %s", a, b);
    text_free(env, addr, a);
    text_free(env, password, b);
}

JNIEXPORT void JNICALL FN(cbSysDialogOK)(JNIEnv *env, jclass cls)
{
    say("cbSysDialogOK");
}

JNIEXPORT void JNICALL FN(cbSysDialogCancel)(JNIEnv *env, jclass cls)
{
    say("cbSysDialogCancel");
}

JNIEXPORT void JNICALL FN(cbDownloadTMCFileHandler)(JNIEnv *env, jclass cls, jint handle_id)
{
    say("cbDownloadTMCFileHandler %d", handle_id);
}

JNIEXPORT void JNICALL FN(cbEditInput)(JNIEnv *env, jclass cls, jstring input)
{
    const char *a = text(env, input);
    say("cbEditInput %s", a);
    text_free(env, input, a);
}
