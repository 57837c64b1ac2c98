/*
 * Writes an animated GIF89a to a caller's stream, one frame at a time. start takes the stream;
 * setDelay, setRepeat and setQuality set values used as frames are written. addFrame builds each
 * frame in memory and copies it out, and finish writes the trailer and closes the stream. The
 * first frame fixes the canvas size and writes the header and the optional loop extension, so
 * setRepeat must come before it. Each frame gets its own colour table, which holds the exact
 * colours when there are at most 256 and a median-cut palette otherwise; pixels are then mapped to
 * the nearest entry and LZW-compressed.
 */
package com.sohu.t.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * GIF89a编码器: start, 设置参数, addFrame逐帧添加, finish结束
 */
public class AnimatedGifEncoder {
	/** LZW最大码长 */
	private static final int MAX_BITS = 12;
	/** LZW码表大小 */
	private static final int MAX_CODES = 1 << MAX_BITS;

	private OutputStream out = null;
	private boolean started = false;
	/** 第一帧写入时写文件头 */
	private boolean firstFrame = true;
	/** 画布宽高, 取第一帧的大小 */
	private int width;
	private int height;
	/** 帧间隔, 单位1/100秒 */
	private int delay = 0;
	/** 循环次数, -1不写循环扩展, 0永远循环 */
	private int repeat = -1;
	/** 量化时的采样间隔, 越小越好 */
	private int sample = 10;

	/**
	 * 开始写GIF到输出流, 输出流由finish关闭
	 */
	public boolean start(OutputStream os) {
		// A null stream leaves the encoder unstarted, so later addFrame calls return false.
		if (os == null) {
			return false;
		}
		out = os;
		// Resetting firstFrame makes the next addFrame write a fresh header, so one encoder can
		// write several files in turn.
		firstFrame = true;
		started = true;
		return true;
	}

	/**
	 * 每帧的显示时间, 毫秒
	 */
	public void setDelay(int ms) {
		// GIF stores delays in hundredths of a second: 125 ms becomes 12.5 and rounds to 13.
		delay = Math.round(ms / 10.0f);
	}

	/**
	 * 播放次数, 0为永远循环, 须在第一帧前设置
	 */
	public void setRepeat(int iter) {
		// Negative values are ignored, so once a count is set the loop extension cannot be turned
		// off again.
		if (iter >= 0) {
			repeat = iter;
		}
	}

	/**
	 * 颜色超过256种时的量化质量, 1最好, 值越大越快
	 */
	public void setQuality(int quality) {
		sample = quality < 1 ? 1 : quality;
	}

