/*
 * Stand-in for the app's native library audiocodec_jni (not available here): the JNI side of
 * com.torvofen.AudioCodec, handing on to Debian's libgsm (GSM 06.10: 160 samples <-> 33 bytes).
 * Each AudioCodec object gets its own gsm state between open() and close().
 */
#include <jni.h>
#include <gsm.h>
#include <pthread.h>

#define MAX_CODECS 64

static struct { jweak owner; gsm state; } codecs[MAX_CODECS];
static pthread_mutex_t codecs_lock = PTHREAD_MUTEX_INITIALIZER;

static gsm find_state(JNIEnv *env, jobject self) {
	gsm found = NULL;
	pthread_mutex_lock(&codecs_lock);
	for (int i = 0; i < MAX_CODECS; i++) {
		if (codecs[i].owner != NULL && (*env)->IsSameObject(env, codecs[i].owner, self)) {
			found = codecs[i].state;
			break;
		}
	}
	pthread_mutex_unlock(&codecs_lock);
	return found;
}

JNIEXPORT jint JNICALL Java_com_torvofen_AudioCodec_open(JNIEnv *env, jobject self) {
	int result = -1;
	pthread_mutex_lock(&codecs_lock);
	for (int i = 0; i < MAX_CODECS; i++) {
		if (codecs[i].owner == NULL || (*env)->IsSameObject(env, codecs[i].owner, NULL)) {
			if (codecs[i].owner != NULL) {
				/* the object that held this slot was collected without close() */
				(*env)->DeleteWeakGlobalRef(env, codecs[i].owner);
				gsm_destroy(codecs[i].state);
			}
			codecs[i].state = gsm_create();
			codecs[i].owner = (*env)->NewWeakGlobalRef(env, self);
			result = 0;
			break;
		}
	}
	pthread_mutex_unlock(&codecs_lock);
	return result;
}

JNIEXPORT void JNICALL Java_com_torvofen_AudioCodec_close(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&codecs_lock);
	for (int i = 0; i < MAX_CODECS; i++) {
		if (codecs[i].owner != NULL && (*env)->IsSameObject(env, codecs[i].owner, self)) {
			(*env)->DeleteWeakGlobalRef(env, codecs[i].owner);
			gsm_destroy(codecs[i].state);
			codecs[i].owner = NULL;
			codecs[i].state = NULL;
		}
	}
	pthread_mutex_unlock(&codecs_lock);
}

/* encode(samples, offset, out, count): every whole 160-sample block from samples[offset] on, up to
 * count samples, becomes one 33-byte frame in out. Returns the number of bytes written. */
JNIEXPORT jint JNICALL Java_com_torvofen_AudioCodec_encode(JNIEnv *env, jobject self,
		jshortArray in, jint offset, jbyteArray out, jint count) {
	gsm state = find_state(env, self);
	if (state == NULL)
		return -1;
	jsize inLength = (*env)->GetArrayLength(env, in);
	jsize outLength = (*env)->GetArrayLength(env, out);
	if (offset < 0 || count < 0 || offset + count > inLength)
		return -1;
	int frames = count / 160;
	if (frames * 33 > outLength)
		frames = outLength / 33;
	jshort *samples = (*env)->GetShortArrayElements(env, in, NULL);
	jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
	for (int f = 0; f < frames; f++)
		gsm_encode(state, (gsm_signal *) samples + offset + f * 160, (gsm_byte *) bytes + f * 33);
	(*env)->ReleaseByteArrayElements(env, out, bytes, 0);
	(*env)->ReleaseShortArrayElements(env, in, samples, JNI_ABORT);
	return frames * 33;
}

/* decode(frames, samples, length): each whole 33-byte frame of the first length bytes becomes 160
 * samples. Returns the number of samples written, or -1 for a frame that isn't GSM. */
JNIEXPORT jint JNICALL Java_com_torvofen_AudioCodec_decode(JNIEnv *env, jobject self,
		jbyteArray encoded, jshortArray decoded, jint length) {
	gsm state = find_state(env, self);
	if (state == NULL)
		return -1;
	jsize inLength = (*env)->GetArrayLength(env, encoded);
	jsize outLength = (*env)->GetArrayLength(env, decoded);
	if (length < 0 || length > inLength)
		return -1;
	int frames = length / 33;
	if (frames * 160 > outLength)
		frames = outLength / 160;
	jbyte *bytes = (*env)->GetByteArrayElements(env, encoded, NULL);
	jshort *samples = (*env)->GetShortArrayElements(env, decoded, NULL);
	int result = frames * 160;
	for (int f = 0; f < frames; f++) {
		if (gsm_decode(state, (gsm_byte *) bytes + f * 33, (gsm_signal *) samples + f * 160) < 0) {
			result = -1;
			break;
		}
	}
	(*env)->ReleaseShortArrayElements(env, decoded, samples, 0);
	(*env)->ReleaseByteArrayElements(env, encoded, bytes, JNI_ABORT);
	return result;
}
