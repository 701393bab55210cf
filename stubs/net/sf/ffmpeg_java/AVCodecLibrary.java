package net.sf.ffmpeg_java;

import static net.sf.ffmpeg_java.AVUtilLibrary.EAGAIN;
import static net.sf.ffmpeg_java.AVUtilLibrary.at;
import static net.sf.ffmpeg_java.AVUtilLibrary.jna;
import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/*
 * Stand-in for AVCodecLibrary of the JNA ffmpeg binding net.sf.ffmpeg_java (libavcodec of an old
 * ffmpeg), which no registry serves. Only the members org.velrador.vid calls, handed on to
 * org.bytedeco:ffmpeg's send/receive decoding. As with the old decoders, audio comes out as 16 bit
 * interleaved PCM (here at most two channels, at the rate the context gave when opened), pictures as
 * the decoder made them, for swscale to convert.
 */
public class AVCodecLibrary {

	public static final AVCodecLibrary INSTANCE = new AVCodecLibrary();

	public static final int PIX_FMT_BGRA = AV_PIX_FMT_BGRA;

	public static class AVCodec {
		final org.bytedeco.ffmpeg.avcodec.AVCodec c;

		AVCodec(org.bytedeco.ffmpeg.avcodec.AVCodec c) {
			this.c = c;
		}
	}

	public static class AVCodecContext {
		/** 0 video, 1 audio */
		public int codec_type;
		public int codec_id;
		public int width, height, pix_fmt;
		public int sample_rate, channels;

		final org.bytedeco.ffmpeg.avcodec.AVCodecContext c;

		// audio: decoded frame, converter to 16 bit
		org.bytedeco.ffmpeg.avutil.AVFrame decoded;
		SwrContext swr;

		public AVCodecContext(Pointer p) {
			c = new org.bytedeco.ffmpeg.avcodec.AVCodecContext(at(p));
			read();
		}

		void read() {
			codec_type = c.codec_type();
			codec_id = c.codec_id();
			width = c.width();
			height = c.height();
			pix_fmt = c.pix_fmt();
			sample_rate = c.sample_rate();
			channels = Math.min(c.ch_layout().nb_channels(), 2);
		}
	}

	public static class AVPicture {
		public Pointer[] data = new Pointer[4];
		public int[] linesize = new int[4];
	}

	public static class AVFrame extends AVPicture {
		final org.bytedeco.ffmpeg.avutil.AVFrame f = av_frame_alloc();
	}

	/** what is left of the old codec setup: loading the libraries */
	public void avcodec_init() {
		Loader.load(avutil.class);
	}

	/** registration is automatic since ffmpeg 4: what is left is loading the library */
	public void avcodec_register_all() {
		Loader.load(avcodec.class);
	}

	public AVCodec avcodec_find_decoder(int id) {
		org.bytedeco.ffmpeg.avcodec.AVCodec c = avcodec.avcodec_find_decoder(id);
		return (c == null || c.isNull()) ? null : new AVCodec(c);
	}

	public int avcodec_open(AVCodecContext avctx, AVCodec codec) {
		int ret = avcodec_open2(avctx.c, (codec == null) ? null : codec.c, (AVDictionary)null);
		avctx.read();
		if(ret >= 0 && avctx.codec_type == AVMEDIA_TYPE_AUDIO)
			avctx.decoded = av_frame_alloc();
		return ret;
	}

	public int avcodec_close(AVCodecContext avctx) {
		if(avctx.decoded != null)
			av_frame_free(avctx.decoded);
		if(avctx.swr != null)
			swr_free(avctx.swr);
		avctx.decoded = null;
		avctx.swr = null;
		return avcodec.avcodec_close(avctx.c);
	}