	/**
	 * 添加一帧
	 */
	public boolean addFrame(Bitmap im) {
		if (!started || im == null) {
			return false;
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (firstFrame) {
				width = im.getWidth();
				height = im.getHeight();
				buf.write("GIF89a".getBytes("US-ASCII"));
				writeShort(buf, width);
				writeShort(buf, height);
				// 无全局颜色表, 每帧用自己的局部颜色表
				buf.write(0);
				buf.write(0);
				buf.write(0);
				// The loop count goes in a 3-byte sub-block with id 1, little-endian, followed by
				// a terminator.
				if (repeat >= 0) {
					buf.write(0x21);
					buf.write(0xff);
					buf.write(11);
					buf.write("NETSCAPE2.0".getBytes("US-ASCII"));
					buf.write(3);
					buf.write(1);
					writeShort(buf, repeat);
					buf.write(0);
				}
				firstFrame = false;
			}
			// Frames larger than the first are cropped from the top-left to the canvas; smaller
			// ones are written at their own size at the origin.
			int w = Math.min(width, im.getWidth());
			int h = Math.min(height, im.getHeight());
			int[] pixels = new int[w * h];
			im.getPixels(pixels, 0, w, 0, 0, w, h);
			int[] palette = buildPalette(pixels);
			byte[] indexed = mapPixels(pixels, palette);
			// bits is the smallest exponent whose power of two covers the palette, at least 1: 5
			// colours give 3 bits and 8 slots, and 256 colours give 8.
			int bits = 1;
			while ((1 << bits) < palette.length) {
				bits++;
			}

			// 图形控制扩展: 不指定处置方式, 无透明色
			buf.write(0x21);
			buf.write(0xf9);
			buf.write(4);
			buf.write(0);
			writeShort(buf, delay);
			buf.write(0);
			buf.write(0);

			// 图像描述符, 带局部颜色表
			buf.write(0x2c);
			writeShort(buf, 0);
			writeShort(buf, 0);
			writeShort(buf, w);
			writeShort(buf, h);
			// 0x80 sets the local colour table flag, and the low three bits hold bits-1, declaring
			// 2^bits entries.
			buf.write(0x80 | (bits - 1));
			for (int i = 0; i < (1 << bits); i++) {
				// Slots past the palette are padded with black so the table has exactly the
				// declared size.
				int c = i < palette.length ? palette[i] : 0;
				buf.write((c >> 16) & 0xff);
				buf.write((c >> 8) & 0xff);
				buf.write(c & 0xff);
			}
			// GIF needs an LZW minimum code size of at least 2, so a 2-colour table with bits 1 is
			// still coded with 2.
			writeLzw(buf, indexed, Math.max(2, bits));
			// On IOException the method returns false, but if this was the first frame, firstFrame
			// is already cleared.
			buf.writeTo(out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 写结束符, 刷新并关闭输出流
	 */
	public boolean finish() {
		if (!started) {
			return false;
		}
		started = false;
		boolean ok = true;
		try {
			// The trailer is written only after some frame has gone through the header step.
			if (!firstFrame) {
				out.write(0x3b);
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			ok = false;
		}
		out = null;
		firstFrame = true;
		return ok;
	}

	/**
	 * Little-endian 16 bits, the byte order GIF uses.
	 */
	private static void writeShort(OutputStream os, int value) throws IOException {
		os.write(value & 0xff);
		os.write((value >> 8) & 0xff);
	}

	/**
	 * 不超过256色时原样取色, 否则按采样间隔取样后中位切分成256色
	 */
	private int[] buildPalette(int[] pixels) {
		// A set of RGB colours with alpha stripped; the scan stops as soon as a 257th colour
		// appears.
		HashMap<Integer, Integer> exact = new HashMap<Integer, Integer>();
		for (int p : pixels) {
			exact.put(p & 0xffffff, 0);
			if (exact.size() > 256) {
				break;
			}
		}
		if (exact.size() <= 256) {
			// A single-colour frame still gets two entries, the second black; entry order follows
			// HashMap iteration.
			int[] palette = new int[Math.max(2, exact.size())];
			int i = 0;
			for (int c : exact.keySet()) {
				palette[i++] = c;
			}
			return palette;
		}

		// One sample every sample pixels, rounded up: 1000 pixels with sample 10 give 100 samples.
		int[] samples = new int[(pixels.length + sample - 1) / sample];
		for (int i = 0, j = 0; j < samples.length; i += sample, j++) {
			samples[j] = pixels[i] & 0xffffff;
		}
		// 每个盒子是samples中的一段[boxStart, boxEnd)
		int[] boxStart = new int[256];
		int[] boxEnd = new int[256];
		int boxes = 1;
		boxStart[0] = 0;
		boxEnd[0] = samples.length;
		while (boxes < 256) {
			int best = -1;
			int bestShift = 0;
			long bestScore = 0;
			for (int b = 0; b < boxes; b++) {
				int[] range = channelRange(samples, boxStart[b], boxEnd[b]);
				// The widest channel wins, with ties going to red, then green; (16 - shift) / 8
				// maps shift 16, 8, 0 to range index 0, 1, 2.
				int shift = range[0] >= range[1] && range[0] >= range[2] ? 16 : (range[1] >= range[2] ? 8 : 0);
				int extent = range[(16 - shift) / 8];
				// Width is weighted by sample count; one-colour boxes have extent 0 and are never
				// split.
				long score = (long) extent * (boxEnd[b] - boxStart[b]);
				if (extent > 0 && score > bestScore) {
					best = b;
					bestShift = shift;
					bestScore = score;
				}
			}
			// No box can be split any more, so the palette may hold fewer than 256 colours.
			if (best < 0) {
				break;
			}
			sortByChannel(samples, boxStart[best], boxEnd[best], bestShift);
			// A box with non-zero extent has at least 2 samples, so both halves are non-empty and
			// the averages below never divide by zero.
			int mid = (boxStart[best] + boxEnd[best]) >>> 1;
			boxStart[boxes] = mid;
			boxEnd[boxes] = boxEnd[best];
			boxEnd[best] = mid;
			boxes++;
		}
		int[] palette = new int[boxes];
		for (int b = 0; b < boxes; b++) {
			long r = 0, g = 0, bl = 0;
			int n = boxEnd[b] - boxStart[b];
			for (int i = boxStart[b]; i < boxEnd[b]; i++) {
				r += (samples[i] >> 16) & 0xff;
				g += (samples[i] >> 8) & 0xff;
				bl += samples[i] & 0xff;
			}
			palette[b] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
		}
		return palette;
	}

	/** 盒子内红, 绿, 蓝的跨度 */
	private static int[] channelRange(int[] samples, int from, int to) {
		int[] min = {255, 255, 255};
		int[] max = {0, 0, 0};
		for (int i = from; i < to; i++) {
			for (int c = 0; c < 3; c++) {
				int v = (samples[i] >> (16 - 8 * c)) & 0xff;
				if (v < min[c]) min[c] = v;
				if (v > max[c]) max[c] = v;
			}
		}
		return new int[] {max[0] - min[0], max[1] - min[1], max[2] - min[2]};
	}

	/** 按一个颜色通道排序: 通道值放到高位后整体排序 */
	private static void sortByChannel(int[] samples, int from, int to, int shift) {
		long[] keys = new long[to - from];
		for (int i = from; i < to; i++) {
			// The channel goes in the high 32 bits; colours are non-negative 24-bit values, so the
			// int cast recovers each one exactly.
			keys[i - from] = ((long) ((samples[i] >> shift) & 0xff) << 32) | samples[i];
		}
		Arrays.sort(keys);
		for (int i = from; i < to; i++) {
			samples[i] = (int) keys[i - from];
		}
	}

	/** 每个像素取调色板中最近的颜色 */
	private static byte[] mapPixels(int[] pixels, int[] palette) {
		byte[] indexed = new byte[pixels.length];
		HashMap<Integer, Integer> cache = new HashMap<Integer, Integer>();
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i] & 0xffffff;
			Integer index = cache.get(c);
			if (index == null) {
				int best = 0;
				int bestDist = Integer.MAX_VALUE;
				// Squared RGB distance; an exact match ends the search, and ties keep the lower
				// index.
				for (int k = 0; k < palette.length && bestDist > 0; k++) {
					int dr = ((c >> 16) & 0xff) - ((palette[k] >> 16) & 0xff);
					int dg = ((c >> 8) & 0xff) - ((palette[k] >> 8) & 0xff);
					int db = (c & 0xff) - (palette[k] & 0xff);
					int dist = dr * dr + dg * dg + db * db;
					if (dist < bestDist) {
						bestDist = dist;
						best = k;
					}
				}
				index = best;
				cache.put(c, index);
			}
			indexed[i] = (byte) (int) index;
		}
		return indexed;
	}

	/**
	 * LZW压缩: 变长码, 低位在前, 分成不超过255字节的数据块
	 */
	private static void writeLzw(ByteArrayOutputStream buf, byte[] indexed, int minCodeSize) {
		buf.write(minCodeSize);
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		// 码表用前缀树: 每个码的第一个子码, 兄弟码和末尾字符
		int[] child = new int[MAX_CODES];
		int[] sibling = new int[MAX_CODES];
		int[] suffix = new int[MAX_CODES];
		Arrays.fill(child, -1);
		int next = end + 1;
		int codeSize = minCodeSize + 1;
		BitWriter w = new BitWriter(buf);
		w.write(clear, codeSize);
		if (indexed.length > 0) {
			int prefix = indexed[0] & 0xff;
			for (int i = 1; i < indexed.length; i++) {
				int k = indexed[i] & 0xff;
				int c = child[prefix];
				while (c >= 0 && suffix[c] != k) {
					c = sibling[c];
				}
				if (c >= 0) {
					prefix = c;
					continue;
				}
				// 解码端的码表比编码端少一项, 码长按它来增长
				if (next - 1 >= (1 << codeSize) && codeSize < MAX_BITS) {
					codeSize++;
				}
				w.write(prefix, codeSize);
				// When all 4096 codes are used, no entry is added; a clear code is sent and the
				// table and width start over.
				if (next < MAX_CODES) {
					suffix[next] = k;
					sibling[next] = child[prefix];
					child[prefix] = next;
					next++;
				} else {
					w.write(clear, codeSize);
					Arrays.fill(child, -1);
					next = end + 1;
					codeSize = minCodeSize + 1;
				}
				prefix = k;
			}
			// The pending last prefix is written, and next advances as if one more entry were
			// added, so the end code's width counts it.
			if (next - 1 >= (1 << codeSize) && codeSize < MAX_BITS) {
				codeSize++;
			}
			w.write(prefix, codeSize);
			if (next < MAX_CODES) {
				next++;
			}
		}
		if (next - 1 >= (1 << codeSize) && codeSize < MAX_BITS) {
			codeSize++;
		}
		// After the end code, the partial byte and the last block are flushed, and a zero-length
		// block closes the image data.
		w.write(end, codeSize);
		w.flush();
		buf.write(0);
	}

	/** 按位写出, 满255字节成一个数据块 */
	private static class BitWriter {
		private final ByteArrayOutputStream buf;
		private final byte[] block = new byte[255];
		private int blockLength = 0;
		private int bits = 0;
		private int bitCount = 0;

		BitWriter(ByteArrayOutputStream buf) {
			this.buf = buf;
		}

		void write(int code, int size) {
			// Fewer than 8 bits are pending before each call and codes have at most 12 bits, so
			// the accumulator stays within 20 bits.
			bits |= code << bitCount;
			bitCount += size;
			while (bitCount >= 8) {
				put(bits & 0xff);
				bits >>>= 8;
				bitCount -= 8;
			}
		}

		private void put(int b) {
			block[blockLength++] = (byte) b;
			if (blockLength == 255) {
				flushBlock();
			}
		}

		private void flushBlock() {
			if (blockLength > 0) {
				buf.write(blockLength);
				buf.write(block, 0, blockLength);
				blockLength = 0;
			}
		}

		void flush() {
			// Pending bits are padded with zeros up to a full byte.
			if (bitCount > 0) {
				put(bits & 0xff);
				bits = 0;
				bitCount = 0;
			}
			flushBlock();
		}
	}
}
