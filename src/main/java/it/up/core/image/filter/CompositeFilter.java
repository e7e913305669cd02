/*
 * Chains filters in insertion order, feeding each filter's output into the next and recycling
 * intermediate bitmaps once they are replaced. The list starts null and is created on the first
 * addFilter call; every constructor just calls addFilter in argument order.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class CompositeFilter extends Filter{
	private ArrayList<Filter> m_aFilters = null;
	
	
	
	public CompositeFilter(){
		
	}
	
	
	public CompositeFilter(Filter f1){
		addFilter(f1);
	}
	
	
	
	public CompositeFilter(Filter f1,Filter f2){
		addFilter(f1);
		addFilter(f2);
	}
	

	public CompositeFilter(Filter f1,Filter f2,Filter f3){
		addFilter(f1);
		addFilter(f2);
		addFilter(f3);
	}
	
	
	public CompositeFilter(Filter f1,Filter f2,Filter f3,Filter f4){
		addFilter(f1);
		addFilter(f2);
		addFilter(f3);
		addFilter(f4);
	}
	
	
	public CompositeFilter(Filter f1,Filter f2,Filter f3,Filter f4,Filter f5){
		addFilter(f1);
		addFilter(f2);
		addFilter(f3);
		addFilter(f4);
		addFilter(f5);
	}
	

	public void addFilter(Filter f){
		if (m_aFilters == null)
			m_aFilters = new ArrayList<Filter>();
		m_aFilters.add(f);
	}
	
	
	@Override
	public Bitmap apply(Bitmap src){
		// With no filters the input itself is returned, so a caller must not treat the result as a
		// separate copy.
		if (m_aFilters == null || m_aFilters.size() < 1)
			return src;
		
		Bitmap dst = src;
		Bitmap tmp;
		// For filters A and B that return new bitmaps a and b: after A nothing is recycled since
		// dst is src; after B, a is recycled and b returned.
		for(Filter f : m_aFilters){
			tmp = f.apply(dst);
			// Recycle intermediate results only, never the input or a bitmap passed through unchanged
			if (dst != src && dst != tmp){
				dst.recycle();
			}
			dst = tmp;
		}
		
		return dst;
	}


}
