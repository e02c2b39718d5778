/*
 * Callback contract for reporting download progress and the final download outcome.
 */
package com.samsung.srjo.view.civ;

public interface MediaHandler {

  void onFinishDownloading(boolean isSuccess, String url, String filePath, String title);

  void onProgress(int progress);
}
