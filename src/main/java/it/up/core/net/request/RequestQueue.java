/*
 * Gives TaskQueue request-named methods, each delegating straight to its task counterpart;
 * addRequest takes only Request objects.
 */
package it.up.core.net.request;

import it.up.core.tools.task.TaskQueue;

public class RequestQueue extends TaskQueue
{
	public int parallelRequestCount() { return parallelTaskCount(); }
	public void setParallelRequestCount(int iCount) { setParallelTaskCount(iCount); }
	public void abortAllRequests() { abortAllTasks(); }
	public void addRequest(Request oRequest) { addTask(oRequest); }
}
