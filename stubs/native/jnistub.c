/* Stand-in for the program's Windows native libraries (JNI). Every native method of the built classes is exported
 * here and handed to the static method of the same name in nativehost.NativeHost (stubs/src/main/java), which holds
 * the stand-in logic; for an instance method the receiver comes first. The functions are in stubs.inc, which
 * build.sh generates from the JNI headers javac writes (-h): one STUB/STUBV line per native method. */
#include <jni.h>

static jclass host(JNIEnv *env, const char *name, const char *sig, jmethodID *m) {
    jclass c = (*env)->FindClass(env, "nativehost/NativeHost");
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return *m ? c : NULL; /* else NoClassDefFoundError or NoSuchMethodError is pending and reaches the caller */
}

/* R: C return type, T: the Call<T>Method kind, F: exported name, N/S: NativeHost method and descriptor,
 * P: the parameter list, A: the arguments of the call (env, c, m, receiver or none, parameters). */
#define STUB(R, T, F, N, S, P, A) JNIEXPORT R JNICALL F P { \
    jmethodID m; jclass c = host(env, N, S, &m); return c ? (*env)->CallStatic##T##Method A : (R)0; }
#define STUBV(F, N, S, P, A) JNIEXPORT void JNICALL F P { \
    jmethodID m; jclass c = host(env, N, S, &m); if (c) (*env)->CallStaticVoidMethod A; }

#include "stubs.inc"
