/*
 * Task subtype with no members, used as the argument type of RequestQueue.addRequest.
 */
package it.up.core.net.request;

import it.up.core.tools.task.Task;

public abstract class Request extends Task {}
