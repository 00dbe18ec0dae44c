/*
 * Stand-in for the game's native engine, libAndroidGame.so (the engine and its renderer are not
 * rebuilt). Every GameLib native and GLMainView.nativeSetSurface logs its call and arguments
 * through android.util.Log (tag "AndroidGame"), so the host's log shows what the engine received.
 * Where the Java side acts on a result it is computed from the input: initOBBFile checks that the
 * file exists with the expected size, crcCheck compares the file's CRC-32. Every other answer is
 * neutral: the stand-in knows no OBB directory, consumes no key and merges a cloud conflict by
 * keeping the local bytes.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>

#define FN(name) Java_com_android_Game11Bits_GameLib_##name

static void say(JNIEnv *env, const char *fmt, ...)
{
	char buf[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID w = (*env)->GetStaticMethodID(env, log, "w", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, w, (*env)->NewStringUTF(env, "AndroidGame"), (*env)->NewStringUTF(env, buf));
}

/* A Java string as UTF-8, copied into buf. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

static const char *yes(jboolean b) { return b ? "true" : "false"; }

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass c, jstring path, jstring obbPath, jstring language, jint width, jint height, jint dpi)
{
	char a[512], b[512], l[64];
	say(env, "init(%s, %s, %s, %d, %d, %d)", str(env, path, a, sizeof a), str(env, obbPath, b, sizeof b), str(env, language, l, sizeof l), width, height, dpi);
}

JNIEXPORT void JNICALL FN(initAnalytics)(JNIEnv *env, jclass c) { say(env, "initAnalytics()"); }
JNIEXPORT void JNICALL FN(setAspectRatio)(JNIEnv *env, jclass c, jfloat r) { say(env, "setAspectRatio(%g)", r); }
JNIEXPORT void JNICALL FN(setDisplaySizeInInches)(JNIEnv *env, jclass c, jfloat i) { say(env, "setDisplaySizeInInches(%g)", i); }
JNIEXPORT void JNICALL FN(touchDown)(JNIEnv *env, jclass c, jint f, jfloat x, jfloat y) { say(env, "touchDown(%d, %g, %g)", f, x, y); }
JNIEXPORT void JNICALL FN(touchMove)(JNIEnv *env, jclass c, jint f, jfloat x, jfloat y) { say(env, "touchMove(%d, %g, %g)", f, x, y); }
JNIEXPORT void JNICALL FN(touchUp)(JNIEnv *env, jclass c, jint f, jfloat x, jfloat y) { say(env, "touchUp(%d, %g, %g)", f, x, y); }
JNIEXPORT void JNICALL FN(changeScreenResolution)(JNIEnv *env, jclass c, jint w, jint h) { say(env, "changeScreenResolution(%d, %d)", w, h); }

JNIEXPORT void JNICALL FN(setLanguage)(JNIEnv *env, jclass c, jstring s)
{
	char a[64];
	say(env, "setLanguage(%s)", str(env, s, a, sizeof a));
}

JNIEXPORT jboolean JNICALL FN(initOBBFile)(JNIEnv *env, jclass c, jstring file, jint expectedSize)
{
	char a[512];
	struct stat st;
	jboolean ok = stat(str(env, file, a, sizeof a), &st) == 0 && S_ISREG(st.st_mode) && st.st_size == expectedSize;
	say(env, "initOBBFile(%s, %d) = %s", a, expectedSize, yes(ok));
	return ok;
}

JNIEXPORT jint JNICALL FN(getOBBIndex)(JNIEnv *env, jclass c, jstring name)
{
	char a[256];
	say(env, "getOBBIndex(%s) = -1", str(env, name, a, sizeof a));
	return -1;
}

JNIEXPORT jint JNICALL FN(getOBBOffset)(JNIEnv *env, jclass c, jint i) { say(env, "getOBBOffset(%d) = 0", i); return 0; }
JNIEXPORT jint JNICALL FN(getOBBSize)(JNIEnv *env, jclass c, jint i) { say(env, "getOBBSize(%d) = 0", i); return 0; }
JNIEXPORT void JNICALL FN(onDataReceived)(JNIEnv *env, jclass c, jint id, jbyteArray data, jint size) { say(env, "onDataReceived(%d, %d bytes)", id, size); }
JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jclass c) { say(env, "resume()"); }
JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jclass c, jboolean losingFocus) { say(env, "pause(%s)", yes(losingFocus)); }
JNIEXPORT jboolean JNICALL FN(keyEvent)(JNIEnv *env, jclass c, jint key, jboolean down) { say(env, "keyEvent(%d, %s) = false", key, yes(down)); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(onBackPressed)(JNIEnv *env, jclass c) { say(env, "onBackPressed() = false"); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(isFinalBuild)(JNIEnv *env, jclass c) { say(env, "isFinalBuild() = false"); return JNI_FALSE; }

JNIEXPORT jboolean JNICALL FN(crcCheck)(JNIEnv *env, jclass c, jstring path, jlong crc)
{
	char a[512];
	unsigned long value = 0xFFFFFFFFUL;
	FILE *f = fopen(str(env, path, a, sizeof a), "rb");
	jboolean ok = JNI_FALSE;
	if (f != NULL)
	{
		int ch;
		while ((ch = fgetc(f)) != EOF)
		{
			value ^= (unsigned long) ch;
			for (int k = 0; k < 8; k++)
				value = (value >> 1) ^ (0xEDB88320UL & (0UL - (value & 1UL)));
		}
		fclose(f);
		value ^= 0xFFFFFFFFUL;
		ok = (jlong) value == crc;
	}
	say(env, "crcCheck(%s, %lld) = %s", a, (long long) crc, yes(ok));
	return ok;
}

JNIEXPORT jint JNICALL FN(getCampaignCompletionPercent)(JNIEnv *env, jclass c) { say(env, "getCampaignCompletionPercent() = 0"); return 0; }

JNIEXPORT void JNICALL FN(joystickEvent)(JNIEnv *env, jclass c, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat dx, jfloat dy, jfloat lt, jfloat rt)
{
	say(env, "joystickEvent(%g, %g, %g, %g, %g, %g, %g, %g)", lx, ly, rx, ry, dx, dy, lt, rt);
}

JNIEXPORT void JNICALL FN(enableJoystick)(JNIEnv *env, jclass c, jboolean e) { say(env, "enableJoystick(%s)", yes(e)); }
JNIEXPORT void JNICALL FN(setAmazonGameCircleEnabled)(JNIEnv *env, jclass c, jboolean e) { say(env, "setAmazonGameCircleEnabled(%s)", yes(e)); }
JNIEXPORT void JNICALL FN(initNativeInterface)(JNIEnv *env, jclass c) { say(env, "initNativeInterface()"); }

JNIEXPORT void JNICALL FN(requestRenderingFeatures)(JNIEnv *env, jclass c, jboolean queue, jboolean immersive, jboolean hideNavigation)
{
	say(env, "requestRenderingFeatures(%s, %s, %s)", yes(queue), yes(immersive), yes(hideNavigation));
}

JNIEXPORT void JNICALL FN(injectDeviceRotation)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z, jfloat w) { say(env, "injectDeviceRotation(%g, %g, %g, %g)", x, y, z, w); }

JNIEXPORT void JNICALL FN(addItemToInAppValidationQueue)(JNIEnv *env, jclass c, jstring receipt, jstring item, jboolean consumable)
{
	char a[512], b[128];
	say(env, "addItemToInAppValidationQueue(%s, %s, %s)", str(env, receipt, a, sizeof a), str(env, item, b, sizeof b), yes(consumable));
}

JNIEXPORT void JNICALL FN(onRoomConnected)(JNIEnv *env, jclass c, jboolean ok) { say(env, "onRoomConnected(%s)", yes(ok)); }
JNIEXPORT void JNICALL FN(onGoogleServicesSignedIn)(JNIEnv *env, jclass c, jboolean ok) { say(env, "onGoogleServicesSignedIn(%s)", yes(ok)); }
JNIEXPORT void JNICALL FN(onGoogleServicesSignedOut)(JNIEnv *env, jclass c) { say(env, "onGoogleServicesSignedOut()"); }
JNIEXPORT void JNICALL FN(onMultiplayerRoomCreated)(JNIEnv *env, jclass c) { say(env, "onMultiplayerRoomCreated()"); }
JNIEXPORT void JNICALL FN(onPeerLeft)(JNIEnv *env, jclass c) { say(env, "onPeerLeft()"); }

/* Logs a byte array's length and its bytes as text, '.' standing for each byte that is not printable ASCII. */
static void sayBytes(JNIEnv *env, const char *call, jbyteArray data)
{
	char text[512];
	jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	jsize shown = n < (jsize) sizeof text - 1 ? n : (jsize) sizeof text - 1;
	if (shown > 0)
		(*env)->GetByteArrayRegion(env, data, 0, shown, (jbyte *) text);
	for (jsize i = 0; i < shown; i++)
		if (text[i] < 32 || text[i] > 126)
			text[i] = '.';
	text[shown] = 0;
	say(env, "%s(%d bytes: %s)", call, n, text);
}

JNIEXPORT void JNICALL FN(onReadCompleted)(JNIEnv *env, jclass c, jbyteArray data) { sayBytes(env, "onReadCompleted", data); }

JNIEXPORT jbyteArray JNICALL FN(resolveCloudConflict)(JNIEnv *env, jclass c, jbyteArray local, jbyteArray remote)
{
	sayBytes(env, "resolveCloudConflict local", local);
	sayBytes(env, "resolveCloudConflict remote", remote);
	return local;
}

JNIEXPORT void JNICALL FN(onReadFailed)(JNIEnv *env, jclass c) { say(env, "onReadFailed()"); }

JNIEXPORT void JNICALL Java_com_android_Game11Bits_GLMainView_nativeSetSurface(JNIEnv *env, jobject view, jobject surface)
{
	say(env, "nativeSetSurface(%s)", surface == NULL ? "null" : "surface");
}
