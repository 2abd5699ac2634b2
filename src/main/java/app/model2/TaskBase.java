package app.model2;

/**
 * Base of the items a scan task produces; state tells how far the item's work has come.
 */
public class TaskBase {

	public TaskState state;
}
