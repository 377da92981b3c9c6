package task;

/**
 * Base of the app's tasks: the outcome and the result of the last run stay on the task.
 */
public abstract class BaseTask {
    protected final String id;
    protected boolean cancelled;
    protected boolean succeeded;
    protected Object resultData;

    public BaseTask(String id) {
        this.id = id;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
