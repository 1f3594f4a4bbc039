/*
 * Shows one node's image from files/images/<node id>. If DownloadTask finds no cached file for the
 * node, onStart asks ImageDownloadService to download it. A receiver registered between onStart
 * and onStop waits for the service's finished or failed broadcast for this node and then shows the
 * image or an error message. The title comes from the node's name and extension in the nodes
 * table.
 */
package eu.symevia.sds.client.activity.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.data.SdsProviderContract.ImageDownloads;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.download.DownloadTask;
import eu.symevia.sds.client.service.download.ImageDownloadService;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Shows the image of the node in the extra "node_id", downloaded by ImageDownloadService into
 * files/images unless it is there already.
 */
public class ImageViewerActivity extends AppCompatActivity {

    private long mNodeId;
    private ImageView mImageView;
    private TextView mMessageView;
    private View mProgressView;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events carry a node id, and those for any other node are ignored.
            if (intent.getLongExtra(ImageDownloadService.EXTRA_NODE_ID, 0) != mNodeId) {
                return;
            }
            if (ImageDownloadService.EVENT_FINISHED.equals(intent.getAction())) {
                showImage();
            } else {
                // Any action other than finished is the failed event, the only other action in the
                // filter; the code maps to a message text resource, and a missing extra gives 0.
                SdsResponseCode errorCode = SdsResponseCode.getErrorCode(
                        intent.getIntExtra(ImageDownloadService.EXTRA_ERROR_CODE, 0));
                mProgressView.setVisibility(View.GONE);
                mMessageView.setText(getString(R.string.message_e_image_failed, getString(errorCode.getTextResId())));
                mMessageView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        mNodeId = getIntent().getLongExtra("node_id", 0);
        mImageView = findViewById(R.id.image_viewer);
        mMessageView = findViewById(R.id.view_image_message);
        mProgressView = findViewById(R.id.progress_image);
        Cursor cursor = getContentResolver().query(Nodes.buildUri(mNodeId), Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // Name and extension are joined with a dot, e.g. "photo" and "jpg" give photo.jpg.
            setTitle(cursor.getString(2) + "." + cursor.getString(3));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ImageDownloadService.EVENT_FINISHED);
        filter.addAction(ImageDownloadService.EVENT_FAILED);
        // The receiver is registered before the download is started, so a quick finish is not
        // missed.
        registerReceiver(mReceiver, filter);
        // A cached file is shown at once without a new download; because this check runs on each
        // onStart, a download that finished while the screen was stopped is picked up.
        if (DownloadTask.getCachedFile(this, ImageDownloads.CONTENT_URI, mNodeId) != null) {
            showImage();
        } else {
            Intent intent = new Intent(this, ImageDownloadService.class);
            intent.setAction(ImageDownloadService.ACTION_DOWNLOAD);
            intent.putExtra(ImageDownloadService.EXTRA_NODE_ID, mNodeId);
            startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    private void showImage() {
        mProgressView.setVisibility(View.GONE);
        // The path must match where the downloaded image is stored; the progress view is hidden
        // whether or not the file decodes.
        mImageView.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), "images/" + mNodeId).getPath()));
    }
}
