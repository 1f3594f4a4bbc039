/*
 * Shows one video from the download cache in a VideoView, fetching it first when needed. onCreate
 * either plays the cached file at once or starts a DownloadTask on a new thread. The task's
 * callbacks arrive on that thread and are moved to the UI thread. There, play hides the progress
 * view and starts playback, or a failure shows the error text and closes the activity. onDestroy
 * cancels a download still under way.
 */
package eu.symevia.sds.client.media;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.service.download.DownloadTask;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Plays the video of the node in the extra "VideoNode", from the download cache; a file not in
 * the cache is downloaded first.
 */
public class VideoPlayerActivity extends AppCompatActivity implements DownloadTask.Callback {

    private long mNodeId;
    private VideoView mVideoView;
    private DownloadTask mDownloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mVideoView = findViewById(R.id.video_view);
        // A missing extra gives 0.
        mNodeId = getIntent().getLongExtra("VideoNode", 0);
        File file = DownloadTask.getCachedFile(this, Downloads.CONTENT_URI, mNodeId);
        if (file != null) {
            play(file);
        } else {
            // The progress view stays visible until play hides it.
            mDownloadTask = new DownloadTask((SdsApplication) getApplication(), this, mNodeId);
            new Thread(mDownloadTask).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mDownloadTask is null here when the file was cached or the task has already reported
        // back.
        if (mDownloadTask != null) {
            mDownloadTask.cancelTask();
        }
    }

    private void play(File file) {
        findViewById(R.id.progress_video).setVisibility(View.GONE);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoPath(file.getPath());
        mVideoView.start();
    }

    // the download runs on its own thread: the views are changed on the main thread
    @Override
    public void onTaskFinished(final long nodeId, long bytesTotal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTask = null;
                // The path is where DownloadTask's public constructor puts the file,
                // files/downloads/<node id>.
                play(new File(getFilesDir(), "downloads/" + nodeId));
            }
        });
    }

    @Override
    public void onTaskFailed(long nodeId, final SdsResponseCode responseCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTask = null;
                // The response code supplies a text resource for the toast; the activity then
                // closes.
                Toast.makeText(VideoPlayerActivity.this, responseCode.getTextResId(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public void onTaskCreated(long nodeId) {
        // nothing to do here
    }

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {
        // nothing to do here
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
        // nothing to do here
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        // nothing to do here
    }
}
