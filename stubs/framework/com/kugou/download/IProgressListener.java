/*
 * Stand-in for the maker's download library (com.kugou.download), which no registry serves:
 * written from this SDK's callers, with only the members that they use.
 */
package com.kugou.download;

/**
 * Told of each step of a download. what: 1 started, 2 queued, 3 progress, 4 stopped by the user,
 * 5 finished, 6 failed (onError follows).
 */
public interface IProgressListener {

    void onProgressChanged(DownloadFile file, int what);

    void onError(DownloadFile file, int error);
}
