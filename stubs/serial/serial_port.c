/*
 * Stand-in of the native serial-port library of the indoor-positioning library (the JNI side of
 * org.cyvadex.ios.nav.util.SerialNativeAccess, a device driver). The library's name is a hidden (empty) string,
 * so the JVM loads it as "lib.so". A port is a device file: a tty (its line is set up with termios), a pipe or a
 * file of recorded output. open gives 1 when the port opens, read gives one line without its line end (null at
 * the end of the input), write gives the bytes written, close gives 1.
 */
#include <jni.h>
#include <fcntl.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define PORTS 16

static struct {
	char name[256];
	int fd;
	int used;
} ports[PORTS];

static int find(JNIEnv *env, jstring port) {
	const char *name = (*env)->GetStringUTFChars(env, port, 0);
	int found = -1;
	for (int i = 0; i < PORTS && found < 0; i++) {
		if (ports[i].used && strcmp(ports[i].name, name) == 0) {
			found = i;
		}
	}
	(*env)->ReleaseStringUTFChars(env, port, name);
	return found;
}

static speed_t speed(int baud) {
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	default: return B9600;
	}
}

JNIEXPORT jint JNICALL Java_org_cyvadex_ios_nav_util_serial_SerialNativeAccess_openSerialPort(JNIEnv *env, jclass cls,
		jstring port, jint baud, jint dataBits, jint stopBits, jint parity) {
	int slot = find(env, port);
	for (int i = 0; i < PORTS && slot < 0; i++) {
		if (!ports[i].used) {
			slot = i;
		}
	}
	if (slot < 0 || ports[slot].used) {
		return -2;
	}
	const char *name = (*env)->GetStringUTFChars(env, port, 0);
	int fd = open(name, O_RDWR | O_NOCTTY);
	if (fd < 0) {
		fd = open(name, O_RDONLY | O_NOCTTY);
	}
	if (fd >= 0 && isatty(fd)) {
		struct termios tty;
		if (tcgetattr(fd, &tty) == 0) {
			cfmakeraw(&tty);
			cfsetispeed(&tty, speed(baud));
			cfsetospeed(&tty, speed(baud));
			tty.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD);
			tty.c_cflag |= (dataBits == 7 ? CS7 : CS8) | (stopBits == 2 ? CSTOPB : 0) | CLOCAL | CREAD;
			tty.c_cflag |= parity == 1 ? (PARENB | PARODD) : parity == 2 ? PARENB : 0;
			tcsetattr(fd, TCSANOW, &tty);
		}
	}
	if (fd >= 0) {
		strncpy(ports[slot].name, name, sizeof ports[slot].name - 1);
		ports[slot].fd = fd;
		ports[slot].used = 1;
	}
	(*env)->ReleaseStringUTFChars(env, port, name);
	return fd >= 0 ? 1 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_org_cyvadex_ios_nav_util_serial_SerialNativeAccess_readSerialPort(JNIEnv *env,
		jclass cls, jstring port) {
	int slot = find(env, port);
	if (slot < 0) {
		return NULL;
	}
	char line[1024];
	int length = 0;
	char c;
	ssize_t n;
	while ((n = read(ports[slot].fd, &c, 1)) == 1 && c != '\n') {
		if (c != '\r' && length < (int) sizeof line) {
			line[length++] = c;
		}
	}
	if (n != 1 && length == 0) {
		return NULL;
	}
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) line);
	return bytes;
}

JNIEXPORT jint JNICALL Java_org_cyvadex_ios_nav_util_serial_SerialNativeAccess_writeSerialPort(JNIEnv *env,
		jclass cls, jstring port, jbyteArray data) {
	int slot = find(env, port);
	if (slot < 0) {
		return -1;
	}
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, 0);
	ssize_t written = write(ports[slot].fd, bytes, length);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return (jint) written;
}

JNIEXPORT jint JNICALL Java_org_cyvadex_ios_nav_util_serial_SerialNativeAccess_closeSerialPort(JNIEnv *env,
		jclass cls, jstring port) {
	int slot = find(env, port);
	if (slot < 0) {
		return -1;
	}
	ports[slot].used = 0;
	return close(ports[slot].fd) == 0 ? 1 : -1;
}
