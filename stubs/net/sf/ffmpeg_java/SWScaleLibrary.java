package net.sf.ffmpeg_java;

import static net.sf.ffmpeg_java.AVUtilLibrary.at;
import static net.sf.ffmpeg_java.AVUtilLibrary.jna;

import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import com.sun.jna.Pointer;

/*
 * Stand-in for SWScaleLibrary of the JNA ffmpeg binding net.sf.ffmpeg_java (libswscale of an old
 * ffmpeg), which no registry serves. Only the members org.velrador.vid calls, handed on to
 * org.bytedeco:ffmpeg's swscale.
 */
public class SWScaleLibrary {

	public static final SWScaleLibrary INSTANCE = new SWScaleLibrary();

	public static final int SWS_BILINEAR = swscale.SWS_BILINEAR;

	/** context (reused when it fits, else freed) converting srcW x srcH srcFormat pictures to dstW x dstH dstFormat */
	public Pointer sws_getCachedContext(Pointer context, int srcW, int srcH, int srcFormat,
			int dstW, int dstH, int dstFormat, int flags) {
		SwsContext c = (context == null) ? null : new SwsContext(at(context));
		return jna(swscale.sws_getCachedContext(c, srcW, srcH, srcFormat, dstW, dstH, dstFormat, flags,
				null, null, (double[])null));
	}

	public int sws_scale(Pointer context, Pointer[] srcSlice, int[] srcStride, int srcSliceY, int srcSliceH,
			Pointer[] dst, int[] dstStride) {
		return swscale.sws_scale(new SwsContext(at(context)), planes(srcSlice), new IntPointer(srcStride),
				srcSliceY, srcSliceH, planes(dst), new IntPointer(dstStride));
	}

	public void sws_freeContext(Pointer context) {
		if(context != null)
			swscale.sws_freeContext(new SwsContext(at(context)));
	}

	static PointerPointer<?> planes(Pointer[] p) {
		PointerPointer<?> pp = new PointerPointer<>(p.length);
		for(int i=0; i<p.length; i++)
			pp.put(i, at(p[i]));
		return pp;
	}
}
