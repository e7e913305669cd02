/*
 * Holds process-wide settings as public static fields and methods: build switches, service
 * addresses and keys, and fixed values such as the call-centre number. The lower fields are
 * hand-off slots that screens write and read, so a value lives until it is overwritten or the
 * process ends. All of them are plain statics with no locking, shared by everything in the
 * process.
 */
package it.gardevel.mt;

import com.facebook.model.GraphUser;

import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.up.core.location.LatLong;

import java.io.File;

/**
 * The app's settings, and the objects and files that one screen hands on to the next.
 */
public class Globals
{
	public enum AppKind
	{
		TerreDiMantova, ReggeDeiGonzaga
	};

	// The kind whose name is the package's
	public static AppKind			ApplicationKind = AppKind.TerreDiMantova;

	public static boolean			EnableLogging = false;
	public static boolean			EnableAugmentedRealityTesting = false;
	public static boolean			TurnScreenOnOnStartup = false;

	public static String			GardevelDataServiceLoginURL = "http://data.gardevel.example/api/login/";
	public static String			GardevelOnlineMapTilesBaseURL = "http://tiles.gardevel.example/online/";
	public static String			GardevelOfflineMapTilesBaseURL = "http://tiles.gardevel.example/offline/";
	public static String			GardevelDiaryPublicBaseURL = "http://data.gardevel.example/diario";
	public static String			OpenWeatherMapsAPIKey = "YOUR_API_KEY";

	/**
	 * The data service address comes from a method while the login and tile addresses are fields,
	 * so only the fields can be reassigned at run time.
	 */
	public static String gardevelDataServiceAPIURL()
	{
		return "http://data.gardevel.example/api";
	}

	public static String callCenterNumber()
	{
		return "+390376000000";
	}

	public static int actionBarColor()
	{
		return 0xFF00695C;
	}

	public static String googleAnalyticsTrackingId()
	{
		return "UA-00000000-1";
	}

	public static GraphUser			FacebookUser = null;

	// Hand-offs between screens
	public static String			SecondaryActivityStartupAction = null;
	/**
	 * The class itself never resets these slots, so a reader can see a value left from an earlier
	 * hand-off.
	 */
	public static DataModelObject	CheckInViewStartupObject = null;
	public static File				CheckInViewStartupPhotoFile = null;
	public static File				PhotoEditViewStartupPhotoFile = null;
	public static File				LastCapturedPhotoFile = null;
	public static File				LastEditedPhotoFile = null;
	public static DataModelObject	LastSelectedObjectInSearchView = null;
	public static DataModelObject	LastObjectScannedByQRCodeActivity = null;
	public static LatLong			LastReverseGeocodedLocation = null;
	public static String			LastReverseGeocodedLocationName = null;
}
