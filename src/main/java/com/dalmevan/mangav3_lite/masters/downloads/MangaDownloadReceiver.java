/*
 * Broadcast receiver that compares each incoming intent's action with
 * DownloadService.DOWNLOAD_ENDED, which the service sends when a chapter finishes or is cancelled.
 */
package com.dalmevan.mangav3_lite.masters.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MangaDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals(DownloadService.DOWNLOAD_ENDED)) {


        }


    }
}
