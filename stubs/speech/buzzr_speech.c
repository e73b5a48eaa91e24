/*
 * Stand-in for the native speech engine `buzzr_speech` (at.tessera.buzzr.speech.Whisper), on this
 * machine only. A speech engine is not rebuilt here: this library recognises no words. It loads a
 * "model" only when the file is the stand-in's own (assets/models/ggml-small-q5_1.bin beside this
 * file), and for each recording it answers with what it measured instead of what was said: the
 * length of the sound in seconds, e.g. "[2.4 s]". stubs/run builds it into target/stubs/.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAGIC "buzzr-speech stand-in"

JNIEXPORT jlong JNICALL Java_at_tessera_buzzr_speech_Whisper_nativeInit(JNIEnv *env, jobject self, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *model = fopen(file, "r");
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (model == NULL) return 0;
    char head[sizeof MAGIC] = {0};
    size_t read = fread(head, 1, sizeof MAGIC - 1, model);
    fclose(model);
    if (read != sizeof MAGIC - 1 || strcmp(head, MAGIC) != 0) return 0;
    /* A handle is only something to free again. */
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT jbyteArray JNICALL Java_at_tessera_buzzr_speech_Whisper_nativeTranscribe(
    JNIEnv *env, jobject self, jlong handle, jfloatArray samples, jstring language, jstring prompt,
    jint threads, jint audioCtx) {
    if (handle == 0) return NULL;
    jsize count = (*env)->GetArrayLength(env, samples);
    jfloat *pcm = (*env)->GetFloatArrayElements(env, samples, NULL);
    /* Sound is every 100 ms frame (1600 samples at 16 kHz) louder than an RMS of 0.01. */
    int loud = 0;
    for (jsize at = 0; at + 1600 <= count; at += 1600) {
        double energy = 0;
        for (jsize i = at; i < at + 1600; i++) energy += pcm[i] * pcm[i];
        if (sqrt(energy / 1600) > 0.01) loud++;
    }
    (*env)->ReleaseFloatArrayElements(env, samples, pcm, JNI_ABORT);
    char text[32];
    int length = snprintf(text, sizeof text, "[%d.%d s]", loud / 10, loud % 10);
    jbyteArray out = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) text);
    return out;
}

JNIEXPORT void JNICALL Java_at_tessera_buzzr_speech_Whisper_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
}
