/*
 * Callback interface that receives progress as a current count out of a total, plus a flag marking
 * completion.
 */
package com.talnevo.update;

public interface ProgressListener {
    void onProgress(long current, long total, boolean done);
}
