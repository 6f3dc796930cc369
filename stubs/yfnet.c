/* Stand-in for libyfnet, the native P2P live-stream engine behind Yfnet. It reaches no peers and
   relays no data: it keeps one open channel and posts Yfnet's events on the caller's thread. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <arpa/inet.h>
#include <unistd.h>

#define FN(name) JNIEXPORT jint JNICALL Java_com_dravilix_net_Yfnet_##name

static int sock = -1, port, paused, rough;
static jobject cb;
static jmethodID mid;
static jlong last;
static char hash[41], src[4096];

static void post(JNIEnv *env, int id, int arg, const char *info)
{
	(*env)->CallVoidMethod(env, cb, mid, id, arg, (*env)->NewStringUTF(env, info));
}

static int mkdirs(JNIEnv *env, jstring dir)
{
	const char *s = (*env)->GetStringUTFChars(env, dir, 0);
	char p[4096];
	struct stat st;
	snprintf(p, sizeof p, "%s/", s);
	(*env)->ReleaseStringUTFChars(env, dir, s);
	for (char *c = p + 1; *c; c++)
		if (*c == '/') { *c = 0; mkdir(p, 0755); *c = '/'; }
	return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

static int check(JNIEnv *env, jstring h)
{
	if (!cb) return -14;
	const char *s = (*env)->GetStringUTFChars(env, h, 0);
	int r = *hash && !strcmp(s, hash) ? 0 : -1;
	(*env)->ReleaseStringUTFChars(env, h, s);
	return r;
}

FN(Clear)(JNIEnv *env, jobject o)
{
	if (sock >= 0) close(sock);
	if (cb) (*env)->DeleteGlobalRef(env, cb);
	sock = -1;
	cb = NULL;
	*hash = 0;
	return 0;
}

FN(Init)(JNIEnv *env, jobject o, jstring config, jstring cache, jobject obj, jstring method)
{
	struct sockaddr_in a = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
	socklen_t n = sizeof a;
	const char *m;
	Java_com_dravilix_net_Yfnet_Clear(env, o);
	if (!mkdirs(env, config) || !mkdirs(env, cache)) return -1;
	sock = socket(AF_INET, SOCK_STREAM, 0);
	if (sock < 0 || bind(sock, (struct sockaddr *)&a, n) || listen(sock, 8) || getsockname(sock, (struct sockaddr *)&a, &n))
		return -1;
	port = ntohs(a.sin_port);
	m = (*env)->GetStringUTFChars(env, method, 0);
	mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), m, "(IILjava/lang/String;)V");
	(*env)->ReleaseStringUTFChars(env, method, m);
	cb = (*env)->NewGlobalRef(env, obj);
	post(env, 4, port, "");
	return 0;
}

FN(CreateChannel)(JNIEnv *env, jobject o, jstring url, jbyteArray out)
{
	unsigned long long h = 14695981039346656037ULL;
	char p2p[128];
	if (!cb) return -14;
	if (!(*env)->GetStringUTFLength(env, url)) return -1;
	const char *u = (*env)->GetStringUTFChars(env, url, 0);
	snprintf(src, sizeof src, "%s", u);
	(*env)->ReleaseStringUTFChars(env, url, u);
	for (int i = 0; i < 5; i++) {
		for (const char *c = src; *c; c++) h = (h ^ (unsigned char)*c) * 1099511628211ULL;
		sprintf(hash + 8 * i, "%08x", (unsigned)(h >> 32));
	}
	(*env)->SetByteArrayRegion(env, out, 0, 41, (const jbyte *)hash);
	paused = rough = last = 0;
	snprintf(p2p, sizeof p2p, "http://127.0.0.1:%d/yflive/%s", port, hash);
	post(env, 1003, 0, p2p);
	return 0;
}

FN(CloseChannel)(JNIEnv *env, jobject o, jstring h)
{
	int r = check(env, h);
	if (!r) *hash = 0;
	return r;
}

FN(RunChannel)(JNIEnv *env, jobject o, jstring h)
{
	int r = check(env, h);
	if (!r) paused = 0;
	if (r == -1) post(env, 1001, 0, "");
	return r;
}

FN(PauseChannel)(JNIEnv *env, jobject o, jstring h)
{
	int r = check(env, h);
	if (!r) paused = 1;
	return r;
}

FN(SetPlayingTimepoint)(JNIEnv *env, jobject o, jstring h, jlong t)
{
	char s[24];
	int r = check(env, h);
	if (r || paused) return r;
	if (t < last) post(env, 1000, 0, hash);
	last = t;
	sprintf(s, "%lld", (long long)t);
	post(env, 1002, 0, s);
	return 0;
}

FN(SetPlaySuccess)(JNIEnv *env, jobject o, jstring h)
{
	int r = check(env, h);
	if (!r) rough = 0;
	return r;
}

FN(SetPlayNotSmooth)(JNIEnv *env, jobject o, jstring h)
{
	int r = check(env, h);
	if (!r && ++rough == 2) {
		rough = 0;
		post(env, 1003, 0, src);
	}
	return r;
}
