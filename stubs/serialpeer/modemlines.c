/*
 * Stand-in for the handshake lines of a serial machine: VisMelfa's Machine waits for CTS and DSR,
 * which the robot's drive raises when ready, but a socat pty has no modem lines (TIOCMGET fails
 * with ENOTTY, so both read as down and the Machine waits for ever). Preloaded into the java
 * process, this answers TIOCMGET on such a port as if CTS, DSR and CD were up.
 *
 *   gcc -shared -fPIC -o target/modemlines.so stubs/serialpeer/modemlines.c -ldl
 *   LD_PRELOAD=$PWD/target/modemlines.so java ...
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real)(int, unsigned long, ...);
	va_list ap;
	void *arg;
	int r;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);
	if (!real)
		real = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	r = real(fd, request, arg);
	if (r == -1 && errno == ENOTTY && request == TIOCMGET) {
		*(int *) arg = TIOCM_CTS | TIOCM_DSR | TIOCM_CAR;
		return 0;
	}
	return r;
}
