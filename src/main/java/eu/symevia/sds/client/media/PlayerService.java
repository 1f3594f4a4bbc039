/*
 * Keeps an audio playlist built from the nodes table and plays it one file at a time through a
 * MediaPlayer, driven by start commands. PLAY fills mNodeIds and mTitles through loadPlaylist and
 * calls play. play either starts the player on a cached file or starts a DownloadTask on a new
 * thread, whose callbacks are posted back to the main thread before startPlayer runs. release is
 * called before each new track, so the service holds at most one player and one download. Every
 * state change goes out through sendEvent, which also stores the intent in the static sLastEvent
 * for getLastEvent; stop clears it.
 */
package eu.symevia.sds.client.media;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract.Downloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.DownloadTask;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Plays the audio files of a folder, starting at one of them (action PLAY with "parent_id" and
 * "node_id"). A file not in the download cache is downloaded first. The events START, PAUSE,
 * STOP, DOWNLOAD, META_DATA and FAILED carry the TITLE; getLastEvent() keeps the last one sent.
 */
public class PlayerService extends Service implements DownloadTask.Callback, MediaPlayer.OnCompletionListener {
    private static final String LOG_TAG = PlayerService.class.getSimpleName();

    public static final String ACTION_PLAY = "de.fiducia.agree21doksharing.action.PLAY";
    public static final String ACTION_PREVIOUS = "de.fiducia.agree21doksharing.action.PREVIOUS";
    public static final String ACTION_PAUSE = "de.fiducia.agree21doksharing.action.PAUSE";
    public static final String ACTION_RESUME = "de.fiducia.agree21doksharing.action.RESUME";
    public static final String ACTION_NEXT = "de.fiducia.agree21doksharing.action.NEXT";
    public static final String ACTION_STOP = "de.fiducia.agree21doksharing.action.STOP";

    public static final String EVENT_START = "de.fiducia.agree21doksharing.event.START";
    public static final String EVENT_PAUSE = "de.fiducia.agree21doksharing.event.PAUSE";
    public static final String EVENT_STOP = "de.fiducia.agree21doksharing.event.STOP";
    public static final String EVENT_DOWNLOAD = "de.fiducia.agree21doksharing.event.DOWNLOAD";
    public static final String EVENT_META_DATA = "de.fiducia.agree21doksharing.event.META_DATA";
    public static final String EVENT_FAILED = "de.fiducia.agree21doksharing.event.FAILED";

    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_NODE_ID = "node_id";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * Static and volatile so getLastEvent can be read from any thread without a service instance.
     * Set by every sendEvent and reset to null by stop after the STOP broadcast.
     */
    private static volatile Intent sLastEvent;

    /**
     * Posts the DownloadTask callbacks, which arrive on the download thread, onto the main thread,
     * where the commands and the MediaPlayer are handled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Parallel lists: mTitles[i] is the title of mNodeIds[i], and mIndex points into both. stop
     * clears only mNodeIds, so an empty mNodeIds means there is no playlist.
     */
    private final List<Long> mNodeIds = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    private int mIndex;
    /**
     * Null while a download runs, after release and after a failed start; the PAUSE and RESUME
     * actions do nothing then.
     */
    private MediaPlayer mPlayer;
    private DownloadTask mDownloadTask;

