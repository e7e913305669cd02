/*
 * Tests the QR scan path from MainActivity. showToCamera renders a zxing QR image of a text to a
 * temporary PNG and publishes its path in the system property that BarcodeCaptureActivity is given
 * as its frame. The toolbar tap makes MainActivity start a scan for a result, and the test builds
 * QRCodeActivity from that intent. Once the scan screen finishes, its result code is fed back to
 * MainActivity, which opens the place. Codes that are unreadable or unknown instead leave a toast
 * and keep the scan screen open. The property must be set before the scan screen runs.
 */
package it.gardevel.mt.ui.activity.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BarcodeCaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.gardevel.mt.ui.fragment.explore.ExploreFragment;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: toolbar centre → QR code; the scanned place's details open under Explore. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QRCodeJobsTest
{
	private static final String PLACE_URL = "http://www.travel-portal.example/index.php/risorse/scheda/id/203";

	@After
	public void noFrame()
	{
		// The frame path is a JVM-wide property, so clearing it after each test keeps it from
		// leaking into later tests.
		System.clearProperty(BarcodeCaptureActivity.FRAME_PROPERTY);
	}

	@Test
	public void scanningAPlaceCodeOpensItsDetailsUnderExplore() throws Exception
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// The code is set before the toolbar tap, so the first frame the scanner reads already
		// holds it.
		showToCamera(PLACE_URL);
		AppTestRunner.tapToolbar(oMain, 2);
		// Position 2 makes MainActivity start an activity for a result. Its intent is reused both
		// to build QRCodeActivity and to route the result back.
		Intent oScan = shadowOf(oMain).getNextStartedActivityForResult().intent;
		QRCodeActivity oQR = Robolectric.buildActivity(QRCodeActivity.class, oScan).setup().get();
		AppTestRunner.waitUntil(oQR::isFinishing);

		// Only the result code is passed back, with no data intent. Idling the looper then lets
		// MainActivity's fragment changes complete before the checks.
		shadowOf(oMain).receiveResult(oScan, shadowOf(oQR).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(fragment(oMain, ExploreFragment.class));
		assertEquals("Basilica of Sant'Andrea", fragment(oMain, ObjectFragment.class).m_oObject.title);
	}

	/**
	 * QRCodeActivity.java:52: a code that is not an http URL gives its toast and the camera scans
	 * again after 1 s; :154: an http URL whose id the server does not know gives its toast and
	 * the camera scans again after 0.5 s.
	 */
	@Test
	public void unrecognisedCodesShowTheirToastAndScanAgain() throws Exception
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		showToCamera("Palazzo Te, Mantova");
		AppTestRunner.tapToolbar(oMain, 2);
		Intent oScan = shadowOf(oMain).getNextStartedActivityForResult().intent;
		QRCodeActivity oQR = Robolectric.buildActivity(QRCodeActivity.class, oScan).setup().get();
		// Idling runs the first decode. Its text is not an http URL, which produces the first
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("This QR Code does not identify a valid resource\nPalazzo Te, Mantova", ShadowToast.getTextOfLatestToast());

		showToCamera("http://www.travel-portal.example/index.php/risorse/scheda/id/999");
		// Advances simulated time by 1 s so the delayed rescan runs and reads the new frame. The
		// server lookup's toast is then awaited by count rather than assumed to be immediate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppTestRunner.waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Sorry, this QRCode doesn't identify a valid object", ShadowToast.getTextOfLatestToast());
		assertFalse(oQR.isFinishing());

		// After the unknown-id toast, the rescan falls due in 0.5 s. With a known place the
		// activity finishes, and the toast count staying at 2 shows that no new toast was added.
		showToCamera(PLACE_URL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppTestRunner.waitUntil(oQR::isFinishing);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	// ---------------------------------------------------------------- helpers

	/** Makes the stand-in camera's frame a QR code image (made with zxing) of the text. */
	private static void showToCamera(String szText) throws Exception
	{
		// encode returns a 300x300 matrix. Each set module becomes an opaque black pixel and each
		// unset one an opaque white pixel.
		BitMatrix oMatrix = new QRCodeWriter().encode(szText, BarcodeFormat.QR_CODE, 300, 300);
		Bitmap oBitmap = Bitmap.createBitmap(oMatrix.getWidth(), oMatrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < oMatrix.getHeight(); y++)
			for (int x = 0; x < oMatrix.getWidth(); x++)
				oBitmap.setPixel(x, y, oMatrix.get(x, y) ? 0xff000000 : 0xffffffff);
		// Each call writes a new temporary file, which is removed when the JVM exits.
		File oFrame = File.createTempFile("qrframe", ".png");
		oFrame.deleteOnExit();
		try (FileOutputStream oOut = new FileOutputStream(oFrame))
		{
			oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		}
		System.setProperty(BarcodeCaptureActivity.FRAME_PROPERTY, oFrame.getAbsolutePath());
	}

	/**
	 * Returns the first attached fragment of the given class, or null when none is attached. The
	 * cast assumes the activity is a MainActivity.
	 */
	private static <T> T fragment(Activity oActivity, Class<T> oClass)
	{
		for (BaseFragment f : ((MainActivity) oActivity).attachedFragments())
			if (oClass.isInstance(f))
				return oClass.cast(f);
		return null;
	}
}
