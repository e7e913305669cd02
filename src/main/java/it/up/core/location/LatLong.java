package it.up.core.location;

import it.up.core.math.MathUtils;

/**
 * Coordinates are in degrees and the fields are public and mutable.
 */
public class LatLong
{
	/**
	 * Both distance formulas scale linearly with this radius.
	 */
	public static final int EARTH_MEAN_RADIUS_IN_KM = 6371;

	public double latitude;
	public double longitude;

	/**
	 * @param lat latitude in degrees
	 * @param lon longitude in degrees
	 */
	public LatLong( double lat, double lon )
	{
		latitude = lat;
		longitude = lon;
	}

	/**
	 * @return distance in kilometers
	 */
	static public double distanceInKm( double dLatitude1, double dLongitude1, double dLatitude2, double dLongitude2 )
	{
		// Haversine formula: a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2). For example, 1°
		// of latitude along a meridian gives 6371·π/180 ≈ 111.19 km.
		double dSinHalfLatDiff =
			Math.sin( MathUtils.deg2Rad(dLatitude2 - dLatitude1) / 2 );

		double dSinHalfLonDiff =
			Math.sin( MathUtils.deg2Rad(dLongitude2 - dLongitude1) / 2 );

		double dLat1Rad =
			MathUtils.deg2Rad(dLatitude1);

		double dLat2Rad =
			MathUtils.deg2Rad(dLatitude2);

		double dA =
			dSinHalfLatDiff * dSinHalfLatDiff +
			dSinHalfLonDiff * dSinHalfLonDiff * Math.cos( dLat1Rad ) * Math.cos( dLat2Rad );

		// The central angle lies in radians between 0 and π, so the result stays within about
		// 6371·π ≈ 20015 km.
		double dAngularDistance =
			2 * Math.atan2( Math.sqrt(dA), Math.sqrt( 1 - dA ) );

		return
			EARTH_MEAN_RADIUS_IN_KM * dAngularDistance;
	}
	
	/**
	 * @return distance in kilometers
	 * 
	 * fast but less accurate distance calculation between latitude/longitude using an equirectangular projection,
	 * that is simply taking the pythagorean theorem on the latitude/longitude coordinates variation.
	 */
	static public double fastDistanceInKm( double dLatitude1, double dLongitude1, double dLatitude2, double dLongitude2 )
	{
		double dLat1 =
			MathUtils.deg2Rad( dLatitude1 );

		double dLon1 =
			MathUtils.deg2Rad( dLongitude1 );

		double dLat2 =
			MathUtils.deg2Rad( dLatitude2 );

		double dLon2 =
			MathUtils.deg2Rad( dLongitude2 );

		// The longitude difference is scaled by the cosine of the mean latitude because meridians
		// converge. At 60° latitude, 1° of longitude counts as half, about 55.6 km.
		double x =
			( dLon2 - dLon1 ) *
			Math.cos( ( dLat1 + dLat2 ) / 2 );

		double y =
			dLat2 - dLat1;

		return
			Math.sqrt( x * x + y * y ) *
			EARTH_MEAN_RADIUS_IN_KM;
	}
	
	/**
	 * @return distance in kilometers
	 */
	public double distanceInKm( double dLat, double dLong )
	{
		return
			distanceInKm( latitude, longitude, dLat, dLong );
	}
	
	/**
	 * @return distance in kilometers
	 * 
	 * fast but less accurate distance calculation between latitude/longitude using an equirectangular projection,
	 * that is simply taking the pythagorean theorem on the latitude/longitude coordinates variation.
	 */
	public double fastDistanceInKm( double dLat, double dLong )
	{
		return
			fastDistanceInKm( latitude, longitude, dLat, dLong );
	}
	
	/**
	 * @return distance in kilometers
	 */
	public double distanceInKm( LatLong ll )
	{
		return
			distanceInKm( latitude, longitude, ll.latitude, ll.longitude );
	}
	
	/**
	 * @return distance in kilometers
	 * 
	 * fast but less accurate distance calculation between latitude/longitude using an equirectangular projection,
	 * that is simply taking the pythagorean theorem on the latitude/longitude coordinates variation.
	 */
	public double fastDistanceInKm( LatLong ll )
	{
		return
				fastDistanceInKm( latitude, longitude, ll.latitude, ll.longitude );
	}
}
