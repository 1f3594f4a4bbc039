/*
 * Controls audio playback that runs in PlayerService and mirrors its state. onCreate wires the
 * three buttons and, on first creation with a node id extra, asks the service to play. Between
 * onStart and onStop a receiver passes the six service events it filters to showEvent. onStart
 * also replays the service's last event, so the view is current after being hidden. mIsPlaying,
 * set from those events, decides whether the play button pauses or resumes.
 */
package eu.symevia.sds.client.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * The audio player. With "parent_id" and "node_id" it starts PlayerService on that file; without
 * them it shows what plays. Its buttons send the service's actions; its views follow the events.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    private TextView mTitleView;
    private ImageView mPlayButton;
    private View mSpinner;
    /**
     * Changes only on START, PAUSE and STOP events and on a null last event; download, metadata
     * and failure events leave it as it was.
     */
    private boolean mIsPlaying;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showEvent(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        mTitleView = findViewById(R.id.view_audio_title);
        mPlayButton = findViewById(R.id.image_audio_play);
        mSpinner = findViewById(R.id.spinner_audio);
        setAction(R.id.image_audio_previous, PlayerService.ACTION_PREVIOUS);
        setAction(R.id.image_audio_next, PlayerService.ACTION_NEXT);
        setAction(R.id.image_audio_play, null);
        // Skipped after recreation, so rotating the screen does not restart the track; putExtras
        // copies all launch extras, including the parent id, into the play request.
        if (savedInstanceState == null && getIntent().hasExtra(PlayerService.EXTRA_NODE_ID)) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction(PlayerService.ACTION_PLAY);
            intent.putExtras(getIntent());
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{PlayerService.EVENT_START, PlayerService.EVENT_PAUSE, PlayerService.EVENT_STOP,
                PlayerService.EVENT_DOWNLOAD, PlayerService.EVENT_META_DATA, PlayerService.EVENT_FAILED}) {
            filter.addAction(event);
        }
        registerReceiver(mReceiver, filter);
        // Events sent while the activity was stopped were not received, so the last one is shown
        // now; a null result shows that nothing plays.
        showEvent(PlayerService.getLastEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    // a click sends the action; without one the play button pauses or resumes
    private void setAction(int viewId, final String action) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AudioPlayerActivity.this, PlayerService.class);
                // Example: after EVENT_START mIsPlaying is true and a tap sends ACTION_PAUSE;
                // after EVENT_PAUSE a tap sends ACTION_RESUME.
                intent.setAction(action != null ? action
                        : mIsPlaying ? PlayerService.ACTION_PAUSE : PlayerService.ACTION_RESUME);
                startService(intent);
            }
        });
    }

    private void showEvent(Intent event) {
        if (event == null || PlayerService.EVENT_STOP.equals(event.getAction())) {
            mIsPlaying = false;
            mTitleView.setText(R.string.player_nothing_plays);
            mPlayButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            return;
        }
        String title = event.getStringExtra(PlayerService.EXTRA_TITLE);
        // Every non-stop event sets the spinner: it is shown only while the event is a download
        // and hidden by the next other event.
        mSpinner.setVisibility(PlayerService.EVENT_DOWNLOAD.equals(event.getAction()) ? View.VISIBLE : View.GONE);
        if (PlayerService.EVENT_FAILED.equals(event.getAction())) {
            SdsResponseCode errorCode = SdsResponseCode.getErrorCode(event.getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));
            // A failure replaces the title with the error's text, which is read without format
            // arguments.
            mTitleView.setText(getString(errorCode.getTextResId()));
        } else {
            mTitleView.setText(title);
        }
        if (PlayerService.EVENT_START.equals(event.getAction()) || PlayerService.EVENT_PAUSE.equals(event.getAction())) {
            mIsPlaying = PlayerService.EVENT_START.equals(event.getAction());
            mPlayButton.setImageResource(mIsPlaying ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        }
    }
}
