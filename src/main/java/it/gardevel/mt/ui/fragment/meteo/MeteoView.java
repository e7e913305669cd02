/*
 * Builds a swipeable pager of weather pages, one page per named coordinate pair. The constructor
 * fills an ordered descriptor list, starting with the last reverse-geocoded place if there is one
 * and then adding a fixed town list chosen by the application kind. It then hands itself to a
 * SimpleViewPager as the page provider. The pager asks for the page count and for views by
 * position. Each page view is built on its first request, stays in its descriptor for reuse, and
 * gets its cleanup call when the pager detaches it.
 */
package it.gardevel.mt.ui.fragment.meteo;

import android.content.Context;
import android.view.View;

import it.gardevel.mt.Globals;
import it.gardevel.mt.terredimantova2.R;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.ui.view.viewpager.SimpleViewPager;
import it.up.core.ui.view.viewpager.SimpleViewPagerPageProvider;

import java.util.ArrayList;

public class MeteoView extends GridLayoutView implements SimpleViewPagerPageProvider{
	private SimpleViewPager m_oViewPager = null;
	
	/**
	 * Pairs a location with its page view; the view stays null until the pager first asks for that
	 * position.
	 */
	private class MeteoViewPageDescriptor{
		MeteoLocation oLocation;
		MeteoPageView oView;
	}
	/**
	 * Order here is page order; duplicate names or coordinates are not filtered, so the same place
	 * can appear twice.
	 */
	private ArrayList<MeteoViewPageDescriptor> m_oDescriptors = new ArrayList<MeteoViewPageDescriptor>();
	
	@Override
	public void finalize() throws Throwable {
		cleanup();
		
		super.finalize();
	}
	public void cleanup(){
	}
	
	public MeteoView(Context context, MeteoFragment oFragment){
		super(context);
		// The reverse-geocoded place is added only when both the location and a non-empty name are
		// set, and it always becomes page 0.
		if (Globals.LastReverseGeocodedLocation != null && Globals.LastReverseGeocodedLocationName != null && Globals.LastReverseGeocodedLocationName.length() > 0){
			addDescriptor(Globals.LastReverseGeocodedLocationName, Globals.LastReverseGeocodedLocation.latitude, Globals.LastReverseGeocodedLocation.longitude);
		}
		
		// The two application-kind checks compare against different enum constants, so at most one
		// fixed town list is added.
		if (Globals.ApplicationKind == Globals.AppKind.TerreDiMantova){
			addDescriptor("Mantova", 45.156389, 10.791111);
			addDescriptor("Suzzara", 45.000000, 10.750000);
			addDescriptor("Viadana", 44.926667, 10.520000);
			addDescriptor("Porto Mantovano", 45.196667, 10.793889);
			addDescriptor("Curtatone", 45.150000, 10.716667);
			addDescriptor("Castel Goffredo", 45.297778, 10.475000);
			addDescriptor("Virgilio", 45.116667, 10.783333);
			addDescriptor("Goito", 45.250000, 10.666667);
			addDescriptor("Asola", 45.216667, 10.416667);
			addDescriptor("C. delle Stiviere", 45.400000, 10.500000);			
		}
		if (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga){
			addDescriptor("San Martino", 45.1, 10.5);
			addDescriptor("Bozzolo", 45.1, 10.483333);
			addDescriptor("Redondesco", 45.166667, 10.516667);
			addDescriptor("Rivarolo", 45.066667, 10.433333);
			addDescriptor("Sabbioneta", 44.999167, 10.489722);
			addDescriptor("Commessaggio", 45.033333, 10.550000);
			addDescriptor("Gazzuolo", 45.066667, 10.583333);
			addDescriptor("Marmirolo", 45.216667, 10.750000);
			addDescriptor("Mantova", 45.156389, 10.791111);
			addDescriptor("Motteggiana", 45.033333, 10.766667);
			addDescriptor("Castel d'Ario", 45.188889, 10.975556);
			addDescriptor("Revere", 45.050000, 11.133333);
			addDescriptor("Roncoferraro", 45.083333, 10.883333);
			addDescriptor("Villimpenta", 45.150000, 11.033333);
		}
		
		// Descriptors are added before this line, so the list is complete before the pager is
		// given this view as its page provider.
		m_oViewPager = new SimpleViewPager(context, this);
		m_oViewPager.setBackgroundResource(R.drawable.diary_background);
		
		addView(m_oViewPager, 0, 0);
	}
	/**
	 * Adds a page at the end of the list with no view yet, so the view is built lazily by
	 * createPagerView.
	 */
	public void addDescriptor(String szLocation, double dLat, double dLong){
		MeteoViewPageDescriptor d = new MeteoViewPageDescriptor();
		d.oLocation = new MeteoLocation();
		d.oLocation.szLocation = szLocation;
		d.oLocation.dLatitude = dLat;
		d.oLocation.dLongitude = dLong;
		d.oView = null;
		m_oDescriptors.add(d);
	}
	@Override
	public int getPagerPageCount() {
		return m_oDescriptors.size();
	}
	@Override
	public View createPagerView(int iPosition) {
		// Out-of-range positions, including negatives, return null instead of throwing.
		if (iPosition>=0 && iPosition<m_oDescriptors.size()){
			MeteoViewPageDescriptor d = m_oDescriptors.get(iPosition);
			if (d != null){
				// page views are created lazily and reused
				if (d.oView == null){
					d.oView = new MeteoPageView(getContext());
					d.oView.setLocation(d.oLocation);
				}
				return d.oView;
			}
		}
		return null;
	}
	@Override
	public int getPagerViewPosition(View oView) {
		// Matches by reference, not equality; returns -1 when the view belongs to no descriptor.
		int s = m_oDescriptors.size();
		for(int i=0;i<s;i++){
			MeteoViewPageDescriptor d = m_oDescriptors.get(i);
			if (d.oView == oView) return i;
		}
		return -1;
	}
	@Override
	public void pagerViewDetached(View oView, int iPosition) {
		// The exact class is compared, so a subclass of MeteoPageView would not get its cleanup
		// call here.
		if (oView.getClass() == MeteoPageView.class){
			((MeteoPageView) oView).cleanup();
		}
	}
}
