/*
 * Runs the app's Robolectric tests against a local stub server and gives them helpers that act as
 * a user does. A static block starts the server and sets the HTTP proxy before any test class
 * runs, and getExtraShadows adds HostGeocoder to every test. The helpers drive screens by visible
 * text, toolbar position and dialog buttons, and idle the main looper after each action so that
 * posted work has run before the test checks anything. waitUntil covers asynchronous loads by
 * idling and polling until a condition holds.
 */
package it.gardevel.mt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.login.LoginActivity;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.gardevel.mt.ui.fragment.object.ObjectView;
import it.gardevel.mt.ui.fragment.search.SearchView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListViewEntry;
import it.up.core.ui.control.EllipsizingLabel;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's tests in Robolectric. Before any Application is created it starts the stand-in
 * server of stubs/ and points the JVM's HTTP proxy at it, so that the app's plain http:// requests
 * reach it.
 */
public class AppTestRunner extends RobolectricTestRunner
{
	/**
	 * Runs once, when the runner class loads, before any test creates the Application, so the
	 * login request from onCreate already goes through the proxy.
	 */
	static
	{
		int iPort = server.StubServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(iPort));
		// An empty list overrides the default that skips localhost, so every http host goes
		// through the proxy; https connections do not use these properties.
		System.setProperty("http.nonProxyHosts", "");
	}

	public AppTestRunner(Class<?> oTestClass) throws InitializationError
	{
		super(oTestClass);
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitUntil(BooleanSupplier oCondition)
	{
		// The deadline uses the wall clock, not the looper's, so background work such as network
		// requests is given real time.
		long lEnd = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (oCondition.getAsBoolean()) return;
			if (System.currentTimeMillis() > lEnd) throw new AssertionError("Timed out waiting");
			// The short sleep lets other threads progress between idles of the main looper.
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	/** Gives the device a GPS fix, as the host's location service would. */
	public static void setLocation(double dLatitude, double dLongitude)
	{
		Location oLocation = new Location(LocationManager.GPS_PROVIDER);
		oLocation.setLatitude(dLatitude);
		oLocation.setLongitude(dLongitude);
		oLocation.setAccuracy(5);
		oLocation.setTime(System.currentTimeMillis());
		// The fix is stamped with the current wall and elapsed-realtime clocks, with a 5 m
		// accuracy.
		oLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager oManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the location is simulated.
		shadowOf(oManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(oManager).simulateLocation(oLocation);
	}

	/**
	 * Starts the app from the launcher as a user does (LoginActivity, "Start your trip", then the
	 * MainActivity it opens) and returns once the login and Home's cover fetch are done.
	 */
	public static MainActivity startMainActivity()
	{
		// setup runs the activity through create, start and resume.
		Activity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		clickText(oLogin, "Start your trip");
		// MainActivity is built from the intent LoginActivity started, so it gets whatever that
		// intent carries.
		MainActivity oMain = Robolectric.buildActivity(
			MainActivity.class, shadowOf(oLogin).getNextStartedActivity()).setup().get();
		// The launcher's start is followed: a test sees only what is started from here on
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The cover object is set only once the data model has loaded it, which needs the login
		// done.
		waitUntil(() -> DataModel.instance().coverObject() != null);
		return oMain;
	}

	/**
	 * The first view of the activity's window that shows the text (a TextView, or the app's
	 * EllipsizingLabel, which draws its text itself), or null.
	 */
	public static View findText(Activity oActivity, String szText)
	{
		ArrayList<View> oFound = new ArrayList<>();
		// findViewsWithText matches text that contains szText, ignoring case; the EllipsizingLabel
		// fallback below is case-sensitive.
		oActivity.getWindow().getDecorView().findViewsWithText(oFound, szText, View.FIND_VIEWS_WITH_TEXT);
		if (!oFound.isEmpty()) return oFound.get(0);
		for (EllipsizingLabel l : findViews(oActivity.getWindow().getDecorView(), EllipsizingLabel.class))
			if (l.getText() != null && l.getText().contains(szText)) return l;
		return null;
	}

	/** Taps the first view of the activity's window that shows the text (see findText). */
	public static void clickText(Activity oActivity, String szText)
	{
		View oView = findText(oActivity, szText);
		if (oView == null) throw new AssertionError("No view shows \"" + szText + "\"");
		// As a touch does, the tap goes to the nearest view that takes clicks, or to the list row
		while (!oView.isClickable() && !(oView.getParent() instanceof AdapterView) && oView.getParent() instanceof View)
			oView = (View) oView.getParent();
		if (!oView.isClickable() && oView.getParent() instanceof AdapterView)
		{
			AdapterView<?> oList = (AdapterView<?>) oView.getParent();
			int iPosition = oList.getPositionForView(oView);
			oList.performItemClick(oView, iPosition, oList.getItemIdAtPosition(iPosition));
		}
		else
			oView.performClick();
		// Idling runs what the click posted, such as a fragment change, before the test checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of the class in the tree under oRoot (oRoot included), in drawing order. */
	public static <T> List<T> findViews(View oRoot, Class<T> oClass)
	{
		ArrayList<T> aFound = new ArrayList<>();
		ArrayDeque<View> aToDo = new ArrayDeque<>();
		// Children are pushed in reverse at the front, so child 0 is visited first and a parent
		// comes before its children.
		aToDo.add(oRoot);
		while (!aToDo.isEmpty())
		{
			View v = aToDo.removeFirst();
			if (oClass.isInstance(v)) aFound.add(oClass.cast(v));
			if (v instanceof ViewGroup)
				for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--)
					aToDo.addFirst(((ViewGroup) v).getChildAt(i));
		}
		return aFound;
	}

	/**
	 * Taps a button of the main screen's toolbar, by its place among ToolbarView's children:
	 * 1 Check-in, 2 QR code and 3 Photo (the centre circle's buttons; the centre is opened first),
	 * 6 Explore, 7 Trip Plan, 8 On The Road, 9 Memories.
	 */
	public static void tapToolbar(MainActivity oMain, int iChild)
	{
		ViewGroup oContent = oMain.findViewById(android.R.id.content);
		ViewGroup oToolbar = ((MainActivity.MainView) oContent.getChildAt(0)).toolbarView();
		if (iChild >= 1 && iChild <= 3)
			oToolbar.getChildAt(5).performClick();
		oToolbar.getChildAt(iChild).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's camera app: one activity that takes ACTION_IMAGE_CAPTURE. */
	public static void installCamera()
	{
		// Registering the ResolveInfo lets a query for ACTION_IMAGE_CAPTURE find an activity.
		ResolveInfo oInfo = new ResolveInfo();
		oInfo.activityInfo = new ActivityInfo();
		oInfo.activityInfo.packageName = "com.example.camera";
		oInfo.activityInfo.name = "com.example.camera.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), oInfo);
	}

	/**
	 * Plays the camera that oActivity started (the latest activity started for a result): writes
	 * a photo into the file it was given (see writePhoto) and returns RESULT_OK to oActivity.
	 */
	public static void takePhoto(Activity oActivity) throws IOException
	{
		// Taking the next started-for-result intent consumes it, so calling this twice needs two
		// camera starts.
		Intent oCamera = shadowOf(oActivity).getNextStartedActivityForResult().intent;
		if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(oCamera.getAction())) throw new AssertionError("No camera: " + oCamera);
		Uri oOutput = oCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output Uri's path is written as a file, so the app must pass a file Uri.
		writePhoto(new File(oOutput.getPath()));
		// The result carries no data intent; the app finds the photo only in the file it named.
		shadowOf(oActivity).receiveResult(oCamera, Activity.RESULT_OK, null);
	}

	/** A landscape 800x600 JPEG photo, its colours (no white) changing across it so that filters show. */
	public static void writePhoto(File oFile) throws IOException
	{
		Bitmap oBitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 600; y++)
			for (int x = 0; x < 800; x++)
				oBitmap.setPixel(x, y, 0xff000000 | ((x * 255 / 800) << 16) | ((y * 255 / 600) << 8) | 0x60);
		try (FileOutputStream oOut = new FileOutputStream(oFile))
		{
			// Quality 95 on a 0 to 100 scale.
			oBitmap.compress(Bitmap.CompressFormat.JPEG, 95, oOut);
		}
	}

	/**
	 * Opens a place's details as a user does: Explore, the category's row, then the search result
	 * that shows the title. Returns the place's ObjectView, whose toolbar buttons are, in
	 * findViews(oPlace, MultiImageButton.class) order: 0 walking tour, 1 favourites, 2 trip plan,
	 * 3 check-in, 4 share, 5 like.
	 */
	public static ObjectView openPlace(MainActivity oMain, String szCategory, String szTitle)
	{
		tapToolbar(oMain, 6);
		clickText(oMain, szCategory);
		// Several SearchViews may be attached; the last one found is the one just opened.
		List<SearchView> aSearch = findViews(oMain.getWindow().getDecorView(), SearchView.class);
		ListView oList = findViews(aSearch.get(aSearch.size() - 1), ListView.class).get(0);
		// Results arrive asynchronously, so the rows are read only once the adapter has some.
		waitUntil(() -> oList.getAdapter().getCount() > 0);
		for (int i = 0; i < oList.getAdapter().getCount(); i++)
		{
			// Each row is built anew with getView to read its labels, and that built row is what
			// the click below receives.
			View oRow = oList.getAdapter().getView(i, null, oList);
			boolean bFound = false;
			for (EllipsizingLabel oLabel : findViews(oRow, EllipsizingLabel.class))
				bFound |= szTitle.equals(oLabel.getText());
			if (bFound)
			{
				oList.performItemClick(oRow, i, oList.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				List<ObjectView> aPlaces = findViews(oMain.getWindow().getDecorView(), ObjectView.class);
				return aPlaces.get(aPlaces.size() - 1);
			}
		}
		throw new AssertionError("No result shows \"" + szTitle + "\"");
	}

	/** Long-presses a row of a place list (favourites, walking tour, trip plan) and picks the option. */
	public static void longPressRow(DataModelObjectListView oList, int iRow, String szOption)
	{
		// The long press is called directly, with no view and the row index as id.
		oList.onItemLongClick(oList, null, iRow, iRow);
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] aItems = shadowOf(oDialog).getItems();
		for (int i = 0; i < aItems.length; i++)
			if (aItems[i].toString().equals(szOption))
			{
				shadowOf(oDialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// The message lists the offered options to show which names were there.
		throw new AssertionError("No " + szOption + " among " + Arrays.toString(aItems));
	}

	/** The rows of a place list: header texts and place titles. */
	public static List<String> rows(DataModelObjectListView oList)
	{
		ArrayList<String> aRows = new ArrayList<>();
		for (DataModelObjectListViewEntry e : oList.entries())
			aRows.add(e.dataObject == null ? e.text : e.dataObject.title);
		return aRows;
	}

	/** Taps the button with the text on the latest dialog and returns the dialog's message. */
	public static String answerDialog(String szButton)
	{
		AlertDialog oDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (oDialog == null || !oDialog.isShowing()) throw new AssertionError("No dialog is showing");
		// String.valueOf turns a dialog without a message into "null".
		String szMessage = String.valueOf(shadowOf(oDialog).getMessage());
		// Buttons are tried in this order and compared whole with contentEquals, so "OK" does not
		// match "Ok".
		for (int iButton : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
			if (oDialog.getButton(iButton) != null && szButton.contentEquals(oDialog.getButton(iButton).getText()))
			{
				oDialog.getButton(iButton).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return szMessage;
			}
		throw new AssertionError("No button \"" + szButton + "\" on the dialog \"" + szMessage + "\"");
	}

	/** Closes the latest alert with its first button and returns its message. */
	public static String closeAlert()
	{
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		if (oDialog == null || !oDialog.isShowing()) throw new AssertionError("No alert is showing");
		String szMessage = String.valueOf(shadowOf(oDialog).getMessage());
		// Only the positive button is pressed; an alert without one gives a NullPointerException.
		oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return szMessage;
	}

	/**
	 * Every test runs with the host's geocoder below. It is added here for all tests, not in a
	 * test's own @Config(shadows), which would make another Robolectric configuration (sandbox).
	 */
	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod oMethod)
	{
		Class<?>[] aShadows = super.getExtraShadows(oMethod);
		// The array is copied one slot longer so Robolectric's own extra shadows stay.
		Class<?>[] aAll = Arrays.copyOf(aShadows, aShadows.length + 1);
		aAll[aShadows.length] = HostGeocoder.class;
		return aAll;
	}

	/**
	 * Presses Back. As the framework's Activity.onBackPressed does first, it pops the activity's
	 * fragment back stack (Robolectric's shadow of onBackPressed would only finish the activity),
	 * then lets the screen change finish. False when there was no pushed screen to pop.
	 */
	public static boolean pressBack(Activity oActivity)
	{
		boolean bPopped = oActivity.getFragmentManager().popBackStackImmediate();
		// Idling for a second of looper time lets screen-change animations and delayed posts
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return bPopped;
	}

	/** The screen on top of the activity: the fragment attached last. */
	public static BaseFragment topFragment(BaseActivityLevel5WithFragmentSupport oActivity)
	{
		List<BaseFragment> aFragments = oActivity.attachedFragments();
		// With no attached fragment the index is -1 and get throws.
		return aFragments.get(aFragments.size() - 1);
	}

	/** The action-bar item of the activity's current menu with the title, or null. */
	public static MenuItem menuItem(Activity oActivity, String szTitle)
	{
		Menu oMenu = shadowOf(oActivity).getOptionsMenu();
		// With no menu the loop does not run and null is returned.
		for (int i = 0; oMenu != null && i < oMenu.size(); i++)
			if (szTitle.contentEquals(oMenu.getItem(i).getTitle()))
				return oMenu.getItem(i);
		return null;
	}

	/** Taps "Settings" in Home's action bar and returns the SecondaryActivity that it opens. */
	public static SecondaryActivity openSettings(MainActivity oMain)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));    // the action bar follows the screen
		// The item is found by its title, so with no "Settings" item this throws a
		// NullPointerException.
		shadowOf(oMain).getOptionsMenu().performIdentifierAction(menuItem(oMain, "Settings").getItemId(), 0);
		// Settings opens for a result, so its intent is taken from the started-for-result list.
		Intent oIntent = shadowOf(oMain).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SecondaryActivity.class, oIntent).setup().get();
	}

	/**
	 * The host's geocoder. Robolectric's own ShadowGeocoder keeps its addresses per Geocoder, and
	 * the app makes a new Geocoder for every lookup, so this one answers every Geocoder with the
	 * addresses the running test set (none otherwise) and remembers the last position asked for.
	 */
	@Implements(Geocoder.class)
	public static class HostGeocoder
	{
		/**
		 * Volatile so a lookup on another thread sees what the test thread last set.
		 */
		private static volatile List<Address> s_aAddresses = new ArrayList<>();
		/**
		 * Robolectric makes a new Application per test, so comparing it against the current one
		 * stops addresses set by an earlier test from being returned.
		 */
		private static volatile Object s_oSetIn;    // the Application of the test that set them
		public static volatile double lastLatitude = Double.NaN, lastLongitude = Double.NaN;

		/** Sets the addresses every lookup of this test returns and forgets the last position asked for. */
		public static void setFromLocation(Address... aAddresses)
		{
			s_aAddresses = Arrays.asList(aAddresses);
			s_oSetIn = RuntimeEnvironment.getApplication();
			lastLatitude = lastLongitude = Double.NaN;
		}

		@Implementation
		protected List<Address> getFromLocation(double dLatitude, double dLongitude, int iMaxResults)
		{
			lastLatitude = dLatitude;
			lastLongitude = dLongitude;
			List<Address> aAddresses = s_oSetIn == RuntimeEnvironment.getApplication() ? s_aAddresses : Collections.emptyList();
			// With 3 addresses and iMaxResults 1 only the first is returned, in a new list, so the
			// caller gets a modifiable copy rather than the fixed-size stored list.
			return new ArrayList<>(aAddresses.subList(0, Math.min(iMaxResults, aAddresses.size())));
		}

		/** An address as a geocoder gives it: place, region and position. */
		public static Address address(String szLocality, String szAdminArea, double dLatitude, double dLongitude)
		{
			// The address takes the default locale, as the app's own Geocoder calls would see it.
			Address oAddress = new Address(Locale.getDefault());
			oAddress.setLocality(szLocality);
			oAddress.setAdminArea(szAdminArea);
			oAddress.setLatitude(dLatitude);
			oAddress.setLongitude(dLongitude);
			return oAddress;
		}
	}
}
