package callback;

import task.BaseTask;

/**
 * Told how a task ended.
 */
public interface TaskListener {
    void onSuccess(BaseTask task);

    void onFailure(BaseTask task);
}
