/*
 * Stand-in for the native licence library "prosoft" that com.lanvatec.pscommon.SJNI loads
 * (System.loadLibrary("prosoft")); the real one is served by no registry. Its only entry point,
 * SJNI.authenticateToken, refuses every product id and serial, so no licence is ever accepted
 * through it: SJNI.main stops at its first check.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_lanvatec_pscommon_SJNI_authenticateToken(JNIEnv *env, jobject self,
	jstring productID, jstring serialNumber)
{
	(void)env; (void)self; (void)productID; (void)serialNumber;
	return JNI_FALSE;
}
