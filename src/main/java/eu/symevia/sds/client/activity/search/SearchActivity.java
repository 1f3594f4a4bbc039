/*
 * Runs a name search on the server and shows the hits. The editor's search action starts a
 * SearchTask with the trimmed query. The task calls searchNodes with the session token and mNodeId
 * in the background, and onPostExecute turns the nodes into two-line rows. The list's empty view
 * also serves as the message area: it shows the error text after a failure and a nothing-found
 * text after an empty result.
 */
package eu.symevia.sds.client.activity.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.parser.SdsErrorParser;
import retrofit2.Response;

/**
 * Searches the server for names in the subtree of the node in the extra "node_id" (0: all
 * rooms) and lists the matches with their paths.
 */
public class SearchActivity extends AppCompatActivity {
    private static final String LOG_TAG = SearchActivity.class.getSimpleName();

    private long mNodeId;
    private ListView mResultsView;
    private TextView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Read once per creation; every search of this activity uses the same node.
        mNodeId = getIntent().getLongExtra("node_id", 0);
        mResultsView = findViewById(R.id.list_search_results);
        mEmptyView = findViewById(R.id.view_search_empty);
        mResultsView.setEmptyView(mEmptyView);
        final EditText searchEdit = findViewById(R.id.edit_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String query = searchEdit.getText().toString().trim();
                // Other editor actions and blank queries start nothing, yet true is returned for
                // every action, so the editor's default handling never runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !query.isEmpty()) {
                    // Each search starts its own task, and AsyncTask.execute runs tasks one after
                    // another, so the last query's results are the ones left on screen.
                    new SearchTask(query).execute();
                }
                return true;
            }
        });
    }

    private class SearchTask extends AsyncTask<Void, Void, SdsResponseCode> {
        private final String mQuery;
        private List<Node> mNodes;

        SearchTask(String query) {
            mQuery = query;
        }

        @Override
        protected SdsResponseCode doInBackground(Void... params) {
            SdsApplication application = (SdsApplication) getApplication();
            try {
                Response<List<Node>> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        application.getSdsService().searchNodes(application.getAuthToken(), mNodeId, mQuery));
                if (!response.isSuccessful()) {
                    return SdsErrorParser.parseError(response);
                }
                // mNodes stays null on a failed response or a network error, so onPostExecute then
                // builds an empty list.
                mNodes = response.body();
                return SdsResponseCode.NO_ERROR;
            } catch (IOException | InterruptedException e) {
                return SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            }
        }

        @Override
        protected void onPostExecute(SdsResponseCode errorCode) {
            List<Map<String, String>> rows = new ArrayList<>();
            if (mNodes != null) {
                for (Node node : mNodes) {
                    Map<String, String> row = new HashMap<>();
                    row.put("name", node.name);
                    row.put("path", node.path);
                    rows.add(row);
                }
            }
            // With an empty adapter the empty view is what the user sees: a network failure shows
            // the network error's text, and a successful search with no hits shows the
            // nothing-found text.
            mEmptyView.setText(errorCode.isError() ? errorCode.getTextResId() : R.string.message_i_nothing_found);
            // A new adapter replaces the earlier results on each search; the "name" and "path"
            // keys map to the two text lines of the platform layout.
            mResultsView.setAdapter(new SimpleAdapter(SearchActivity.this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"name", "path"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }
    }
}
