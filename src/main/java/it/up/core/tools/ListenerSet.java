/*
 * Keeps a duplicate-free listener list, created lazily, and calls a named method on every listener
 * by reflection. invokeMethodOnAllListeners derives parameter classes from the argument objects
 * and resolves the method through lookupMethodDefinition for each run of same-class listeners. It
 * walks a snapshot, so callbacks may remove listeners mid-run, and stops at the first failure,
 * reporting it through its boolean result.
 */
package it.up.core.tools;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

/*
 *  Set of listeners implemented as an arraylist of type Listener.
 *  It is possible to add or remove listeners to this set and it is possible 
 *  to invoke a method on each listener in the set.
 */

public class ListenerSet<Listener>
{
	/**
	 * Null until the first addListener or listeners() call; every reader checks for that.
	 */
	private ArrayList<Listener> m_lListeners;
	
	public ListenerSet() { m_lListeners = null; }
	
	public void addListener(Listener oIf)
	{
		assert oIf != null;
		// Duplicates are detected with contains, so a listener equal to one already present is
		// ignored.
		if (m_lListeners == null) {
			m_lListeners = new ArrayList<Listener>();
			m_lListeners.add(oIf);
		} else if (!m_lListeners.contains(oIf))
			m_lListeners.add(oIf);
	}

	public void removeListener(Listener oIf)
	{
		assert oIf != null;
		if (m_lListeners != null)
			m_lListeners.remove(oIf);
	}
	
	public void clear()
	{
		if (m_lListeners != null)
			m_lListeners.clear();
	}

	public int count()
	{
		return m_lListeners == null ? 0 : m_lListeners.size();
	}
	
	public boolean hasListeners()
	{
		return m_lListeners != null && m_lListeners.size() > 0;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it affect the set directly.
	 */
	public ArrayList<Listener> listeners()
	{
		if (m_lListeners == null)
			m_lListeners = new ArrayList<Listener>();
		return m_lListeners;
	}
	
	/**
	 * Tries an exact public-method match first, then the first public method with the same name
	 * and parameter count whose declared types each accept the given class; returns null if
	 * neither exists.
	 */
	private Method lookupMethodDefinition(Class<?> oListenerClass, String szMethodName, Class<?>[] aParamClasses)
	{
		int iParamCount;
		Method [] aMethods;
		Method oMethod;

		oMethod = null; 
		
		try {
			oMethod = oListenerClass.getMethod(szMethodName, aParamClasses);
		} catch (NoSuchMethodException e) {
			oMethod = null;
		}
		
		// Listeners may be private classes: their public methods are made callable, as the Android
		// runtime allows without this.
		if (oMethod != null) {
			oMethod.setAccessible(true);
			return oMethod;
		}
			
		// No exact match: look for a method whose parameter types accept the given classes
		aMethods = oListenerClass.getMethods();
		
		iParamCount = aParamClasses.length;
		
		for(Method oCandidateMethod: aMethods) {
			if (oCandidateMethod.getName().equals(szMethodName)) {
				Class []aParamTypes = oCandidateMethod.getParameterTypes();
				if (aParamTypes != null && aParamTypes.length == iParamCount) {
					boolean bParamsMatch = true;
					for (int i = 0; i < iParamCount; i++) {
						// Argument classes come from getClass, so they are boxed types; a
						// parameter declared as a primitive such as int does not accept Integer
						// here.
						if (!aParamTypes[i].isAssignableFrom(aParamClasses[i])) {
							bParamsMatch = false;
							break;
						}
					}
					if (bParamsMatch) {
						oMethod = oCandidateMethod;
						break;
					}
				}
			}
		}
		
		if (oMethod != null)
			oMethod.setAccessible(true);
		return oMethod;
	}

	public boolean invokeMethodOnAllListeners(String szName, Object ...objects)
	{
		int iParamCount, iListenerCount;
		Listener oListener;
		Class<?> oLastListenerClass;
		Method oMethod;
		Class[] aClasses;
		ArrayList<Listener> aCopy;

		if (m_lListeners == null)
			return true;
		
		iListenerCount = m_lListeners.size();
		
		if (iListenerCount == 0)
			return true;
				
		if (objects == null)
			iParamCount = 0;
		else
			iParamCount = objects.length;

		aClasses = new Class[iParamCount];
		// Every argument must be non-null, since its class is read to choose the method.
		for (int i = 0; i < iParamCount; i++)
			aClasses[i] = objects[i].getClass();		

		oListener = m_lListeners.get(0);
		
		if (oListener == null) {
			Log.e("ListenerSet", String.format("Null listener at position 0"));
			return false;
		}	

		oLastListenerClass = oListener.getClass();
		
		// Resolved once and reused while consecutive listeners share the same class.
		oMethod = lookupMethodDefinition(oLastListenerClass, szName, aClasses);
		
		if(oMethod == null) {
			Log.e("ListenerSet", String.format("Failed to lookup method '%s' in class '%s'", szName, oListener.getClass().getName()));
			return false;
		} else if (iListenerCount == 1) {
			try {
				oMethod.invoke(oListener, objects);
				return true;
			} catch (Exception e) {
				Log.e("ListenerSet", String.format("Failed to invoke method '%s' in class '%s'", szName, oListener.getClass().getName()));
				e.printStackTrace();
				return false;
			}			
		} else {
			// Iterate over a copy, skipping listeners removed during the callbacks
			aCopy = new ArrayList<Listener>();
			aCopy.addAll(m_lListeners);			
			// Example: with listeners A, B and C, if A's callback removes B, the scan after A
			// skips B because the live list no longer holds it, and calls C. Listeners added
			// during callbacks are not called, since only the first iListenerCount snapshot
			// entries are visited.
			for (int i = 0; i < iListenerCount;) {
				try {
					oMethod.invoke(oListener, objects);
				} catch (Exception e) {
					Log.e("ListenerSet", String.format("Failed to invoke method '%s' in class '%s'", szName, oListener.getClass().getName()));
					e.printStackTrace();
					// A failing call ends the run, so later listeners are not invoked.
					return false;
				}
				int j;
				for (j = i+1; j < iListenerCount; j++) {
					oListener = aCopy.get(j);
					if (oListener != null && m_lListeners.contains(oListener))
						break;
				} 
				if (j >= iListenerCount)
					break;
				i = j;
				if (oListener.getClass() != oLastListenerClass) {
					oLastListenerClass = oListener.getClass();
					oMethod = lookupMethodDefinition(oLastListenerClass, szName, aClasses);
					if(oMethod == null) {
						Log.e("ListenerSet", String.format("Failed to lookup method '%s' in class '%s'", szName, oListener.getClass().getName()));
						return false;
					}
				}
			}
			return true;
		}
	}
}
