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
}
