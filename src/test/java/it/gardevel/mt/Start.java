/*
 * Walks the launch path end to end and saves screenshots along the way. It fixes the device
 * location and the geocoder reply, builds LoginActivity and taps the start text. It then builds
 * MainActivity from the intent the login screen started and waits for the DataModel cover object
 * before capturing Home and the first flipped page. Each screenshot draws the window's decor view
 * into a bitmap and writes it out as a PNG.
 */
package it.gardevel.mt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.ui.activity.login.LoginActivity;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.ui.view.flipview.FlipView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. The Application MT starts first, then the
 * launcher LoginActivity; "Start your trip" is tapped and Home is shown once the requests are
 * done. Screenshots go to target/screens/.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		// The location and the reverse-geocoding result are set before the login screen is built,
		// so they are already in place whenever the app asks for them.
		AppTestRunner.setLocation(45.1564, 10.7914);
		AppTestRunner.HostGeocoder.setFromLocation(AppTestRunner.HostGeocoder.address("Mantova", "Lombardia", 45.1564, 10.7914));
		ActivityController<LoginActivity> oLogin = Robolectric.buildActivity(LoginActivity.class).setup();
		screenshot(oLogin.get(), "1-login.png");

		ArrayList<View> oFound = new ArrayList<View>();
		oLogin.get().getWindow().getDecorView().findViewsWithText(oFound, "Start your trip", View.FIND_VIEWS_WITH_TEXT);
		oFound.get(0).performClick();
		// The login screen only records the MainActivity intent under the test runner. That intent
		// is replayed into a new controller, which keeps any extras the login screen put on it.
		Activity oMain = Robolectric.buildActivity(MainActivity.class, shadowOf(oLogin.get()).getNextStartedActivity()).setup().get();
		AppTestRunner.waitUntil(() -> DataModel.instance().coverObject() != null);
		// After the cover object arrives, a fixed 3 s wait gives the rest of Home time to draw.
		// The end time is computed once, so the lambda compares against a constant.
		long lEnd = System.currentTimeMillis() + 3000;
		AppTestRunner.waitUntil(() -> System.currentTimeMillis() > lEnd);
		screenshot(oMain, "2-home.png");

		// The user flips the magazine to its first page of articles
		AppTestRunner.findViews(oMain.getWindow().getDecorView(), FlipView.class).get(0).flipTo(1);
		long lFlipEnd = System.currentTimeMillis() + 1000;
		AppTestRunner.waitUntil(() -> System.currentTimeMillis() > lFlipEnd);
		screenshot(oMain, "3-home-articles.png");
	}

	/**
	 * Draws the activity's decor view at its laid-out size. A view that has not been measured has
	 * width or height 0, and createBitmap throws on that. The target/screens folder is created on
	 * first use, and existing files of the same name are overwritten.
	 */
	private static void screenshot(Activity oActivity, String szName) throws Exception
	{
		View oView = oActivity.getWindow().getDecorView();
		Bitmap oBitmap = Bitmap.createBitmap(oView.getWidth(), oView.getHeight(), Bitmap.Config.ARGB_8888);
		oView.draw(new android.graphics.Canvas(oBitmap));
		File oDir = new File("target/screens");
		oDir.mkdirs();
		try (FileOutputStream oOut = new FileOutputStream(new File(oDir, szName)))
		{
			oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		}
	}
}
