/*
 * Encodes bitmaps into memory with AnimatedGifEncoder and reads the bytes back with ImageIO's GIF
 * reader. It checks the frame count, size, colours, per-frame delay, the looping extension and the
 * size of the colour table. encode keeps the call order: start on a stream, then delay, repeat and
 * quality, then each frame, then finish before the bytes are taken.
 */
package com.sohu.t.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** The encoder's output read back with the JDK's GIF reader. */
@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

	public static ImageReader read(byte[] gif) throws Exception {
		// Takes the first GIF reader ImageIO offers; later frame and metadata reads go through
		// this reader's input.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
		return reader;
	}

	static IIOMetadataNode frameNode(ImageReader reader, int frame, String name) throws Exception {
		// Frame metadata comes from the standard GIF image tree. The first element with the given
		// name is returned, or null when the frame has none.
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
		return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
	}

	/** Delay of a frame in ms. */
	public static int delayOf(ImageReader reader, int frame) throws Exception {
		// GIF keeps delays in hundredths of a second, so the stored value is multiplied by 10; 550
		// ms is stored as 55.
		return Integer.parseInt(frameNode(reader, frame, "GraphicControlExtension").getAttribute("delayTime")) * 10;
	}

	private static Bitmap bitmap(int[] argb, int w, int h) {
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	private static byte[] encode(int quality, Bitmap... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnimatedGifEncoder e = new AnimatedGifEncoder();
		e.start(out);
		// 550 is a whole number of centiseconds, so delayOf reads back exactly 550.
		e.setDelay(550);
		// Repeat 0 means endless looping; it appears as loop count 0 in the extension checked
		// below.
		e.setRepeat(0);
		e.setQuality(quality);
		for (Bitmap frame : frames) {
			e.addFrame(frame);
		}
		e.finish();
		return out.toByteArray();
	}

	@Test
	public void framesInOrderWithDelayAndEndlessLoop() throws Exception {
		int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff};
		Bitmap[] frames = new Bitmap[3];
		for (int f = 0; f < 3; f++) {
			int[] px = new int[40 * 30];
			for (int i = 0; i < px.length; i++) {
				// a few pixels of another colour so the table is more than one entry
				px[i] = i % 9 == 0 ? 0xffffffff : colors[f];
			}
			frames[f] = bitmap(px, 40, 30);
		}
		ImageReader reader = read(encode(5, frames));

		assertEquals(3, reader.getNumImages(true));
		for (int f = 0; f < 3; f++) {
			BufferedImage im = reader.read(f);
			assertEquals(40, im.getWidth());
			assertEquals(30, im.getHeight());
			// Pixel (1,0) is index 1, which is not a multiple of 9, so it has the frame's colour;
			// (0,0) is index 0 and must be white.
			assertEquals(colors[f], im.getRGB(1, 0));
			assertEquals(0xffffffff, im.getRGB(0, 0));
			assertEquals(550, delayOf(reader, f));
		}
		IIOMetadataNode app = frameNode(reader, 0, "ApplicationExtension");
		assertEquals("NETSCAPE", app.getAttribute("applicationID"));
		assertEquals("2.0", app.getAttribute("authenticationCode"));
		// The extension data is sub-block id 1 followed by a two-byte loop count, which is 0 for
		// endless looping.
		byte[] loop = (byte[]) app.getUserObject();
		assertEquals(1, loop[0]);
		assertEquals(0, loop[1] | loop[2]);
	}

	@Test
	public void moreThan256ColoursGetA256ColourPalette() throws Exception {
		// 120x120 of random colours: far beyond 256, and long enough to fill the LZW table
		Random random = new Random(7);
		int[] px = new int[120 * 120];
		for (int i = 0; i < px.length; i++) {
			px[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		double best = 0, coarse = 0;
		for (int quality : new int[] {1, 40}) {
			ImageReader reader = read(encode(quality, bitmap(px, 120, 120)));
			assertEquals(1, reader.getNumImages(true));
			Node table = frameNode(reader, 0, "LocalColorTable");
			// Whatever the quality setting, the local colour table must reach 256 entries, the
			// most a GIF frame allows.
			assertEquals("256", table.getAttributes().getNamedItem("sizeOfLocalColorTable").getNodeValue());
			BufferedImage im = reader.read(0);
			double err = 0;
			for (int i = 0; i < px.length; i++) {
				int c = im.getRGB(i % 120, i / 120);
				for (int s = 0; s < 24; s += 8) {
					err += Math.abs(((c >> s) & 0xff) - ((px[i] >> s) & 0xff));
				}
			}
			// Mean absolute error per channel, averaged over the three colour channels of every
			// pixel.
			err /= px.length * 3;
			if (quality == 1) best = err; else coarse = err;
		}
		// random colours over the whole cube: 256 boxes leave about 10 per channel on average
		assertTrue("mean error " + best, best < 16);
		// Quality 1 must give an error no worse than quality 40.
		assertTrue("quality 1 " + best + " vs 40 " + coarse, best <= coarse);
	}
}
