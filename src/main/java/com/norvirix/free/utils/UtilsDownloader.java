/*
 * Wraps the system DownloadManager to fetch one video per instance into a named folder on external
 * storage and report the finished file's path. The constructor registers a completion receiver
 * straight away. startDownload then enqueues the request and records its id, and the receiver acts
 * only on the completion broadcast carrying that id. On success it sends the local broadcast
 * "broadcast_save_path_video" with extra "path_video", which MoVideoActivity listens for.
 */
package com.norvirix.free.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.norvirix.free.R;

import java.io.File;
import java.io.IOException;

public class UtilsDownloader {
    private Context context;
    private DownloadManager downloadManager = null;
    /**
     * Id returned by enqueue; each instance tracks one download, so a second startDownload
     * replaces the id the receiver waits for.
     */
    private long downloadReference;

    public UtilsDownloader(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(broadcastReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to -1 when the extra is missing, which never equals an enqueued id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                if (id == downloadReference) {
                    // The download this instance waits for has ended, so the receiver removes
                    // itself; later completions of other downloads no longer reach it.
                    context.unregisterReceiver(this);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means the download record is gone, so nothing is reported.
                    if (!c.moveToFirst()) {
                        c.close();
                        return;
                    }
                    int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(statusIndex);
                    int fileNameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    String filePath = c.getString(fileNameIndex);
                    c.close();
                    Intent intentPath = new Intent("broadcast_save_path_video");
                    intentPath.putExtra("path_video", filePath);
                    // Only a successful download sends the path; a failure shows a toast, and any
                    // other status shows nothing.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentPath);
                        Toast.makeText(context, R.string.download_successfully, Toast.LENGTH_SHORT).show();
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    public void startDownload(String urlVideo, String id) {
        Uri uri = Uri.parse(urlVideo);
        // The file name is the post id plus ".mp4"; MoVideoActivity matches on this exact name.
        String videoname = id + ".mp4";
        String nameFolder = context.getString(R.string.nameFolder);
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + nameFolder);
        File file = new File(folder, videoname);
        // Rejects ids that would place the file outside the folder; for example, an id "../x"
        // resolves to the folder's parent, so the download is refused.
        if (!isDirectChild(folder, file)) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Removes an earlier copy of the same item so the new download can take the name id +
        // ".mp4".
        if (file.exists()) {
            file.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Allows Wi-Fi and mobile data, including roaming, and lists the download in the system
        // Downloads UI.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(true)
                .setTitle(context.getString(R.string.download_video_from_instagram))
                .setDescription(videoname)
                .setDestinationInExternalPublicDir(nameFolder, videoname)
                .setVisibleInDownloadsUi(true);
        // Lets the media scanner index the finished file so gallery apps can see it.
        request.allowScanningByMediaScanner();
        downloadReference = downloadManager.enqueue(request);
        Toast.makeText(context, "Start Download", Toast.LENGTH_SHORT).show();
    }

    /**
     * Compares canonical paths, so "." or ".." segments and links are resolved before the parent
     * is checked; an I/O error counts as not a child.
     */
    private static boolean isDirectChild(File folder, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(folder.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }
}