    // the last event sent, null when nothing plays
    public static Intent getLastEvent() {
        return sLastEvent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // binder is not needed
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            loadPlaylist(intent.getLongExtra(EXTRA_PARENT_ID, 0), intent.getLongExtra(EXTRA_NODE_ID, 0));
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                sendEvent(EVENT_PAUSE, null);
            }
        } else if (ACTION_RESUME.equals(action)) {
            if (mPlayer != null && !mPlayer.isPlaying()) {
                mPlayer.start();
                sendEvent(EVENT_START, null);
            }
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // Steps one place; a step past either end is ignored and the current track goes on.
            // Example: PREVIOUS at index 0 gives -1, and NEXT at the last of 5 files gives 5.
            int index = mIndex + (ACTION_NEXT.equals(action) ? 1 : -1);
            if (index >= 0 && index < mNodeIds.size()) {
                mIndex = index;
                play();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else {
            // Any other action, including a null one, ends in this exception.
            throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        // Runs after every handled action. Once the playlist is empty, e.g. after STOP or after a
        // PLAY on a folder with no audio files, the service stops itself.
        if (mNodeIds.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    // the audio files of the parent by name; the node given is played first
    private void loadPlaylist(long parentId, long nodeId) {
        // Any earlier playlist is dropped. mIndex stays 0 if nodeId is not among the audio files,
        // so playback then starts at the first one.
        mNodeIds.clear();
        mTitles.clear();
        mIndex = 0;
        // Only rows of type file under the parent are read, sorted by name ignoring case. The
        // audio filter below uses the MIME type that getMimeType gives for column 3.
        Cursor cursor = getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                "parent_id = ? AND type = 'file'", new String[]{Long.toString(parentId)}, "name COLLATE NOCASE");
        while (cursor != null && cursor.moveToNext()) {
            String mimeType = FileUtils.getMimeType(cursor.getString(3));
            if (mimeType != null && mimeType.startsWith("audio/")) {
                // mIndex is set to the list size before the add, which is the position the node
                // gets. Example: when the node is the third audio file, mIndex becomes 2.
                if (cursor.getLong(0) == nodeId) {
                    mIndex = mNodeIds.size();
                }
                mNodeIds.add(cursor.getLong(0));
                // The title joins columns 2 and 3 with a dot.
                mTitles.add(cursor.getString(2) + "." + cursor.getString(3));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void play() {
        // Cancels a running download and frees the old player first, so the previous track cannot
        // keep playing or have its download start a player for this playlist.
        release();
        if (mNodeIds.isEmpty()) {
            return;
        }
        // Counts as cached only if the downloads row is finished and the file exists. Otherwise
        // EVENT_DOWNLOAD is sent and the file is fetched, with this service as the callback.
        File file = DownloadTask.getCachedFile(this, Downloads.CONTENT_URI, mNodeIds.get(mIndex));
        if (file != null) {
            startPlayer(file);
        } else {
            sendEvent(EVENT_DOWNLOAD, null);
            mDownloadTask = new DownloadTask((SdsApplication) getApplication(), this, mNodeIds.get(mIndex));
            new Thread(mDownloadTask).start();
        }
    }

    private void startPlayer(File file) {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(file.getPath());
            mPlayer.setOnCompletionListener(this);
            // prepare is synchronous, so the file is read on the calling thread before start.
            // IOException and RuntimeException, such as an IllegalStateException from the player,
            // are both caught; the player is then released and FAILED is sent with UNKNOWN.
            mPlayer.prepare();
            mPlayer.start();
            // META_DATA goes out first, so sLastEvent ends as START.
            sendEvent(EVENT_META_DATA, null);
            sendEvent(EVENT_START, null);
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, String.format("Playing '%s' failed! (%s)", mTitles.get(mIndex), e));
            release();
            sendEvent(EVENT_FAILED, SdsResponseCode.UNKNOWN);
        }
    }

    private void stop() {
        release();
        // mTitles and mIndex are kept, so the STOP event still carries the last title; sLastEvent
        // is cleared only after that broadcast.
        mNodeIds.clear();
        sendEvent(EVENT_STOP, null);
        sLastEvent = null;
    }

    private void release() {
        if (mDownloadTask != null) {
            mDownloadTask.cancelTask();
            mDownloadTask = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void sendEvent(String event, SdsResponseCode errorCode) {
        Intent intent = new Intent(event);
        // Yields a null TITLE when the title list is empty.
        intent.putExtra(EXTRA_TITLE, mIndex < mTitles.size() ? mTitles.get(mIndex) : null);
        if (errorCode != null) {
            intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        }
        sLastEvent = intent;
        sendBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the list playback stops for good: stop broadcasts STOP and the service
        // stops itself here, because no start command follows to reach the empty-playlist check in
        // onStartCommand.
        if (mIndex + 1 < mNodeIds.size()) {
            mIndex++;
            play();
        } else {
            stop();
            stopSelf();
        }
    }

    // the download runs on its own thread: the player is started on the main thread
    @Override
    public void onTaskFinished(final long nodeId, long bytesTotal) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(getFilesDir(), "downloads/" + nodeId);
                // Ignored unless the finished node is still the current track and no player runs.
                // A download for a track skipped by NEXT, PREVIOUS or STOP that finishes anyway
                // therefore starts nothing. The path is where a DownloadTask made with the public
                // constructor writes.
                if (!mNodeIds.isEmpty() && mNodeIds.get(mIndex) == nodeId && mPlayer == null) {
                    mDownloadTask = null;
                    startPlayer(file);
                }
            }
        });
    }

    @Override
    public void onTaskFailed(final long nodeId, final SdsResponseCode responseCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only failures for the current track are reported; the download's error code is
                // passed on in the FAILED event.
                if (!mNodeIds.isEmpty() && mNodeIds.get(mIndex) == nodeId) {
                    mDownloadTask = null;
                    sendEvent(EVENT_FAILED, responseCode);
                }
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
