/* Stand-in for libK2Pagent, the native push/pull stream agent behind K2Pagent. It reaches no
   server: it keeps the agent's settings and counters and posts its reports once a second. */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_dravilix_net_K2Pagent_##name

typedef struct {
	JavaVM *vm;
	jobject ref, cls;
	jmethodID speed, info;
	char *url;
	int push, timeout, len, stop;
	double start;
	pthread_t thread;
	pthread_mutex_t mu;
	pthread_cond_t cv;
} Agent;

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static Agent *agent(JNIEnv *env, jobject o)
{
	return (Agent *)(intptr_t)(*env)->GetLongField(env, o, field(env, o, "mInstance", "J"));
}

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

static void info(JNIEnv *env, Agent *a, const char *s)
{
	(*env)->CallStaticVoidMethod(env, a->cls, a->info, a->ref, (*env)->NewStringUTF(env, s));
}

static void *run(void *p)
{
	Agent *a = p;
	JNIEnv *env;
	struct timespec t;
	(*a->vm)->AttachCurrentThread(a->vm, (void **)&env, NULL);
	clock_gettime(CLOCK_REALTIME, &t);
	pthread_mutex_lock(&a->mu);
	for (int n = 1; ; n++) {
		t.tv_sec++;
		while (!a->stop && pthread_cond_timedwait(&a->cv, &a->mu, &t) != ETIMEDOUT);
		if (a->stop) break;
		(*env)->CallStaticVoidMethod(env, a->cls, a->speed, a->ref, n == 1 && a->push ? (double)a->len : 0.0, 0.0);
		if (n >= a->timeout) {
			info(env, a, "timeout");
			break;
		}
	}
	pthread_mutex_unlock(&a->mu);
	(*a->vm)->DetachCurrentThread(a->vm);
	return NULL;
}

FN(jint, CreateObj)(JNIEnv *env, jobject o, jobject ref, jint userMode, jint netMode, jstring url, jint timeout, jbyteArray packet, jint encrypt)
{
	if ((userMode | netMode) & ~1 || !url || !(*env)->GetStringUTFLength(env, url)) return -1;
	Agent *a = calloc(1, sizeof *a);
	const char *u = (*env)->GetStringUTFChars(env, url, 0);
	a->url = strdup(u);
	(*env)->ReleaseStringUTFChars(env, url, u);
	(*env)->GetJavaVM(env, &a->vm);
	a->ref = (*env)->NewGlobalRef(env, ref);
	a->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, o));
	a->speed = (*env)->GetStaticMethodID(env, a->cls, "onPostSpeed", "(Ljava/lang/Object;DD)V");
	a->info = (*env)->GetStaticMethodID(env, a->cls, "onPostInfo", "(Ljava/lang/Object;Ljava/lang/String;)V");
	a->push = userMode == 0;
	a->timeout = timeout;
	a->len = packet ? (*env)->GetArrayLength(env, packet) : 0;
	a->start = now();
	pthread_mutex_init(&a->mu, NULL);
	pthread_cond_init(&a->cv, NULL);
	(*env)->SetLongField(env, o, field(env, o, "mInstance", "J"), (jlong)(intptr_t)a);
	char s[strlen(a->url) + 12];
	sprintf(s, "connecting %s", a->url);
	info(env, a, s);
	pthread_create(&a->thread, NULL, run, a);
	return 0;
}

FN(void, DestroyObj)(JNIEnv *env, jobject o)
{
	Agent *a = agent(env, o);
	if (!a) return;
	pthread_mutex_lock(&a->mu);
	a->stop = 1;
	pthread_cond_signal(&a->cv);
	pthread_mutex_unlock(&a->mu);
	pthread_join(a->thread, NULL);
	(*env)->DeleteGlobalRef(env, a->ref);
	(*env)->DeleteGlobalRef(env, a->cls);
	free(a->url);
	free(a);
	(*env)->SetLongField(env, o, field(env, o, "mInstance", "J"), 0);
}

FN(jstring, GetUrl)(JNIEnv *env, jobject o)
{
	Agent *a = agent(env, o);
	return a ? (*env)->NewStringUTF(env, a->url) : NULL;
}

FN(jstring, version)(JNIEnv *env, jobject o)
{
	return (*env)->NewStringUTF(env, "K2Pagent stand-in 1.0");
}

FN(void, GetRunInfo)(JNIEnv *env, jobject o)
{
	Agent *a = agent(env, o);
	if (!a) return;
	double up = now() - a->start, left = a->timeout - up;
	(*env)->SetFloatField(env, o, field(env, o, "sndRtoDuration", "F"), up);
	(*env)->SetFloatField(env, o, field(env, o, "sndRto", "F"), left > 0 ? left : 0);
	(*env)->SetIntField(env, o, field(env, o, "sndWnd", "I"), a->push ? a->len : 0);
	(*env)->SetIntField(env, o, field(env, o, "rcvWnd", "I"), 0);
}
