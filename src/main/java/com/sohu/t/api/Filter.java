package com.sohu.t.api;

/**
 * The effects in Java. Every filter reads ARGB pixels of a width x height image from src and
 * writes the result into dst, which has the same size. A mask holds one ARGB pixel per image
 * pixel (the sunshine mask is its own size); where it is transparent it counts as black.
 */
public class Filter {

	/** 日系: lighter, softer and a little cool. */
	public static void filter_knolllight(int[] src, int[] dst, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int r = 40 + ((p >> 16) & 0xff) * 85 / 100;
			int g = 40 + ((p >> 8) & 0xff) * 85 / 100;
			int b = 40 + (p & 0xff) * 85 / 100;
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			r = grey + (r - grey) * 85 / 100 - 6;
			g = grey + (g - grey) * 85 / 100 + 4;
			b = grey + (b - grey) * 85 / 100 + 14;
			dst[i] = argb(p, r, g, b);
		}
	}

	/** 负冲: cross processing, hard red and green, flat yellowish blue, dark corners from mask. */
	public static void filter_ajfc(int[] src, int[] dst, int[] mask, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int r = curve((p >> 16) & 0xff, 150);
			int g = curve((p >> 8) & 0xff, 130);
			int b = 40 + (p & 0xff) * 65 / 100;
			int m = 140 + maskValue(mask[i]) * 115 / 255;
			dst[i] = argb(p, r * m / 255, g * m / 255, b * m / 255);
		}
	}

	/** LOMO: more saturation and contrast, corners darkened by mask1, tinted by mask2. */
	public static void filter_lomo(int[] src, int[] dst, int[] mask1, int[] mask2, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			r = curve(grey + (r - grey) * 13 / 10, 120);
			g = curve(grey + (g - grey) * 13 / 10, 120);
			b = curve(grey + (b - grey) * 13 / 10, 120);
			int m = 128 + maskValue(mask1[i]) * 127 / 255;
			r = r * m / 255;
			g = g * m / 255;
			b = b * m / 255;
			int t = mask2[i], a = (t >>> 24) / 4;
			r += (((t >> 16) & 0xff) - r) * a / 255;
			g += (((t >> 8) & 0xff) - g) * a / 255;
			b += ((t & 0xff) - b) * a / 255;
			dst[i] = argb(p, r, g, b);
		}
	}

	/** 清新: brighter, paler and a little green-blue. */
	public static void filter_fresh(int[] src, int[] dst, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			r = 25 + grey + (r - grey) * 8 / 10;
			g = 32 + grey + (g - grey) * 8 / 10;
			b = 38 + grey + (b - grey) * 8 / 10;
			dst[i] = argb(p, r, g, b);
		}
	}

	/** 锐化: 3x3 sharpening, the border pixels are copied. */
	public static void filter_sharpen(int[] src, int[] dst, int width, int height) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
					dst[i] = src[i];
					continue;
				}
				int[] c = new int[3];
				for (int s = 0; s < 3; s++) {
					int shift = 16 - 8 * s;
					c[s] = 5 * ((src[i] >> shift) & 0xff) - ((src[i - 1] >> shift) & 0xff)
							- ((src[i + 1] >> shift) & 0xff) - ((src[i - width] >> shift) & 0xff)
							- ((src[i + width] >> shift) & 0xff);
				}
				dst[i] = argb(src[i], c[0], c[1], c[2]);
			}
		}
	}

	/** 淡雅: half the colour, soft contrast, light and a little warm. */
	public static void filter_elegant(int[] src, int[] dst, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			r = grey + (r - grey) / 2;
			g = grey + (g - grey) / 2;
			b = grey + (b - grey) / 2;
			dst[i] = argb(p, 60 + r * 3 / 4 + 6, 60 + g * 3 / 4, 60 + b * 3 / 4 - 4);
		}
	}

	/** 黑白: grey by luminance. */
	public static void filter_black(int[] src, int[] dst, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int grey = luminance(p);
			dst[i] = argb(p, grey, grey, grey);
		}
	}

	/** 移轴: a sharp band across the middle third, blurred more the farther from it. */
	public static void filter_tiltshift(int[] src, int[] dst, int width, int height) {
		int[] blur = boxBlur(src, width, height, Math.max(2, Math.min(width, height) / 40));
		int top = height / 3, bottom = height * 2 / 3, ramp = Math.max(1, height / 6);
		for (int y = 0; y < height; y++) {
			int d = y < top ? top - y : (y > bottom ? y - bottom : 0);
			int k = Math.min(255, d * 255 / ramp);
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				dst[i] = mix(src[i], blur[i], k);
			}
		}
	}

	/**
	 * 阳光: the light of mask (maskWidth x maskHeight, centred on the image) screened over the
	 * warmed photo.
	 */
	public static void filter_sunshine(int[] src, int[] dst, int[] mask, int width, int height,
			int maskWidth, int maskHeight) {
		int left = (width - maskWidth) / 2, top = (height - maskHeight) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int p = src[i];
				int r = ((p >> 16) & 0xff) + 12, g = ((p >> 8) & 0xff) + 6, b = (p & 0xff) - 6;
				int mx = x - left, my = y - top;
				if (mx >= 0 && my >= 0 && mx < maskWidth && my < maskHeight) {
					int m = mask[my * maskWidth + mx], a = m >>> 24;
					r = screen(clamp(r), ((m >> 16) & 0xff) * a / 255);
					g = screen(clamp(g), ((m >> 8) & 0xff) * a / 255);
					b = screen(clamp(b), (m & 0xff) * a / 255);
				}
				dst[i] = argb(p, r, g, b);
			}
		}
	}

	/** 70~80s: faded warm colours with the grain of the noise mask. */
	public static void filter_70_80(int[] src, int[] dst, int[] mask, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			int n = (maskValue(mask[i]) - 128) / 4;
			r = 45 + (grey + (r - grey) * 6 / 10) * 3 / 4 + 12 + n;
			g = 45 + (grey + (g - grey) * 6 / 10) * 3 / 4 + n;
			b = 45 + (grey + (b - grey) * 6 / 10) * 3 / 4 - 18 + n;
			dst[i] = argb(p, r, g, b);
		}
	}

	/** 素描: pencil lines (grey dodged by its blurred negative) on the paper of mask. */
	public static void filter_sketch_new(int[] src, int[] dst, int[] mask, int width, int height) {
		int n = width * height;
		int[] neg = new int[n];
		for (int i = 0; i < n; i++) {
			int v = 255 - luminance(src[i]);
			neg[i] = 0xff000000 | (v << 16) | (v << 8) | v;
		}
		neg = boxBlur(neg, width, height, Math.max(2, Math.min(width, height) / 60));
		for (int i = 0; i < n; i++) {
			int grey = luminance(src[i]);
			int blurNeg = neg[i] & 0xff;
			int s = blurNeg >= 255 ? 255 : Math.min(255, grey * 255 / (255 - blurNeg));
			int paper = 205 + maskValue(mask[i]) * 50 / 255;
			s = s * paper / 255;
			dst[i] = argb(src[i], s, s, s);
		}
	}

	/** 漫画: colours in a few flat steps, black lines where mask's brightness changes sharply. */
	public static void filter_comic(int[] src, int[] dst, int[] mask, int width, int height) {
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int p = src[i];
				int gx = 0, gy = 0;
				if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
					gx = luminance(mask[i + 1]) - luminance(mask[i - 1]);
					gy = luminance(mask[i + width]) - luminance(mask[i - width]);
				}
				if (Math.abs(gx) + Math.abs(gy) > 60) {
					out[i] = p & 0xff000000;
				} else {
					out[i] = argb(p, step((p >> 16) & 0xff), step((p >> 8) & 0xff), step(p & 0xff));
				}
			}
		}
		System.arraycopy(out, 0, dst, 0, out.length);
	}

	/** 牛皮纸: the photo's grey printed on the paper colour of mask. */
	public static void filter_kraft(int[] src, int[] dst, int[] mask, int width, int height) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int grey = 40 + luminance(p) * 215 / 255;
			int m = mask[i], a = m >>> 24;
			int r = ((m >> 16) & 0xff) * a / 255 + 255 - a;
			int g = ((m >> 8) & 0xff) * a / 255 + 255 - a;
			int b = (m & 0xff) * a / 255 + 255 - a;
			dst[i] = argb(p, grey * r / 255, grey * g / 255, grey * b / 255);
		}
	}

	/**
	 * 留色: keeps the pixels of one hue and turns the rest grey. mode 1 keeps red, 2 yellow,
	 * 3 green, 4 blue.
	 */
	public static void filter_decoloration(int[] src, int[] dst, int width, int height, int mode) {
		for (int i = 0; i < width * height; i++) {
			int p = src[i];
			int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
			int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
			boolean keep = false;
			if (max - min > 40 && (max - min) * 100 / max > 25) {
				int hue;
				if (max == r)
					hue = (60 * (g - b) / (max - min) + 360) % 360;
				else if (max == g)
					hue = 60 * (b - r) / (max - min) + 120;
				else
					hue = 60 * (r - g) / (max - min) + 240;
				switch (mode) {
				case 1:
					keep = hue < 20 || hue >= 330;
					break;
				case 2:
					keep = hue >= 40 && hue < 70;
					break;
				case 3:
					keep = hue >= 75 && hue < 165;
					break;
				case 4:
					keep = hue >= 190 && hue < 260;
					break;
				}
			}
			if (keep) {
				dst[i] = p;
			} else {
				int grey = luminance(p);
				dst[i] = argb(p, grey, grey, grey);
			}
		}
	}

	private static int luminance(int p) {
		return (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
	}

	/** Brightness of a mask pixel, 0 where it is transparent. */
	private static int maskValue(int m) {
		return luminance(m) * (m >>> 24) / 255;
	}

	/** An S-curve around 128 whose steepness grows with strength (100 leaves c as it is). */
	private static int curve(int c, int strength) {
		return clamp(128 + (clamp(c) - 128) * strength / 100);
	}

	private static int screen(int c, int m) {
		return 255 - (255 - c) * (255 - m) / 255;
	}

	private static int step(int c) {
		return Math.min(255, (c / 64) * 85 + 42);
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	private static int argb(int p, int r, int g, int b) {
		return (p & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	/** k of 255 parts b, the rest a. */
	private static int mix(int a, int b, int k) {
		int r = (((a >> 16) & 0xff) * (255 - k) + ((b >> 16) & 0xff) * k) / 255;
		int g = (((a >> 8) & 0xff) * (255 - k) + ((b >> 8) & 0xff) * k) / 255;
		int bl = ((a & 0xff) * (255 - k) + (b & 0xff) * k) / 255;
		return argb(a, r, g, bl);
	}

	/** A box blur of the given radius, rows then columns. */
	private static int[] boxBlur(int[] src, int width, int height, int radius) {
		int[] tmp = new int[src.length];
		int[] out = new int[src.length];
		blurPass(src, tmp, width, height, radius, 1, width);
		blurPass(tmp, out, height, width, radius, width, 1);
		return out;
	}

	/** Blurs len pixels of each of lines lines, pixels step apart, lines lineStep apart. */
	private static void blurPass(int[] src, int[] dst, int len, int lines, int radius, int step, int lineStep) {
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int j = 0; j < len; j++) {
				int from = Math.max(0, j - radius), to = Math.min(len - 1, j + radius);
				int r = 0, g = 0, b = 0, n = to - from + 1;
				for (int k = from; k <= to; k++) {
					int p = src[base + k * step];
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				int i = base + j * step;
				dst[i] = (src[i] & 0xff000000) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
