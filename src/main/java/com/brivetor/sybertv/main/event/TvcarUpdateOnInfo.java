/*
 * Posted by TVCarService.onDownloadRate with status "yes" and the library's download rate in bytes
 * per second.
 */
package com.brivetor.sybertv.main.event;

public class TvcarUpdateOnInfo {
    public final String status_TvcarUpdateOnInfo;
    public final long mDlRate_TvcarUpdateOnInfo;

    public TvcarUpdateOnInfo(String status_TvcarUpdateOnInfo, long mDlRate_TvcarUpdateOnInfo) {
        this.status_TvcarUpdateOnInfo = status_TvcarUpdateOnInfo;
        this.mDlRate_TvcarUpdateOnInfo = mDlRate_TvcarUpdateOnInfo;
    }
}
