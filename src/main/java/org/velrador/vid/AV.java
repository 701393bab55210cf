/*
 * Shared JNA bindings to the ffmpeg util, format, codec and scaling libraries, set up once in the
 * static block before first use. The other classes here lock on these instances around ffmpeg
 * calls.
 */
package org.velrador.vid;

import net.sf.ffmpeg_java.AVCodecLibrary;
import net.sf.ffmpeg_java.AVFormatLibrary;
import net.sf.ffmpeg_java.AVUtilLibrary;
import net.sf.ffmpeg_java.SWScaleLibrary;

import org.velrador.vis.Prefs;

public class AV {
	static final AVUtilLibrary UTIL = AVUtilLibrary.INSTANCE;
	static final AVFormatLibrary FORMAT = AVFormatLibrary.INSTANCE;
	static final AVCodecLibrary CODEC = AVCodecLibrary.INSTANCE;
	static final SWScaleLibrary SWSCALE;
	
	static {
		// Lowers ffmpeg's log level to 0 unless the verbose preference is on.
		if(!Prefs.current.verbose)
			UTIL.av_log_set_level(0);
		
		// Codecs must be initialised and registered before any decoder can be found or opened.
		CODEC.avcodec_init();
		CODEC.avcodec_register_all();
		
		FORMAT.av_register_all();
		
		SWSCALE = SWScaleLibrary.INSTANCE;
	}
	
}
