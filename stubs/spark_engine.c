/*
 * Stand-in for the native Spark engine (libspark_engine.so).
 *
 * The real engine is a native library that the game activity loads and that the Java side calls
 * through JNI. This stand-in implements every native method that the Java side declares: each one
 * logs its call and arguments with android.util.Log.i under the tag "SparkEngine", as
 * "Class.method(arg, arg, ...)", and returns the plainest value (shouldLoadUrl lets the page load).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "SparkEngine"

static void append(char *buffer, size_t size, const char *text)
{
	size_t used = strlen(buffer);
	if (used + 1 < size)
		snprintf(buffer + used, size - used, "%s", text);
}

static void appendString(JNIEnv *env, char *buffer, size_t size, jstring value)
{
	if (value == NULL)
	{
		append(buffer, size, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	append(buffer, size, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

/*
 * Arguments are described by one letter each: i int, j long, z boolean, f float, s String,
 * o any other object (logged by its simple class name), S String[], I int[].
 */
static void logCall(JNIEnv *env, const char *name, const char *types, ...)
{
	char buffer[4096] = "";
	char number[64];
	va_list args;
	va_start(args, types);
	append(buffer, sizeof(buffer), name);
	append(buffer, sizeof(buffer), "(");
	for (const char *type = types; *type; ++type)
	{
		if (type != types)
			append(buffer, sizeof(buffer), ", ");
		switch (*type)
		{
			case 'i': snprintf(number, sizeof(number), "%d", (int)va_arg(args, jint)); append(buffer, sizeof(buffer), number); break;
			case 'j': snprintf(number, sizeof(number), "%lld", (long long)va_arg(args, jlong)); append(buffer, sizeof(buffer), number); break;
			case 'z': append(buffer, sizeof(buffer), va_arg(args, int) ? "true" : "false"); break;
			case 'f': snprintf(number, sizeof(number), "%g", va_arg(args, double)); append(buffer, sizeof(buffer), number); break;
			case 's': appendString(env, buffer, sizeof(buffer), va_arg(args, jstring)); break;
			case 'o':
			{
				jobject object = va_arg(args, jobject);
				if (object == NULL)
				{
					append(buffer, sizeof(buffer), "null");
					break;
				}
				jclass objectClass = (*env)->GetObjectClass(env, object);
				jclass classClass = (*env)->FindClass(env, "java/lang/Class");
				jmethodID getSimpleName = (*env)->GetMethodID(env, classClass, "getSimpleName", "()Ljava/lang/String;");
				jstring simpleName = (jstring)(*env)->CallObjectMethod(env, objectClass, getSimpleName);
				appendString(env, buffer, sizeof(buffer), simpleName);
				break;
			}
			case 'S':
			{
				jobjectArray array = va_arg(args, jobjectArray);
				append(buffer, sizeof(buffer), "[");
				jsize length = array ? (*env)->GetArrayLength(env, array) : 0;
				for (jsize index = 0; index < length; ++index)
				{
					if (index > 0)
						append(buffer, sizeof(buffer), ", ");
					appendString(env, buffer, sizeof(buffer), (jstring)(*env)->GetObjectArrayElement(env, array, index));
				}
				append(buffer, sizeof(buffer), "]");
				break;
			}
			case 'I':
			{
				jintArray array = va_arg(args, jintArray);
				append(buffer, sizeof(buffer), "[");
				jsize length = array ? (*env)->GetArrayLength(env, array) : 0;
				jint *values = length ? (*env)->GetIntArrayElements(env, array, NULL) : NULL;
				for (jsize index = 0; index < length; ++index)
				{
					if (index > 0)
						append(buffer, sizeof(buffer), ", ");
					snprintf(number, sizeof(number), "%d", (int)values[index]);
					append(buffer, sizeof(buffer), number);
				}
				if (values)
					(*env)->ReleaseIntArrayElements(env, array, values, JNI_ABORT);
				append(buffer, sizeof(buffer), "]");
				break;
			}
		}
	}
	va_end(args);
	append(buffer, sizeof(buffer), ")");

	jclass logClass = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, logClass, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, buffer));
}

