package net.sf.ffmpeg_java;

import static net.sf.ffmpeg_java.AVUtilLibrary.at;
import static net.sf.ffmpeg_java.AVUtilLibrary.jna;
import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;

import java.lang.ref.Cleaner;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/*
 * Stand-in for AVFormatLibrary of the JNA ffmpeg binding net.sf.ffmpeg_java (libavformat of an old
 * ffmpeg), which no registry serves. Only the members org.velrador.vid calls, handed on to
 * org.bytedeco:ffmpeg. Streams no longer carry a codec context: one is made from each stream's
 * parameters when the stream is first looked at and freed with the file.
 */
public class AVFormatLibrary {

	public static final AVFormatLibrary INSTANCE = new AVFormatLibrary();

	static final Cleaner CLEANER = Cleaner.create();

	/** codec context address per stream address */
	static final Map<Long, Long> codecs = new HashMap<Long, Long>();

	public static class AVFormatContext {
		public int nb_streams;

		final org.bytedeco.ffmpeg.avformat.AVFormatContext c;

		public AVFormatContext(Pointer p) {
			c = new org.bytedeco.ffmpeg.avformat.AVFormatContext(at(p));
			nb_streams = c.nb_streams();
		}

		public Pointer[] getStreams() {
			Pointer[] s = new Pointer[c.nb_streams()];
			for(int i=0; i<s.length; i++)
				s[i] = jna(c.streams(i));
			return s;
		}
	}

	public static class AVStream {
		/** the stream's AVCodecContext */
		public Pointer codec;
		public AVUtilLibrary.AVRational time_base;

		public AVStream(Pointer p) {
			org.bytedeco.ffmpeg.avformat.AVStream s = new org.bytedeco.ffmpeg.avformat.AVStream(at(p));
			time_base = new AVUtilLibrary.AVRational(s.time_base());
			synchronized(codecs) {
				Long ctx = codecs.get(s.address());
				if(ctx == null) {
					org.bytedeco.ffmpeg.avcodec.AVCodecContext c = avcodec_alloc_context3(null);
					avcodec_parameters_to_context(c, s.codecpar());
					c.pkt_timebase(s.time_base());
					codecs.put(s.address(), ctx = c.address());
				}
				codec = new Pointer(ctx);
			}
		}
	}

	public static class AVPacket {
		public long pts, dts;
		public Pointer data;
		public int size, stream_index;
		/** frees the packet's data */
		public Destruct destruct = new Destruct() {
			public void callback(AVPacket packet) {
				av_packet_unref(packet.p);
				packet.read();
			}
		};

		public interface Destruct {
			void callback(AVPacket packet);
		}

		final org.bytedeco.ffmpeg.avcodec.AVPacket p = av_packet_alloc();

		public AVPacket() {
			final org.bytedeco.ffmpeg.avcodec.AVPacket native_ = p;
			CLEANER.register(this, () -> av_packet_free(native_));
			read();
		}

		void read() {
			pts = p.pts();
			dts = p.dts();
			data = jna(p.data());
			size = p.size();
			stream_index = p.stream_index();
		}
	}

	/** registration is automatic since ffmpeg 4: what is left is loading the library */
	public void av_register_all() {
		Loader.load(avformat.class);
	}

	/** fmt, buf_size and ap are not handed on: callers pass null, 0, null */
	public int av_open_input_file(PointerByReference ic_ptr, String filename, Pointer fmt, int buf_size, Pointer ap) {
		org.bytedeco.ffmpeg.avformat.AVFormatContext c = new org.bytedeco.ffmpeg.avformat.AVFormatContext(null);
		int ret = avformat_open_input(c, filename, null, (AVDictionary)null);
		ic_ptr.setValue(ret == 0 ? jna(c) : null);
		return ret;
	}

	public int av_find_stream_info(AVFormatContext ic) {
		int ret = avformat_find_stream_info(ic.c, (PointerPointer<?>)null);
		ic.nb_streams = ic.c.nb_streams();
		return ret;
	}

	public void dump_format(AVFormatContext ic, int index, String url, int is_output) {
		av_dump_format(ic.c, index, url, is_output);
	}

	public int av_read_frame(AVFormatContext s, AVPacket pkt) {
		// the packet's previous data was either handed on (queued packets are not read into again) or is dropped
		av_packet_unref(pkt.p);
		int ret = avformat.av_read_frame(s.c, pkt.p);
		pkt.read();
		return ret;
	}

	/** makes the packet hold its own data */
	public int av_dup_packet(AVPacket pkt) {
		int ret = av_packet_make_refcounted(pkt.p);
		pkt.read();
		return ret;
	}

	/** closes the file and frees its streams' codec contexts */
	public void av_close_input_file(AVFormatContext s) {
		synchronized(codecs) {
			for(int i=0; i<s.c.nb_streams(); i++) {
				Long ctx = codecs.remove(s.c.streams(i).address());
				if(ctx != null)
					avcodec_free_context(new org.bytedeco.ffmpeg.avcodec.AVCodecContext(at(new Pointer(ctx))));
			}
		}
		avformat_close_input(s.c);
	}
}
