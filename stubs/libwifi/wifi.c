/*
 * Stand-in for the vendor's native streaming library "wifi" of the OV780 WiFi camera, which can't be had.
 * Only the functions that OV780wifi calls, per view index 0 to 4. It talks to the camera stand-in
 * (stubs/camera/Camera.java) over TCP port 3000.
 *
 * Wire format, both ways: 1 byte type, 4 bytes big-endian payload length, the payload.
 *   to the camera:   'S' width(4 BE) height(4 BE)  - send frames of this size
 *                    'C' bytes                     - a command for the camera
 *   from the camera: 'F' width(4 BE) height(4 BE) RGB565 little-endian pixels
 *                    'A' rate(4 BE) channels(4 BE) 16-bit little-endian PCM
 *                    'K' bytes                     - the acknowledgement of a command
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define VIEWS 5
#define PORT 3000

struct view {
	int width, height;      /* the size asked for */
	int lastw, lasth;       /* the size last handed to setVoutSize */
	int fd;
	int running;
	volatile int lost;
	int audio;              /* initAout called */
	int frames;             /* frames received */
	FILE *rec;
	pthread_t thread;
	pthread_mutex_t lock;   /* guards rec */
	jobject activity;
};

static JavaVM *vm;
static struct view views[VIEWS];

jint JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	for (int i = 0; i < VIEWS; i++) {
		pthread_mutex_init(&views[i].lock, NULL);
		views[i].fd = -1;
	}
	return JNI_VERSION_1_6;
}

static struct view *view_of(int idx)
{
	return (idx >= 0 && idx < VIEWS) ? &views[idx] : NULL;
}

static void put32(unsigned char *p, unsigned int v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static unsigned int get32(const unsigned char *p)
{
	return (unsigned int) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static int send_msg(int fd, char type, const void *data, unsigned int len)
{
	unsigned char head[5];
	head[0] = type;
	put32(head + 1, len);
	if (send(fd, head, 5, MSG_NOSIGNAL) != 5)
		return -1;
	return len == 0 || send(fd, data, len, MSG_NOSIGNAL) == (ssize_t) len ? 0 : -1;
}

static void send_size(struct view *v)
{
	unsigned char size[8];
	put32(size, v->width);
	put32(size + 4, v->height);
	send_msg(v->fd, 'S', size, 8);
}

static int read_all(int fd, unsigned char *buf, unsigned int len)
{
	while (len > 0) {
		ssize_t n = recv(fd, buf, len, 0);
		if (n <= 0)
			return -1;
		buf += n;
		len -= n;
	}
	return 0;
}

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, obj, m, args);
	va_end(args);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
	return a;
}

