/*
 * Callback that RingtoneCutterView registers on its circular range bar for clicks on the download
 * button.
 */
package com.samsung.srjo.redemption.ringtonecutter;

public interface DownloadButtonListener {
	public void onDownloadButtonClicked();
}
