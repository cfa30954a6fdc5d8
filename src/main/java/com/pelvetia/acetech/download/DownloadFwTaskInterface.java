/*
 * Callbacks through which a download task reports that its work has started and that it has ended.
 */
package com.pelvetia.acetech.download;

public interface DownloadFwTaskInterface {
    void onDownloadStarted();
    void onDownloadFinished();
}
