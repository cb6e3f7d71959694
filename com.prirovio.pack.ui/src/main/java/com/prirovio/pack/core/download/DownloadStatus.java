/*
 * The states of one package's download, as the download manager records them.
 */
package com.prirovio.pack.core.download;

public enum DownloadStatus {
	DOWNLOADING, SUCCESS, FAILED
}
