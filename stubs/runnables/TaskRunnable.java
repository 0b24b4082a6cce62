/* Stand-in for the outside device-fingerprint component that SecurityInfoProvider runs: not served by any registry. */
package runnables;

import request.RequestTask;

// A lambda of the component (id 20, the only one used): runs a request task on an executor.
public final class TaskRunnable implements Runnable {
    private final RequestTask task;

    public TaskRunnable(RequestTask task, int id) {
        this.task = task;
    }

    @Override
    public void run() {
        task.invoke();
    }
}
