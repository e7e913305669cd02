/*
 * Base for units of work that subclasses run through start and abort. Subclasses report progress
 * by calling setTaskState. The state begins as Pending, and each real change is passed to the
 * registered listeners by the method name onTaskStateChange, with the task as argument. destroy,
 * also reached from finalize, aborts a task that has not reached Finished, then empties and drops
 * the listener set.
 */
package it.up.core.tools.task;

import it.up.core.tools.ListenerSet;

public abstract class Task
{
	//================================================================================================================
	// TASK STATUS
	//================================================================================================================
	
	public enum TaskState
	{
		Pending, Running, Finished
	}
	
	//================================================================================================================

	private ListenerSet<OnTaskStateChangeListener> m_oOnTaskStateChangeListenerSet = new ListenerSet<OnTaskStateChangeListener>();
	/**
	 * Starts as Pending, and only setTaskState changes it, so subclasses own every transition.
	 */
	private TaskState m_eTaskState = TaskState.Pending;
	/**
	 * No range is enforced; TaskQueue places tasks with a larger value earlier in its pending
	 * list.
	 */
	private int m_iPriority = 0;
	
	
	//================================================================================================================
	// ABSTRACT INTERFACE
	//================================================================================================================
	
	
	public abstract boolean start();
	public abstract void abort();

	
	//================================================================================================================
	// LIFECYCLE 
	//================================================================================================================
	
	@Override
	public void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	public void destroy()
	{
		if (m_oOnTaskStateChangeListenerSet != null)
		{
			// Only a task not yet Finished is aborted, so a completed task is torn down without a
			// further abort call.
			if (m_eTaskState != TaskState.Finished)
				abort();
			
			m_oOnTaskStateChangeListenerSet.clear();
			// Nulling the set makes the outer check fail on later calls, so a second destroy, as
			// from finalize after an explicit call, does nothing.
			m_oOnTaskStateChangeListenerSet = null;
		}
	}
	

	public int priority()
	{
		return m_iPriority;
	}
	
	public void setPriority(int iPriority)
	{
		m_iPriority = iPriority;
	}
	
	public TaskState taskState()
	{
		return m_eTaskState;
	}
	
	
	//================================================================================================================
	// EVENT MANAGEMENT
	//================================================================================================================

	public interface OnTaskStateChangeListener
	{
		public void onTaskStateChange(Task oTask);
	}
	
		
	public void addOnTaskStateChangeListener(OnTaskStateChangeListener oListener)
	{
		m_oOnTaskStateChangeListenerSet.addListener(oListener);
	}
	
	public void removeOnTaskStateChangeListener(OnTaskStateChangeListener oListener)
	{
		m_oOnTaskStateChangeListenerSet.removeListener(oListener);
	}

	protected void setTaskState(TaskState eState)
	{
		// Setting the current state again is ignored, so listeners see only real transitions.
		if (m_eTaskState != eState)
		{
			m_eTaskState = eState;
			
			if (m_oOnTaskStateChangeListenerSet.hasListeners())
				m_oOnTaskStateChangeListenerSet.invokeMethodOnAllListeners("onTaskStateChange", this);
		}
	}
	
	
}
