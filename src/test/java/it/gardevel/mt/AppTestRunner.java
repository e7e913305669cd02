package it.gardevel.mt;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's tests in Robolectric. Before any Application is created it starts the stand-in
 * server of stubs/ and points the JVM's HTTP proxy at it, so that the app's plain http:// requests
 * reach it.
 */
public class AppTestRunner extends RobolectricTestRunner
{
	static
	{
		int iPort = server.StubServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(iPort));
		System.setProperty("http.nonProxyHosts", "");
	}

	public AppTestRunner(Class<?> oTestClass) throws InitializationError
	{
		super(oTestClass);
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitUntil(BooleanSupplier oCondition)
	{
		long lEnd = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (oCondition.getAsBoolean()) return;
			if (System.currentTimeMillis() > lEnd) throw new AssertionError("Timed out waiting");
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
		oLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager oManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(oManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(oManager).simulateLocation(oLocation);
	}

	/**
	 * Starts the app from the launcher as a user does (LoginActivity, "Start your trip", then the
	 * MainActivity it opens) and returns once the login and Home's cover fetch are done.
	 */
	public static it.gardevel.mt.ui.activity.main.MainActivity startMainActivity()
	{
		android.app.Activity oLogin = org.robolectric.Robolectric.buildActivity(it.gardevel.mt.ui.activity.login.LoginActivity.class).setup().get();
		clickText(oLogin, "Start your trip");
		it.gardevel.mt.ui.activity.main.MainActivity oMain = org.robolectric.Robolectric.buildActivity(
			it.gardevel.mt.ui.activity.main.MainActivity.class, shadowOf(oLogin).getNextStartedActivity()).setup().get();
		// The launcher's start is followed: a test sees only what is started from here on
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		waitUntil(() -> it.gardevel.mt.core.datamodel.DataModel.instance().coverObject() != null);
		return oMain;
	}

	/**
	 * The first view of the activity's window that shows the text (a TextView, or the app's
	 * EllipsizingLabel, which draws its text itself), or null.
	 */
	public static android.view.View findText(android.app.Activity oActivity, String szText)
	{
		java.util.ArrayList<android.view.View> oFound = new java.util.ArrayList<>();
		oActivity.getWindow().getDecorView().findViewsWithText(oFound, szText, android.view.View.FIND_VIEWS_WITH_TEXT);
		if (!oFound.isEmpty()) return oFound.get(0);
		for (it.up.core.ui.control.EllipsizingLabel l : findViews(oActivity.getWindow().getDecorView(), it.up.core.ui.control.EllipsizingLabel.class))
			if (l.getText() != null && l.getText().contains(szText)) return l;
		return null;
	}

	/** Taps the first view of the activity's window that shows the text (see findText). */
	public static void clickText(android.app.Activity oActivity, String szText)
	{
		android.view.View oView = findText(oActivity, szText);
		if (oView == null) throw new AssertionError("No view shows \"" + szText + "\"");
		// As a touch does, the tap goes to the nearest view that takes clicks, or to the list row
		while (!oView.isClickable() && !(oView.getParent() instanceof android.widget.AdapterView) && oView.getParent() instanceof android.view.View)
			oView = (android.view.View) oView.getParent();
		if (!oView.isClickable() && oView.getParent() instanceof android.widget.AdapterView)
		{
			android.widget.AdapterView<?> oList = (android.widget.AdapterView<?>) oView.getParent();
			int iPosition = oList.getPositionForView(oView);
			oList.performItemClick(oView, iPosition, oList.getItemIdAtPosition(iPosition));
		}
		else
			oView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of the class in the tree under oRoot (oRoot included), in drawing order. */
	public static <T> java.util.List<T> findViews(android.view.View oRoot, Class<T> oClass)
	{
		java.util.ArrayList<T> aFound = new java.util.ArrayList<>();
		java.util.ArrayDeque<android.view.View> aToDo = new java.util.ArrayDeque<>();
		aToDo.add(oRoot);
		while (!aToDo.isEmpty())
		{
			android.view.View v = aToDo.removeFirst();
			if (oClass.isInstance(v)) aFound.add(oClass.cast(v));
			if (v instanceof android.view.ViewGroup)
				for (int i = ((android.view.ViewGroup) v).getChildCount() - 1; i >= 0; i--)
					aToDo.addFirst(((android.view.ViewGroup) v).getChildAt(i));
		}
		return aFound;
	}

	/**
	 * Taps a button of the main screen's toolbar, by its place among ToolbarView's children:
	 * 1 Check-in, 2 QR code and 3 Photo (the centre circle's buttons; the centre is opened first),
	 * 6 Explore, 7 Trip Plan, 8 On The Road, 9 Memories.
	 */
	public static void tapToolbar(it.gardevel.mt.ui.activity.main.MainActivity oMain, int iChild)
	{
		android.view.ViewGroup oContent = oMain.findViewById(android.R.id.content);
		android.view.ViewGroup oToolbar = ((it.gardevel.mt.ui.activity.main.MainActivity.MainView) oContent.getChildAt(0)).toolbarView();
		if (iChild >= 1 && iChild <= 3)
			oToolbar.getChildAt(5).performClick();
		oToolbar.getChildAt(iChild).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's camera app: one activity that takes ACTION_IMAGE_CAPTURE. */
	public static void installCamera()
	{
		android.content.pm.ResolveInfo oInfo = new android.content.pm.ResolveInfo();
		oInfo.activityInfo = new android.content.pm.ActivityInfo();
		oInfo.activityInfo.packageName = "com.example.camera";
		oInfo.activityInfo.name = "com.example.camera.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), oInfo);
	}

	/**
	 * Plays the camera that oActivity started (the latest activity started for a result): writes
	 * a photo into the file it was given (see writePhoto) and returns RESULT_OK to oActivity.
	 */
	public static void takePhoto(android.app.Activity oActivity) throws java.io.IOException
	{
		android.content.Intent oCamera = shadowOf(oActivity).getNextStartedActivityForResult().intent;
		if (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(oCamera.getAction())) throw new AssertionError("No camera: " + oCamera);
		android.net.Uri oOutput = oCamera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		writePhoto(new java.io.File(oOutput.getPath()));
		shadowOf(oActivity).receiveResult(oCamera, android.app.Activity.RESULT_OK, null);
	}

	/** A landscape 800x600 JPEG photo, its colours (no white) changing across it so that filters show. */
	public static void writePhoto(java.io.File oFile) throws java.io.IOException
	{
		android.graphics.Bitmap oBitmap = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 600; y++)
			for (int x = 0; x < 800; x++)
				oBitmap.setPixel(x, y, 0xff000000 | ((x * 255 / 800) << 16) | ((y * 255 / 600) << 8) | 0x60);
		try (java.io.FileOutputStream oOut = new java.io.FileOutputStream(oFile))
		{
			oBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, oOut);
		}
	}

	/**
	 * Opens a place's details as a user does: Explore, the category's row, then the search result
	 * that shows the title. Returns the place's ObjectView, whose toolbar buttons are, in
	 * findViews(oPlace, MultiImageButton.class) order: 0 walking tour, 1 favourites, 2 trip plan,
	 * 3 check-in, 4 share, 5 like.
	 */
	public static it.gardevel.mt.ui.fragment.object.ObjectView openPlace(it.gardevel.mt.ui.activity.main.MainActivity oMain, String szCategory, String szTitle)
	{
		tapToolbar(oMain, 6);
		clickText(oMain, szCategory);
		java.util.List<it.gardevel.mt.ui.fragment.search.SearchView> aSearch = findViews(oMain.getWindow().getDecorView(), it.gardevel.mt.ui.fragment.search.SearchView.class);
		android.widget.ListView oList = findViews(aSearch.get(aSearch.size() - 1), android.widget.ListView.class).get(0);
		waitUntil(() -> oList.getAdapter().getCount() > 0);
		for (int i = 0; i < oList.getAdapter().getCount(); i++)
		{
			android.view.View oRow = oList.getAdapter().getView(i, null, oList);
			boolean bFound = false;
			for (it.up.core.ui.control.EllipsizingLabel oLabel : findViews(oRow, it.up.core.ui.control.EllipsizingLabel.class))
				bFound |= szTitle.equals(oLabel.getText());
			if (bFound)
			{
				oList.performItemClick(oRow, i, oList.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				java.util.List<it.gardevel.mt.ui.fragment.object.ObjectView> aPlaces = findViews(oMain.getWindow().getDecorView(), it.gardevel.mt.ui.fragment.object.ObjectView.class);
				return aPlaces.get(aPlaces.size() - 1);
			}
		}
		throw new AssertionError("No result shows \"" + szTitle + "\"");
	}

	/** Long-presses a row of a place list (favourites, walking tour, trip plan) and picks the option. */
	public static void longPressRow(it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView oList, int iRow, String szOption)
	{
		oList.onItemLongClick(oList, null, iRow, iRow);
		android.app.AlertDialog oDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] aItems = shadowOf(oDialog).getItems();
		for (int i = 0; i < aItems.length; i++)
			if (aItems[i].toString().equals(szOption))
			{
				shadowOf(oDialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("No " + szOption + " among " + java.util.Arrays.toString(aItems));
	}

	/** The rows of a place list: header texts and place titles. */
	public static java.util.List<String> rows(it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView oList)
	{
		java.util.ArrayList<String> aRows = new java.util.ArrayList<>();
		for (it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListViewEntry e : oList.entries())
			aRows.add(e.dataObject == null ? e.text : e.dataObject.title);
		return aRows;
	}

	/** Taps the button with the text on the latest dialog and returns the dialog's message. */
	public static String answerDialog(String szButton)
	{
		android.app.AlertDialog oDialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (oDialog == null || !oDialog.isShowing()) throw new AssertionError("No dialog is showing");
		String szMessage = String.valueOf(shadowOf(oDialog).getMessage());
		for (int iButton : new int[] { android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL })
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
		android.app.AlertDialog oDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (oDialog == null || !oDialog.isShowing()) throw new AssertionError("No alert is showing");
		String szMessage = String.valueOf(shadowOf(oDialog).getMessage());
		oDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return szMessage;
	}

	/**
	 * Every test runs with the host's geocoder below. It is added here for all tests, not in a
	 * test's own @Config(shadows), which would make another Robolectric configuration (sandbox).
	 */
	@Override
	protected Class<?>[] getExtraShadows(org.junit.runners.model.FrameworkMethod oMethod)
	{
		Class<?>[] aShadows = super.getExtraShadows(oMethod);
		Class<?>[] aAll = java.util.Arrays.copyOf(aShadows, aShadows.length + 1);
		aAll[aShadows.length] = HostGeocoder.class;
		return aAll;
	}

	/**
	 * Presses Back. As the framework's Activity.onBackPressed does first, it pops the activity's
	 * fragment back stack (Robolectric's shadow of onBackPressed would only finish the activity),
	 * then lets the screen change finish. False when there was no pushed screen to pop.
	 */
	public static boolean pressBack(android.app.Activity oActivity)
	{
		boolean bPopped = oActivity.getFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		return bPopped;
	}

	/** The screen on top of the activity: the fragment attached last. */
	public static it.gardevel.mt.ui.fragment.BaseFragment topFragment(it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport oActivity)
	{
		java.util.List<it.gardevel.mt.ui.fragment.BaseFragment> aFragments = oActivity.attachedFragments();
		return aFragments.get(aFragments.size() - 1);
	}

	/** The action-bar item of the activity's current menu with the title, or null. */
	public static android.view.MenuItem menuItem(android.app.Activity oActivity, String szTitle)
	{
		android.view.Menu oMenu = shadowOf(oActivity).getOptionsMenu();
		for (int i = 0; oMenu != null && i < oMenu.size(); i++)
			if (szTitle.contentEquals(oMenu.getItem(i).getTitle()))
				return oMenu.getItem(i);
		return null;
	}

	/** Taps "Settings" in Home's action bar and returns the SecondaryActivity that it opens. */
	public static it.gardevel.mt.ui.activity.secondary.SecondaryActivity openSettings(it.gardevel.mt.ui.activity.main.MainActivity oMain)
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));    // the action bar follows the screen
		android.view.Menu oMenu = shadowOf(oMain).getOptionsMenu();
		for (int i = 0; i < oMenu.size(); i++)
			if (String.valueOf(oMenu.getItem(i).getTitle()).equals("Settings"))
				oMenu.performIdentifierAction(oMenu.getItem(i).getItemId(), 0);
		android.content.Intent oIntent = shadowOf(oMain).getNextStartedActivityForResult().intent;
		return org.robolectric.Robolectric.buildActivity(it.gardevel.mt.ui.activity.secondary.SecondaryActivity.class, oIntent).setup().get();
	}

	/**
	 * The host's geocoder. Robolectric's own ShadowGeocoder keeps its addresses per Geocoder, and
	 * the app makes a new Geocoder for every lookup, so this one answers every Geocoder with the
	 * addresses the running test set (none otherwise) and remembers the last position asked for.
	 */
	@org.robolectric.annotation.Implements(android.location.Geocoder.class)
	public static class HostGeocoder
	{
		private static volatile java.util.List<android.location.Address> s_aAddresses = new java.util.ArrayList<>();
		private static volatile Object s_oSetIn;    // the Application of the test that set them
		public static volatile double lastLatitude = Double.NaN, lastLongitude = Double.NaN;

		/** Sets the addresses every lookup of this test returns and forgets the last position asked for. */
		public static void setFromLocation(android.location.Address... aAddresses)
		{
			s_aAddresses = java.util.Arrays.asList(aAddresses);
			s_oSetIn = RuntimeEnvironment.getApplication();
			lastLatitude = lastLongitude = Double.NaN;
		}

		@org.robolectric.annotation.Implementation
		protected java.util.List<android.location.Address> getFromLocation(double dLatitude, double dLongitude, int iMaxResults)
		{
			lastLatitude = dLatitude;
			lastLongitude = dLongitude;
			java.util.List<android.location.Address> aAddresses = s_oSetIn == RuntimeEnvironment.getApplication() ? s_aAddresses : java.util.Collections.emptyList();
			return new java.util.ArrayList<>(aAddresses.subList(0, Math.min(iMaxResults, aAddresses.size())));
		}

		/** An address as a geocoder gives it: place, region and position. */
		public static android.location.Address address(String szLocality, String szAdminArea, double dLatitude, double dLongitude)
		{
			android.location.Address oAddress = new android.location.Address(java.util.Locale.getDefault());
			oAddress.setLocality(szLocality);
			oAddress.setAdminArea(szAdminArea);
			oAddress.setLatitude(dLatitude);
			oAddress.setLongitude(dLongitude);
			return oAddress;
		}
	}
}
