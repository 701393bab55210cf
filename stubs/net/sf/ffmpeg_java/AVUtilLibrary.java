package net.sf.ffmpeg_java;

import org.bytedeco.ffmpeg.global.avutil;

import com.sun.jna.Pointer;

/*
 * Stand-in for AVUtilLibrary of the JNA ffmpeg binding net.sf.ffmpeg_java (libavutil of an old ffmpeg),
 * which no registry serves. Only the members org.velrador.vid calls; the work is handed on to
 * org.bytedeco:ffmpeg. Pointers cross between JNA and JavaCPP by their native address.
 */
public class AVUtilLibrary {

	public static final AVUtilLibrary INSTANCE = new AVUtilLibrary();

	public static class AVRational {
		public int num, den;

		AVRational(org.bytedeco.ffmpeg.avutil.AVRational r) {
			num = r.num();
			den = r.den();
		}
	}

	public void av_log_set_level(int level) {
		avutil.av_log_set_level(level);
	}

	public Pointer av_malloc(int size) {
		return jna(avutil.av_malloc(size));
	}

	public void av_free(Pointer ptr) {
		avutil.av_free(at(ptr));
	}

	/** JNA pointer to what p points at, null for NULL */
	static Pointer jna(org.bytedeco.javacpp.Pointer p) {
		return (p == null || p.address() == 0) ? null : new Pointer(p.address());
	}

	/** JavaCPP pointer to what p points at */
	static org.bytedeco.javacpp.Pointer at(Pointer p) {
		final long a = Pointer.nativeValue(p);
		return new org.bytedeco.javacpp.Pointer() {{ address = a; }};
	}

	/** the value of AVERROR(EAGAIN) on Linux */
	static final int EAGAIN = -11;
}
