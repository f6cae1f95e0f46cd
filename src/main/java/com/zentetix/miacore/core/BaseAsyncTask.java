/*
 * Background task that does no work itself and only tells an optional listener, on the main
 * thread, when it starts and when it ends. Without a listener, running it has no effect.
 */
package com.zentetix.miacore.core;

public class BaseAsyncTask extends android.os.AsyncTask<Void, Void, Void> {

    private OnBaseAsyncTaskListener onBaseAsyncTaskListener;

    public BaseAsyncTask() {
    }


    public BaseAsyncTask(OnBaseAsyncTaskListener onBaseAsyncTaskListener) {
        this.onBaseAsyncTaskListener = onBaseAsyncTaskListener;
    }

    public interface OnBaseAsyncTaskListener {

        void onPreExecute();

        void onPostExecute();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (onBaseAsyncTaskListener != null){
            onBaseAsyncTaskListener.onPreExecute();
        }

    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (onBaseAsyncTaskListener != null){
            onBaseAsyncTaskListener.onPostExecute();
        }

    }

    /**
     * Runs on the shared thread pool, so the callbacks are not held behind other tasks on the
     * serial executor.
     */
    public void run(){
        this.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