static void *receive(void *arg)
{
	struct view *v = arg;
	int idx = v - views;
	JNIEnv *env;
	unsigned char head[5];
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	while (v->running) {
		if (read_all(v->fd, head, 5) < 0)
			break;
		unsigned int len = get32(head + 1);
		unsigned char *data = malloc(len ? len : 1);
		if (data == NULL || read_all(v->fd, data, len) < 0) {
			free(data);
			break;
		}
		if (head[0] == 'F' && len >= 8) {
			int w = get32(data), h = get32(data + 4);
			pthread_mutex_lock(&v->lock);
			if (v->rec != NULL)
				fwrite(data + 8, 1, len - 8, v->rec);
			pthread_mutex_unlock(&v->lock);
			if (w != v->lastw || h != v->lasth) {
				v->lastw = w;
				v->lasth = h;
				call(env, v->activity, "setVoutSize", "(III)V", w, h, idx);
			}
			if (v->frames++ % 25 == 0) {
				fprintf(stderr, "libwifi: view %d: frame %d, %dx%d\n", idx, v->frames, w, h);
				fflush(stderr);
			}
			jbyteArray frame = bytes(env, data + 8, len - 8);
			call(env, v->activity, "GL10displayCallback", "([BI)V", frame, idx);
			(*env)->DeleteLocalRef(env, frame);
		} else if (head[0] == 'A' && len >= 8) {
			int channels = get32(data + 4);
			int samples = (len - 8) / (2 * channels);
			if (!v->audio) {
				v->audio = 1;
				call(env, v->activity, "initAout", "(IIII)V", (int) get32(data), channels, samples, idx);
			}
			jbyteArray pcm = bytes(env, data + 8, len - 8);
			call(env, v->activity, "playAudio", "([BIII)V", pcm, len - 8, samples, idx);
			(*env)->DeleteLocalRef(env, pcm);
		} else if (head[0] == 'K') {
			jbyteArray ack = bytes(env, data, len);
			call(env, v->activity, "usr_ack_handler_cb", "([BI)V", ack, len);
			(*env)->DeleteLocalRef(env, ack);
		}
		free(data);
	}
	v->lost = 1;
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void close_rec(struct view *v)
{
	pthread_mutex_lock(&v->lock);
	if (v->rec != NULL) {
		fclose(v->rec);
		v->rec = NULL;
	}
	pthread_mutex_unlock(&v->lock);
}

/* stops the thread, closes the connection and any recording; closeAout when sound was opened */
static void stop(JNIEnv *env, jobject thiz, struct view *v)
{
	if (v->fd >= 0) {
		shutdown(v->fd, SHUT_RDWR);
		if (v->running) {
			v->running = 0;
			pthread_join(v->thread, NULL);
		}
		close(v->fd);
		v->fd = -1;
	}
	close_rec(v);
	if (v->audio) {
		v->audio = 0;
		call(env, thiz, "closeAout", "(I)V", (int) (v - views));
	}
	if (v->activity != NULL) {
		(*env)->DeleteGlobalRef(env, v->activity);
		v->activity = NULL;
	}
}

JNIEXPORT void JNICALL Java_meltenor_cam_wifiavin_OV780wifi_nativeInit3(JNIEnv *env, jobject thiz, jint idx)
{
	struct view *v = view_of(idx);
	if (v == NULL)
		return;
	stop(env, thiz, v);
	v->width = v->height = v->lastw = v->lasth = v->frames = 0;
	v->lost = 0;
}

JNIEXPORT void JNICALL Java_meltenor_cam_wifiavin_OV780wifi_nativeSetRes2(JNIEnv *env, jobject thiz, jint w, jint h, jint idx)
{
	struct view *v = view_of(idx);
	if (v == NULL)
		return;
	v->width = w;
	v->height = h;
	if (v->fd >= 0)
		send_size(v);
	v->lastw = w;
	v->lasth = h;
	call(env, thiz, "setVoutSize", "(III)V", w, h, idx);
}

JNIEXPORT void JNICALL Java_meltenor_cam_wifiavin_OV780wifi_nativeStart3(JNIEnv *env, jobject thiz, jstring ip, jint idx)
{
	struct view *v = view_of(idx);
	if (v == NULL)
		return;
	stop(env, thiz, v);
	v->lost = 1;
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(PORT);
	const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
	int ok = inet_pton(AF_INET, s, &addr.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, ip, s);
	v->fd = socket(AF_INET, SOCK_STREAM, 0);
	if (!ok || v->fd < 0 || connect(v->fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
		perror("libwifi: connect");
		if (v->fd >= 0)
			close(v->fd);
		v->fd = -1;
		return;
	}
	send_size(v);
	v->activity = (*env)->NewGlobalRef(env, thiz);
	v->lost = 0;
	v->running = 1;
	pthread_create(&v->thread, NULL, receive, v);
}

JNIEXPORT void JNICALL Java_meltenor_cam_wifiavin_OV780wifi_nativeUDC2(JNIEnv *env, jobject thiz, jbyteArray data, jint length, jint idx)
{
	struct view *v = view_of(idx);
	if (v == NULL || v->fd < 0)
		return;
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	send_msg(v->fd, 'C', b, length);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_meltenor_cam_wifiavin_OV780wifi_localsavestart2(JNIEnv *env, jobject thiz, jstring path, jint idx)
{
	struct view *v = view_of(idx);
	if (v == NULL)
		return;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&v->lock);
	if (v->rec != NULL)
		fclose(v->rec);
	v->rec = fopen(p, "wb");
	if (v->rec == NULL)
		perror(p);
	pthread_mutex_unlock(&v->lock);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_meltenor_cam_wifiavin_OV780wifi_localsavestop2(JNIEnv *env, jobject thiz, jint idx)
{
	struct view *v = view_of(idx);
	if (v == NULL)
		return;
	close_rec(v);
}

JNIEXPORT jint JNICALL Java_meltenor_cam_wifiavin_OV780wifi_nativelinklost2(JNIEnv *env, jobject thiz, jint idx)
{
	struct view *v = view_of(idx);
	return v != NULL && v->lost ? 1 : 0;
}

JNIEXPORT void JNICALL Java_meltenor_cam_wifiavin_OV780wifi_nativeExit2(JNIEnv *env, jobject thiz, jint idx)
{
	struct view *v = view_of(idx);
	if (v != NULL)
		stop(env, thiz, v);
}
