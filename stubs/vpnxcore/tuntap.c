/*
 * Stand-in for the native core libvpnxcore (the natives of com.elviro.vpn.common.TunTap).
 * Linux only: one TAP device over /dev/net/tun (IFF_TAP, no packet info), so readTun and
 * writeTun move whole Ethernet frames. The Java side always passes handle 0; the one open
 * device is kept here.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <net/if.h>
#include <linux/if_tun.h>

static int tap_fd = -1;
static char tap_name[IFNAMSIZ];
static jint log_level = 30000;

/* openTun: the zero-terminated name at the start of ipConfigurations asks for a device name
 * (empty: the kernel picks tapN); the name made is written back there. Returns 0 or -1. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_openTun(JNIEnv *env, jobject self,
		jbyteArray ipConfigurations, jint offset, jint length, jbyteArray gateWay, jint ifIndex) {
	struct ifreq ifr;
	jsize cap = (*env)->GetArrayLength(env, ipConfigurations);
	jbyte buf[IFNAMSIZ];
	int fd;
	memset(&ifr, 0, sizeof(ifr));
	memset(buf, 0, sizeof(buf));
	(*env)->GetByteArrayRegion(env, ipConfigurations, 0, cap < IFNAMSIZ - 1 ? cap : IFNAMSIZ - 1, buf);
	fd = open("/dev/net/tun", O_RDWR | O_NONBLOCK);
	if (fd < 0)
		return -1;
	ifr.ifr_flags = IFF_TAP | IFF_NO_PI;
	strncpy(ifr.ifr_name, (const char *) buf, IFNAMSIZ - 1);
	if (ioctl(fd, TUNSETIFF, &ifr) < 0) {
		close(fd);
		return -1;
	}
	if (tap_fd >= 0)
		close(tap_fd);
	tap_fd = fd;
	strncpy(tap_name, ifr.ifr_name, IFNAMSIZ - 1);
	memset(buf, 0, sizeof(buf));
	strncpy((char *) buf, tap_name, IFNAMSIZ - 1);
	(*env)->SetByteArrayRegion(env, ipConfigurations, 0, cap < IFNAMSIZ ? cap : IFNAMSIZ, buf);
	return 0;
}

JNIEXPORT void JNICALL Java_com_elviro_vpn_common_TunTap_closeTun(JNIEnv *env, jobject self, jint handle) {
	if (tap_fd >= 0)
		close(tap_fd);
	tap_fd = -1;
}

JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_setLogLevel(JNIEnv *env, jobject self, jint level) {
	log_level = level;
	return 0;
}

/* Copies the device's 6-byte MAC to macs[offset]; returns offset, or -1. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_getMacAddress(JNIEnv *env, jobject self,
		jbyteArray macs, jint offset) {
	struct ifreq ifr;
	int s, rc;
	if (tap_fd < 0 || offset < 0 || offset + 6 > (*env)->GetArrayLength(env, macs))
		return -1;
	if (ioctl(tap_fd, TUNGETIFF, &ifr) < 0)
		return -1;
	s = socket(AF_INET, SOCK_DGRAM, 0);
	if (s < 0)
		return -1;
	rc = ioctl(s, SIOCGIFHWADDR, &ifr);
	close(s);
	if (rc < 0)
		return -1;
	(*env)->SetByteArrayRegion(env, macs, offset, 6, (jbyte *) ifr.ifr_hwaddr.sa_data);
	return offset;
}

/* Writes one frame; returns the bytes written, or -1. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_writeTun(JNIEnv *env, jobject self, jint handle,
		jbyteArray data, jint offset, jint length) {
	jbyte frame[65536];
	ssize_t n;
	if (tap_fd < 0 || length < 0 || length > (jint) sizeof(frame))
		return -1;
	(*env)->GetByteArrayRegion(env, data, offset, length, frame);
	if ((*env)->ExceptionCheck(env))
		return -1;
	n = write(tap_fd, frame, length);
	return n < 0 ? -1 : (jint) n;
}

/* Reads one frame to data[pos]; waits at most 20 ms and returns 0 when none came, -1 on error. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_readTun(JNIEnv *env, jobject self, jint handle,
		jbyteArray data, jint pos, jint bufsize) {
	jbyte frame[65536];
	struct pollfd p;
	ssize_t n;
	int fd = tap_fd;
	if (fd < 0 || bufsize <= 0)
		return -1;
	p.fd = fd;
	p.events = POLLIN;
	if (poll(&p, 1, 20) <= 0)
		return 0;
	n = read(fd, frame, bufsize < (jint) sizeof(frame) ? bufsize : (jint) sizeof(frame));
	if (n < 0)
		return (errno == EAGAIN || errno == EINTR) ? 0 : -1;
	(*env)->SetByteArrayRegion(env, data, pos, (jsize) n, frame);
	return (*env)->ExceptionCheck(env) ? -1 : (jint) n;
}

/* Takes the block handed to the core and returns its length. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_sendCore(JNIEnv *env, jobject self,
		jbyteArray data, jint offset, jint length) {
	return length;
}
