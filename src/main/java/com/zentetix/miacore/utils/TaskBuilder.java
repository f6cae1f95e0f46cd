/*
 * Wraps an AsyncTask so that three optional callbacks run before, during and after background
 * work. Callers set the operations with the add methods, call build() to create the task, then
 * call run() to start it on the thread pool executor; isIdle reports whether it has not yet
 * started.
 */
package com.zentetix.miacore.utils;

import android.os.AsyncTask;

public class TaskBuilder {


    public interface PreOperation {
        void doWork();
    }

    public interface WorkOperation {
        void doWork();
    }

    public interface PostOperation {
        void doWork();
    }

    private PreOperation preOperation = null;

    private WorkOperation workOperation = null;

    private PostOperation postOperation = null;

    /**
     * Created only by build(); before that, run() does nothing and isIdle() cannot be used.
     */
    private AsyncTask<Object, Object, Object> task = null;

    /**
     * A single placeholder object, passed as the execute arguments and returned from
     * doInBackground; onPostExecute ignores it.
     */
    private Object[] defaultParam = new Object[]{new Object()};

    public TaskBuilder() {

    }

    public TaskBuilder addPreOperation(PreOperation preOperation) {
        this.preOperation = preOperation;
        return this;
    }

    public TaskBuilder addWorkOperation(WorkOperation workOperation) {
        this.workOperation = workOperation;
        return this;
    }

    public TaskBuilder addPostOperation(PostOperation postOperation) {
        this.postOperation = postOperation;
        return this;
    }

    public TaskBuilder build() {

        // The task reads the builder's operation fields when each step runs, so an add call made
        // after build() still takes effect if the task has not reached that step.
        task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (preOperation != null) {
                    preOperation.doWork();
                }

            }

            @Override
            protected Object doInBackground(Object[] params) {

                if (workOperation != null) {
                    workOperation.doWork();
                }

                return defaultParam[0];
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if (postOperation != null) {
                    postOperation.doWork();
                }

            }
        };

        return this;
    }

    public void run() {
        // Only a PENDING task is started, so a built task runs at most once; calling build() again
        // creates a fresh task that can run.
        if (task != null && task.getStatus() != AsyncTask.Status.RUNNING && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, defaultParam);
        }
    }

    public boolean isIdle() {
        return task.getStatus() != AsyncTask.Status.RUNNING && task.getStatus() != AsyncTask.Status.FINISHED;
    }


}
