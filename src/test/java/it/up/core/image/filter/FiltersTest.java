/*
 * Runs each photo filter on small ARGB_8888 bitmaps and compares the output pixels with values the
 * test computes from the input. bitmap and pixels move int arrays into and out of a Bitmap, sample
 * builds the shared 4x4 image, and a, r, g and b split a packed pixel into its channels. The tests
 * check size, alpha and an untouched input for every screen filter, and exact formulas for invert,
 * grayscale and boost. They also check the per-channel curves of the equalization filters, bounded
 * noise, composite order, and that the BitmapTools rectangle calls, both the new-bitmap and
 * in-place kinds, change only the given rectangle.
 */
package it.up.core.image.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import it.gardevel.mt.AppTestRunner;

import it.up.core.image.BitmapTools;
import it.up.core.image.BitmapTools.GrayscaleMode;

/**
 * The filters of the photo edit screen, run on small bitmaps through the native BitmapTools
 * library.
 */
@RunWith(AppTestRunner.class)
public class FiltersTest
{
	/** Opaque: Bitmaps store premultiplied colours, so translucent RGB would not round-trip. */
	private static final int[] PIXELS = {
			0xFF102030, 0xFF000000, 0xFFFFFFFF, 0xFF406080,
			0xFF40A0C8, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF,
			0xFF808080, 0xFF123456, 0xFFC8A040, 0xFF7F8081,
			0xFF0A141E, 0xFFF0E0D0, 0xFFFF8000, 0xFF335577 };

