// files.cpp: the document files. MDP (the app's own format) and PSD (Adobe's layered format, 8 bits, RGB),
// and the thumbnails the galleries read from them.
#include "engine.h"

JNIFN(jboolean, nOpenMDP)(JNIEnv* env, jclass, jstring path) { return JNI_FALSE; }
JNIFN(jboolean, nSaveMDP)(JNIEnv* env, jclass, jstring path) { return JNI_FALSE; }
JNIFN(jboolean, nOpenPSD)(JNIEnv* env, jclass, jstring path) { return JNI_FALSE; }
JNIFN(jboolean, nSavePSD)(JNIEnv* env, jclass, jstring path) { return JNI_FALSE; }
JNIFN(jintArray, nGetThumbSizeMDP)(JNIEnv* env, jclass, jstring path) { int v[4] = {1, 1, 1, 1}; return make_ints(env, v, 4); }
JNIFN(jintArray, nGetThumbSizePSD)(JNIEnv* env, jclass, jstring path) { int v[4] = {1, 1, 1, 1}; return make_ints(env, v, 4); }
JNIFN(void, nGetThumbMDP)(JNIEnv* env, jclass, jobject bmp) {}
JNIFN(void, nGetThumbPSD)(JNIEnv* env, jclass, jobject bmp) {}
