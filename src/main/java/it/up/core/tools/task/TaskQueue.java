package it.up.core.tools.task;

import java.util.ArrayList;
import java.util.Collections;

//==============================================================================================================

/**
 * A TaskQueue holds a list of Task instances and executes them by priority, with the specified
 * parallelism. Tasks may be added at any time.
 *
 */
public class TaskQueue implements Task.OnTaskStateChangeListener
{
	
	//==============================================================================================================
	// DATA AND ACCESSORS

	// Number of tasks that may be run in parallel
	private int m_iParallelTaskCount = 3;
	
	/**
	 * False while the queue is starting or aborting tasks. State changes reported from inside
	 * start() or abort() then do not start more tasks in the middle of that loop.
	 */
	private boolean m_bMayStartPendingTasks = true;
	
	private ArrayList<Task> m_oPendingTasks = new ArrayList<Task>();
	private ArrayList<Task> m_oActiveTasks = new ArrayList<Task>();
	

	//==============================================================================================================
	// LIFECYCLE
	
	@Override
	public void finalize()
	{
		destroy();
	}
	

	public void destroy()
	{
		abortAllTasks();
		
		m_oPendingTasks = null;
		m_oActiveTasks = null;
	}
	
	
	public int parallelTaskCount()
	{
		return m_iParallelTaskCount;
	}
	
	public void setParallelTaskCount(int iCount)
	{
		m_iParallelTaskCount = iCount;
	}
	
	
	/**
	 * Both lists are copied and cleared before any abort(). A callback that removes a task then
	 * cannot disturb the iteration, and no pending task gets started while the abort runs.
	 */
	public void abortAllTasks()
	{
		m_bMayStartPendingTasks = false;
		
		ArrayList<Task> oCopy = new ArrayList<Task>();
		oCopy.addAll(m_oPendingTasks);
		oCopy.addAll(m_oActiveTasks);
				
		m_oPendingTasks.clear();
		m_oActiveTasks.clear();
		
		int c = oCopy.size();
		for(int i=0; i<c; ++i)
		{
			Task t = oCopy.get(i);
			if (t != null)
			{
				t.abort();
			}
		}
		
		m_bMayStartPendingTasks = true;
	}
	
	/**
	 * Null is ignored. The new task moves ahead only past strictly lower priorities, so equal
	 * priorities keep arrival order. Example: with [5,3,3], adding 4 gives [5,4,3,3].
	 */
	public void addTask(Task oTask)
	{
		if (oTask != null)
		{
			m_oPendingTasks.add(oTask);

			// Sort by priority
			for(
					int i = m_oPendingTasks.size() - 1;
					i > 0 &&
						oTask.priority() > m_oPendingTasks.get(i - 1).priority();
					--i
			)
			{
				Collections.swap(m_oPendingTasks, i, i - 1);
			}
			
			maybeStartPendingTasks();
		}
	}
	
	/**
	 * The task is listed as active and observed before start(). A task that finishes synchronously
	 * inside start() is then removed properly. The return value of start() is ignored. With a
	 * parallel count of 0 or less, nothing starts.
	 */
	public void maybeStartPendingTasks()
	{
		m_bMayStartPendingTasks = false;
		
		while (
				m_oActiveTasks.size() < m_iParallelTaskCount &&
				m_oPendingTasks.size() >= 1
		)
		{
			Task d = m_oPendingTasks.remove(0);
			d.addOnTaskStateChangeListener(this);
			m_oActiveTasks.add(d);
			
			d.start();
		}
		
		m_bMayStartPendingTasks = true;
	}


	@Override
	public void onTaskStateChange(Task oTask)
	{
		// Remove task from pending list if it gets aborted before being started
		m_oPendingTasks.remove(oTask);
		
		// A destroyed task has its listeners cleared, so it is never reported again.
		if (oTask.taskState() == Task.TaskState.Finished)
		{
			// Remove task from active list if it is finished
			m_oActiveTasks.remove(oTask);
			
			// Free task
			oTask.destroy();
		}

		if (m_bMayStartPendingTasks)
			maybeStartPendingTasks();
	}

	
}