	/**
	 * setPixels with stride w reads the array row by row, so pixels[y*w + x] lands at (x, y); the
	 * array must hold at least w*h values.
	 */
	private static Bitmap bitmap(int w, int h, int[] pixels)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(pixels, 0, w, 0, 0, w, h);
		return b;
	}

	private static Bitmap sample()
	{
		return bitmap(4, 4, PIXELS);
	}

	private static int[] pixels(Bitmap b)
	{
		// Reads the whole bitmap back in the same row-major order that bitmap wrote it, so the
		// result lines up index for index with the input array.
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	/**
	 * The unsigned shift keeps alpha between 0 and 255; a signed shift would turn 0xFF into -1.
	 */
	private static int a(int p) { return p >>> 24; }
	private static int r(int p) { return (p >> 16) & 0xFF; }
	private static int g(int p) { return (p >> 8) & 0xFF; }
	private static int b(int p) { return p & 0xFF; }

	/** Red, green and blue factors of the BoostFilters of PhotoEditView.prepareFilters (alpha 1). */
	private static final double[][] BOOSTS = { { 0.5, 0.5, 0.5 }, { 1.5, 1.5, 1.5 }, { 1.3, 0.5, 0.5 }, { 1.4, 0.0, 0.0 },
			{ 0.5, 1.3, 0.5 }, { 0.0, 1.4, 0.0 }, { 0.5, 0.5, 1.3 }, { 0.0, 0.0, 1.4 } };

	/** The filters PhotoEditView.prepareFilters offers. */
	private static List<Filter> screenFilters()
	{
		// The eight BoostFilters from BOOSTS are added below, completing the screen's list.
		List<Filter> l = new ArrayList<>(Arrays.asList(new NullFilter(), new EnchanceFilter(),
				new AquaFilter(), new YellowFilter(), new VioletFilter(), new VioletGreenFilter(), new RedGreenFilter(),
				new SepiaFilter(), new CompositeFilter(new SepiaFilter(), new BoostFilter(1.5, 1.5, 1.5, 1)),
				new GrayscaleFilter(GrayscaleMode.GrayscaleModeMax), new GrayscaleFilter(GrayscaleMode.GrayscaleModeAverage),
				new RandomNoiseFilter(35), new InvertFilter(), new CompositeFilter(new InvertFilter(), new SepiaFilter())));
		for (double[] f : BOOSTS)
			l.add(new BoostFilter(f[0], f[1], f[2], 1));
		return l;
	}

	/**
	 * For each filter: NullFilter returns its own input, every other filter returns a new 4x4
	 * bitmap, the input's pixels stay unchanged, and a half-transparent pixel with alpha 0x80
	 * keeps that alpha.
	 */
	@Test
	public void screenFiltersReturnSameSizeBitmapKeepAlphaAndLeaveInputUntouched()
	{
		for (Filter f : screenFilters())
		{
			String n = f.getClass().getSimpleName();
			Bitmap in = sample();
			Bitmap out = f.apply(in);
			assertNotNull(n, out);
			if (f instanceof NullFilter) assertSame(in, out);
			else assertNotSame(n, in, out);
			assertEquals(4, out.getWidth());
			assertEquals(4, out.getHeight());
			assertArrayEquals(n, PIXELS, pixels(in));
			assertEquals(n, 0x80, a(pixels(f.apply(bitmap(1, 1, new int[] { 0x80406080 })))[0]));
		}
	}

	@Test
	public void invertFlipsRgbAndKeepsAlpha()
	{
		int[] out = pixels(new InvertFilter().apply(sample()));
		// Worked case: 0xFF102030 XOR 0x00FFFFFF gives 0xFFEFDFCF, so each colour byte becomes 255
		// minus itself while alpha stays.
		assertEquals(0xFFEFDFCF, out[0]);
		for (int i = 0; i < PIXELS.length; i++)
			assertEquals(PIXELS[i] ^ 0x00FFFFFF, out[i]);
	}

	@Test
	public void grayscaleSetsAllChannelsToTheModeValueAndKeepsAlpha()
	{
		// The expected grey value for each mode is rebuilt here; the average uses integer
		// division, so 0xFF102030 gives (16+32+48)/3 = 32 and becomes 0xFF202020.
		for (GrayscaleMode m : GrayscaleMode.values())
		{
			int[] out = pixels(new GrayscaleFilter(m).apply(sample()));
			for (int i = 0; i < PIXELS.length; i++)
			{
				int p = PIXELS[i], q = out[i];
				int r = r(p), g = g(p), b = b(p);
				int v;
				switch (m)
				{
				case GrayscaleModeMax: v = Math.max(r, Math.max(g, b)); break;
				case GrayscaleModeMin: v = Math.min(r, Math.min(g, b)); break;
				case GrayscaleModeRed: v = r; break;
				case GrayscaleModeGreen: v = g; break;
				case GrayscaleModeBlue: v = b; break;
				default: v = (r + g + b) / 3; break;
				}
				assertEquals(m + " pixel " + i, (a(p) << 24) | (v << 16) | (v << 8) | v, q);
			}
		}
	}

	@Test
	public void sepiaGivesWarmToneAndKeepsAlpha()
	{
		int[] out = pixels(new SepiaFilter().apply(sample()));
		for (int i = 0; i < PIXELS.length; i++)
		{
			int q = out[i];
			assertEquals(a(PIXELS[i]), a(q));
			// The sepia weights are not recomputed here; each output only has to be ordered red ≥
			// green ≥ blue, and black and white are checked exactly.
			assertTrue("pixel " + i, r(q) >= g(q) && g(q) >= b(q));
		}
		assertEquals(0xFF000000, out[1]);
		assertEquals(0xFFFFFFEE, out[2]); // white: 0.272+0.534+0.131 of 255 is 238
	}

	@Test
	public void boostMultipliesEachChannelByItsFactorClamped()
	{
		for (double[] f : BOOSTS)
		{
			int[] out = pixels(new BoostFilter(f[0], f[1], f[2], 1).apply(sample()));
			for (int i = 0; i < PIXELS.length; i++)
			{
				int p = PIXELS[i];
				// The int cast truncates the product, which is then capped at 255; with factor 0.5
				// the first pixel's channels 16, 32 and 48 become 8, 16 and 24.
				int r = Math.min(255, (int) (r(p) * f[0])), g = Math.min(255, (int) (g(p) * f[1])), b = Math.min(255, (int) (b(p) * f[2]));
				// Alpha is expected to be 0xFF because every sample pixel is opaque and the alpha
				// factor is 1.
				assertEquals(Arrays.toString(f) + " pixel " + i, 0xFF000000 | (r << 16) | (g << 8) | b, out[i]);
			}
		}
		int[] out = pixels(new BoostFilter(1.5, 0.5, 0.0, 1).apply(bitmap(1, 1, new int[] { 0xFFC86432 })));
		assertEquals(0xFFFF3200, out[0]); // 200*1.5 clamps to 255, 100*0.5 = 50, 50*0 = 0
	}

	@Test
	public void equalizationMapsEachChannelThroughItsCurve()
	{
		// 16x16 ramp: pixel i holds i in red, green and blue.
		int[] ramp = new int[256];
		// Pixel i of the 16x16 ramp holds value i in every channel, so filtering the ramp reads
		// the filter's curve out directly.
		for (int i = 0; i < 256; i++)
			ramp[i] = 0xFF000000 | (i << 16) | (i << 8) | i;

		// RedGreenFilter: identity on red and green, blue through the curve of its points.
		byte[] blue = BitmapTools.buildEqualizationMapFromCubicSpline(new byte[] { 0, 120, (byte) 211, (byte) 255 },
				new byte[] { 0, 30, 120, (byte) 255 });
		int[] out = pixels(new RedGreenFilter().apply(bitmap(16, 16, ramp)));
		for (int i = 0; i < 256; i++)
			assertEquals(0xFF000000 | (i << 16) | (i << 8) | (blue[i] & 0xFF), out[i]);

		// Every curve filter: a channel's output depends only on that channel's input, and curves
		// run from 0 to 255.
		int[] mixed = new int[256];
		for (int i = 0; i < 256; i++)
			mixed[i] = 0xFF000000 | (((i * 7) & 0xFF) << 16) | (((i * 13) & 0xFF) << 8) | ((i * 101) & 0xFF);
		for (Filter f : new Filter[] { new EnchanceFilter(), new AquaFilter(), new YellowFilter(), new VioletFilter(),
				new VioletGreenFilter(), new RedGreenFilter() })
		{
			int[] map = pixels(f.apply(bitmap(16, 16, ramp)));
			int[] res = pixels(f.apply(bitmap(16, 16, mixed)));
			String n = f.getClass().getSimpleName();
			// Every curve must map 0 to 0 and 255 to 255 in all three channels.
			assertEquals(n, 0xFF000000, map[0]);
			assertEquals(n, 0xFFFFFFFF, map[255]);
			for (int i = 0; i < 256; i++)
			{
				int p = mixed[i];
				// Each output channel is that channel of the ramp output at the input's value; for
				// i = 1, red is 7 and is looked up in map[7].
				int expected = (a(p) << 24) | (r(map[r(p)]) << 16) | (g(map[g(p)]) << 8) | b(map[b(p)]);
				assertEquals(n + " pixel " + i, expected, res[i]);
			}
		}
	}

	@Test
	public void randomNoiseStaysWithinMagnitudeAndKeepsAlpha()
	{
		Bitmap in = sample();
		int[] out = pixels(new RandomNoiseFilter(35).apply(in));
		boolean changed = false;
		for (int i = 0; i < PIXELS.length; i++)
		{
			int p = PIXELS[i], q = out[i];
			assertEquals(a(p), a(q));
			// Each channel may move by at most 35, the filter's magnitude, and alpha must not
			// change.
			assertTrue(Math.abs(r(q) - r(p)) <= 35 && Math.abs(g(q) - g(p)) <= 35 && Math.abs(b(q) - b(p)) <= 35);
			changed |= p != q;
		}
		// At least one pixel has to differ, so the noise really applies; with magnitude 0 the
		// output must equal the input.
		assertTrue(changed);
		assertArrayEquals(PIXELS, pixels(new RandomNoiseFilter(0).apply(in)));
	}

	@Test
	public void compositeAppliesFiltersInOrder()
	{
		// Both pairings used on screen are checked: the first filter followed by the second,
		// applied by hand, must match the composite's output.
		Filter[][] pairs = { { new SepiaFilter(), new BoostFilter(1.5, 1.5, 1.5, 1) }, { new InvertFilter(), new SepiaFilter() } };
		for (Filter[] p : pairs)
			assertArrayEquals(pixels(p[1].apply(p[0].apply(sample()))),
					pixels(new CompositeFilter(p[0], p[1]).apply(sample())));
	}

	@Test
	public void rectangleCallsTouchOnlyTheRectangle()
	{
		// id maps each value to itself and inv maps it to 255 minus itself, so the anonymous
		// filter inverts through the first and third maps passed to applyEqualization and leaves
		// the other two unchanged.
		byte[] id = BitmapTools.buildIdentityEqualizationMap();
		byte[] inv = new byte[256];
		for (int i = 0; i < 256; i++)
			inv[i] = (byte) (255 - i);
		// Each whole-bitmap filter next to the same filter on rectangle (1,1,2,3), new-bitmap and
		// in-place.
		Filter[] whole = { new InvertFilter(), new SepiaFilter(), new GrayscaleFilter(GrayscaleMode.GrayscaleModeMin),
				new BoostFilter(1.5, 0.5, 0.0, 1), new Filter() {
					@Override
					public Bitmap apply(Bitmap src) { return BitmapTools.applyEqualization(src, inv, id, inv, id); }
				} };
		for (int k = 0; k < whole.length; k++)
		{
			int[] all = pixels(whole[k].apply(sample()));
			Bitmap part;
			Bitmap in = sample();
			// k picks the rectangle calls that match whole[k]; the rectangle covers x 1 to 2 and y
			// 1 to 3.
			switch (k)
			{
			case 0:
				part = BitmapTools.applyInvert(sample(), 1, 1, 2, 3);
				BitmapTools.applyInvertInPlace(in, 1, 1, 2, 3);
				break;
			case 1:
				part = BitmapTools.applySepia(sample(), 1, 1, 2, 3);
				BitmapTools.applySepiaInPlace(in, 1, 1, 2, 3);
				break;
			case 2:
				part = BitmapTools.applyGrayscale(sample(), 1, 1, 2, 3, GrayscaleMode.GrayscaleModeMin);
				BitmapTools.applyGrayscaleInPlace(in, 1, 1, 2, 3, GrayscaleMode.GrayscaleModeMin);
				break;
			case 3:
				part = BitmapTools.applyBoost(sample(), 1, 1, 2, 3, 1.5, 0.5, 0.0, 1);
				BitmapTools.applyBoostInPlace(in, 1, 1, 2, 3, 1.5, 0.5, 0.0, 1);
				break;
			default:
				part = BitmapTools.applyEqualization(sample(), 1, 1, 2, 3, inv, id, inv, id);
				BitmapTools.applyEqualizationInPlace(in, 1, 1, 2, 3, inv, id, inv, id);
				break;
			}
			// The new-bitmap call returns only the rectangle, 2 pixels wide and 3 high.
			assertEquals(2, part.getWidth());
			assertEquals(3, part.getHeight());
			int[] p = pixels(part), q = pixels(in);
			for (int y = 0; y < 4; y++)
				for (int x = 0; x < 4; x++)
				{
					// Inside the rectangle the in-place bitmap must match the whole-bitmap result,
					// and outside it the sample's pixels must remain; for x = 2, y = 3 the full
					// index is 14 and the cropped index is (3-1)*2 + 2-1 = 5.
					boolean inside = x >= 1 && x < 3 && y >= 1 && y < 4;
					int i = y * 4 + x;
					assertEquals("filter " + k + " at " + x + "," + y, inside ? all[i] : PIXELS[i], q[i]);
					if (inside) assertEquals(all[i], p[(y - 1) * 2 + x - 1]);
				}
		}
		// Noise in place on a rectangle: pixels outside it keep their values.
		Bitmap in = sample();
		// The rectangle (0,0,4,2) covers rows 0 and 1, which are pixels 0 to 7, so pixels 8 to 15
		// must keep their values while some pixel inside changes.
		BitmapTools.applyRandomNoiseInPlace(in, 0, 0, 4, 2, 35);
		int[] q = pixels(in);
		for (int i = 8; i < 16; i++)
			assertEquals(PIXELS[i], q[i]);
		assertFalse(Arrays.equals(PIXELS, q));
	}
}
