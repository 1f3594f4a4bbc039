package eu.symevia.sds.client.service.upload;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.model.Node;
import retrofit2.Response;

/**
 * Makes the file keys of an uploaded node (action CREATE, extra NODE_ID). The server says whether
 * the node is encrypted; one that isn't has no file keys, and the service ends.
 *
 * STAND-IN: file keys of an encrypted node need the client-side encryption library, which no
 * registry serves. That branch only logs that the keys were not made.
 */
public class FileKeyCreatorService extends IntentService {
    private static final String LOG_TAG = FileKeyCreatorService.class.getSimpleName();

    public static final String ACTION_CREATE = "de.fiducia.agree21doksharing.action.CREATE";
    public static final String EXTRA_NODE_ID = "NODE_ID";

    public FileKeyCreatorService() {
        super(FileKeyCreatorService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_CREATE.equals(intent.getAction())) {
            throw new UnsupportedOperationException("Unsupported action '" + intent.getAction() + "'!");
        }
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        SdsApplication application = (SdsApplication) getApplication();
        try {
            Response<Node> response = HttpUtils.executeHttpRequest(LOG_TAG,
                    application.getSdsService().getNode(application.getAuthToken(), nodeId));
            if (response.isSuccessful() && Boolean.TRUE.equals(response.body().isEncrypted)) {
                Log.w(LOG_TAG, String.format("File keys of node '%d' not created: no encryption library.", nodeId));
            }
        } catch (IOException | InterruptedException e) {
            Log.e(LOG_TAG, String.format("Node '%d' could not be read: %s", nodeId, e));
        }
    }
}