	/**
	 * Decodes buf to 16 bit PCM at samples; frame_size_ptr goes in as the room there in bytes and comes
	 * back as the bytes written. Samples beyond the room wait in the converter for the next call.
	 */
	public int avcodec_decode_audio2(AVCodecContext avctx, Pointer samples, IntByReference frame_size_ptr,
			Pointer buf, int buf_size) {
		int room = frame_size_ptr.getValue(), bytes = 0, ret;
		int frame = 2 * avctx.channels;
		do {
			ret = send(avctx, buf, buf_size);
			org.bytedeco.ffmpeg.avutil.AVFrame f = avctx.decoded;
			while(avcodec_receive_frame(avctx.c, f) == 0) {
				if(avctx.swr == null)
					avctx.swr = converter(avctx, f);
				int n = swr_convert(avctx.swr, new PointerPointer<>(1).put(0, at(samples.share(bytes))), (room - bytes) / frame,
						f.extended_data(), f.nb_samples());
				if(n > 0)
					bytes += n * frame;
			}
		} while(ret == EAGAIN);
		frame_size_ptr.setValue(bytes);
		return (ret < 0) ? ret : buf_size;
	}

	/** converts f's samples to what the context said when opened: 16 bit, its channels, its rate */
	static SwrContext converter(AVCodecContext avctx, org.bytedeco.ffmpeg.avutil.AVFrame f) {
		AVChannelLayout in = f.ch_layout(), out = new AVChannelLayout();
		if(in.order() == AV_CHANNEL_ORDER_UNSPEC) {
			in = new AVChannelLayout();
			av_channel_layout_default(in, f.ch_layout().nb_channels());
		}
		av_channel_layout_default(out, avctx.channels);
		SwrContext swr = swr_alloc();
		swr_alloc_set_opts2(swr, out, AV_SAMPLE_FMT_S16, avctx.sample_rate, in, f.format(), f.sample_rate(), 0, null);
		if(swr_init(swr) < 0)
			throw new RuntimeException("Cannot convert audio.");
		return swr;
	}

	public AVFrame avcodec_alloc_frame() {
		return new AVFrame();
	}

	public void avcodec_free_frame(AVFrame frame) {
		av_frame_free(frame.f);
	}

	/** decodes buf; got_picture_ptr tells whether picture holds a new picture */
	public int avcodec_decode_video(AVCodecContext avctx, AVFrame picture, IntByReference got_picture_ptr,
			Pointer buf, int buf_size) {
		int ret = send(avctx, buf, buf_size);
		boolean got = avcodec_receive_frame(avctx.c, picture.f) == 0;
		// the decoder held a picture back: with it taken, it has room for buf
		if(ret == EAGAIN)
			ret = send(avctx, buf, buf_size);
		for(int i=0; i<4; i++) {
			picture.data[i] = got ? jna(picture.f.data(i)) : null;
			picture.linesize[i] = got ? picture.f.linesize(i) : 0;
		}
		got_picture_ptr.setValue(got ? 1 : 0);
		avctx.read();
		return (ret < 0) ? ret : buf_size;
	}

	public int avpicture_get_size(int pix_fmt, int width, int height) {
		return av_image_get_buffer_size(pix_fmt, width, height, 1);
	}

	/** lays picture's planes over ptr */
	public int avpicture_fill(AVPicture picture, Pointer ptr, int pix_fmt, int width, int height) {
		PointerPointer<?> data = new PointerPointer<>(4);
		IntPointer linesize = new IntPointer(4);
		int ret = av_image_fill_arrays(data, linesize, new BytePointer(at(ptr)), pix_fmt, width, height, 1);
		for(int i=0; i<4; i++) {
			picture.data[i] = jna(data.get(i));
			picture.linesize[i] = linesize.get(i);
		}
		return ret;
	}

	/** hands buf on to the decoder as a packet of its own */
	static int send(AVCodecContext avctx, Pointer buf, int size) {
		org.bytedeco.ffmpeg.avcodec.AVPacket p = av_packet_alloc();
		p.data(new BytePointer(at(buf))).size(size);
		int ret = avcodec_send_packet(avctx.c, p);
		av_packet_free(p);
		return ret;
	}
}
