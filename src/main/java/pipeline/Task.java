/*
 * A unit of work run through a single method with no arguments and no result.
 */
package pipeline;

public interface Task {
	public void execute();
}