/* com.dravaren.spark.kernel.Kernel */
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_onNativeKeyDown(JNIEnv *env, jclass c, jint keyCode)
{ logCall(env, "Kernel.onNativeKeyDown", "i", keyCode); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_onNativeKeyUp(JNIEnv *env, jclass c, jint keyCode)
{ logCall(env, "Kernel.onNativeKeyUp", "i", keyCode); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_onNativeKeyboardFocusLost(JNIEnv *env, jclass c)
{ logCall(env, "Kernel.onNativeKeyboardFocusLost", ""); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeCommitText(JNIEnv *env, jclass c, jstring text, jint newCursorPosition)
{ logCall(env, "Kernel.nativeCommitText", "si", text, newCursorPosition); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeSetComposingText(JNIEnv *env, jclass c, jstring text, jint newCursorPosition)
{ logCall(env, "Kernel.nativeSetComposingText", "si", text, newCursorPosition); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeOnPermissionsRequestResult(JNIEnv *env, jclass c, jint requestId, jobjectArray permissions, jintArray grantResults)
{ logCall(env, "Kernel.nativeOnPermissionsRequestResult", "iSI", requestId, permissions, grantResults); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeSetWindowInsets(JNIEnv *env, jclass c, jint left, jint top, jint right, jint bottom)
{ logCall(env, "Kernel.nativeSetWindowInsets", "iiii", left, top, right, bottom); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeSetWindowDisplayCutouts(JNIEnv *env, jclass c, jint left, jint top, jint right, jint bottom)
{ logCall(env, "Kernel.nativeSetWindowDisplayCutouts", "iiii", left, top, right, bottom); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeInvokeOnUIThread(JNIEnv *env, jclass c, jlong userData)
{ logCall(env, "Kernel.nativeInvokeOnUIThread", "j", userData); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeChoreographerFrameCallback(JNIEnv *env, jclass c, jlong frameTimeNanos)
{ logCall(env, "Kernel.nativeChoreographerFrameCallback", "j", frameTimeNanos); }

/* com.dravaren.spark.kernel.FrameListener */
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_FrameListener_notifyOnFrameAvailable(JNIEnv *env, jobject self, jobject surface, jlong callback, jlong userToken)
{ logCall(env, "FrameListener.notifyOnFrameAvailable", "ojj", surface, callback, userToken); }

/* com.dravaren.spark.kernel.WebHost */
JNIEXPORT jboolean JNICALL Java_com_dravaren_spark_kernel_WebHost_shouldLoadUrl(JNIEnv *env, jobject self, jobject webHost, jstring uri)
{ logCall(env, "WebHost.shouldLoadUrl", "os", webHost, uri); return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_WebHost_onLoadError(JNIEnv *env, jobject self, jobject webHost, jstring description)
{ logCall(env, "WebHost.onLoadError", "os", webHost, description); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_WebHost_onLoadFinish(JNIEnv *env, jobject self, jobject webHost)
{ logCall(env, "WebHost.onLoadFinish", "o", webHost); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_WebHost_onLoadStart(JNIEnv *env, jobject self, jobject webHost)
{ logCall(env, "WebHost.onLoadStart", "o", webHost); }

/* com.dravaren.spark.kernel.AlertDialog */
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_AlertDialog_notifyDismiss(JNIEnv *env, jobject self, jobject alertDialog)
{ logCall(env, "AlertDialog.notifyDismiss", "o", alertDialog); }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_AlertDialog_notifyButtonPressed(JNIEnv *env, jobject self, jobject alertDialog, jint button)
{ logCall(env, "AlertDialog.notifyButtonPressed", "oi", alertDialog, button); }

/* com.dravaren.axinput.AndroidXInput */
JNIEXPORT void JNICALL Java_com_dravaren_axinput_AndroidXInput_onNativeButton(JNIEnv *env, jclass c, jint deviceId, jint keyCode, jboolean pressed)
{ logCall(env, "AndroidXInput.onNativeButton", "iiz", deviceId, keyCode, (int)pressed); }
JNIEXPORT void JNICALL Java_com_dravaren_axinput_AndroidXInput_onNativeAxes(JNIEnv *env, jclass c, jint deviceId, jfloat leftX, jfloat leftY, jfloat rightX, jfloat rightY, jfloat leftTrigger, jfloat rightTrigger, jfloat hatX, jfloat hatY)
{ logCall(env, "AndroidXInput.onNativeAxes", "iffffffff", deviceId, (double)leftX, (double)leftY, (double)rightX, (double)rightY, (double)leftTrigger, (double)rightTrigger, (double)hatX, (double)hatY); }

/* com.dravaren.featurepack.google.GooglePlay */
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnected(JNIEnv *env, jobject self)
{ logCall(env, "GooglePlay.notifyServiceConnected", ""); }
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionFailed(JNIEnv *env, jobject self, jstring error)
{ logCall(env, "GooglePlay.notifyServiceConnectionFailed", "s", error); }
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionCancel(JNIEnv *env, jobject self)
{ logCall(env, "GooglePlay.notifyServiceConnectionCancel", ""); }

/* com.dravaren.sparkpromo.google.services.GoogleAppInvite */
JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_google_services_GoogleAppInvite_invitationAccepted(JNIEnv *env, jobject self, jstring id, jstring deeplink, jboolean isFromPlayStore)
{ logCall(env, "GoogleAppInvite.invitationAccepted", "ssz", id, deeplink, (int)isFromPlayStore); }
JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_google_services_GoogleAppInvite_invitationResult(JNIEnv *env, jobject self, jint result, jstring invitationIds)
{ logCall(env, "GoogleAppInvite.invitationResult", "is", result, invitationIds); }

/* com.dravaren.sparkpromo.google.push.Push */
JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_google_push_Push_setRegistrationId(JNIEnv *env, jobject self, jstring registrationId)
{ logCall(env, "Push.setRegistrationId", "s", registrationId); }

/* com.dravaren.sparkpromo.SparkPromoTestJavaClass */
JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_SparkPromoTestJavaClass_notifyTestFinished(JNIEnv *env, jobject self, jstring message)
{ logCall(env, "SparkPromoTestJavaClass.notifyTestFinished", "s", message); }
