/*
 * Lets the user browse rooms and folders from the top and choose one as a target. A stack holds
 * the path of node ids, with the shown node on top. showNode pushes a node, reloads its children
 * from the nodes table and asks NodeFetchService to fetch them from the server; the
 * ContentObserver reloads the list when the fetched rows are stored. mNodeIds runs parallel to the
 * adapter's names, index for index, so a click maps back to a node id. Back goes up one level, or
 * cancels at the top.
 */
package eu.symevia.sds.client.activity.directory;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.service.node.NodeFetchService;

/**
 * Picks a target room or folder, browsing from the top. Extras: "title_text_id",
 * "action_drawable_id" (the confirm action's icon, 0 for its text) and "node_ids" (nodes to leave
 * out, those being moved). Its confirm returns RESULT_OK with "target_node_id", the node shown.
 */
public class PickerActivity extends AppCompatActivity {

    /**
     * Holds [0] after onCreate; that bottom 0 is never popped, because onBackPressed pops only
     * while more than one id remains.
     */
    private final Stack<Long> mPathNodeIds = new Stack<>();
    private final List<Long> mNodeIds = new ArrayList<>();
    /**
     * Null when the extra is absent, and then nothing is excluded.
     */
    private long[] mExcludedNodeIds;
    private ArrayAdapter<String> mAdapter;

    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadNodes();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        // The title is a string resource id, R.string.action_choose when none is given.
        setTitle(getIntent().getIntExtra("title_text_id", R.string.action_choose));
        mExcludedNodeIds = getIntent().getLongArrayExtra("node_ids");
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.list_picker);
        listView.setEmptyView(findViewById(R.id.view_picker_empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showNode(mNodeIds.get(position), mAdapter.getItem(position));
            }
        });
        // Registered for the activity's whole life and removed in onDestroy, so fetched children
        // appear as soon as they are stored.
        getContentResolver().registerContentObserver(Nodes.CONTENT_URI, true, mObserver);
        showNode(0, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    private void showNode(long nodeId, String name) {
        mPathNodeIds.push(nodeId);
        getSupportActionBar().setSubtitle(name);
        // Rebuilds the menu because the confirm action's visibility depends on whether the shown
        // node is the top.
        invalidateOptionsMenu();
        loadNodes();
        Intent intent = new Intent(this, NodeFetchService.class);
        intent.setAction(NodeFetchService.ACTION_FETCH_CHILDREN);
        intent.putExtra(NodeFetchService.EXTRA_NODE_ID, nodeId);
        // Rows already stored show at once; the service's result arrives later through the
        // observer.
        startService(intent);
    }

    // the rooms and folders in the node shown, without the excluded ones
    private void loadNodes() {
        // Both lists are cleared and filled together to keep them index-aligned.
        mNodeIds.clear();
        mAdapter.clear();
        // Only rooms and folders under the node on top of the stack, in case-insensitive name
        // order.
        Cursor cursor = getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                "parent_id = ? AND type != 'file'", new String[]{Long.toString(mPathNodeIds.peek())},
                "name COLLATE NOCASE");
        while (cursor != null && cursor.moveToNext()) {
            // Excluded nodes are not listed, so a node being moved can be neither chosen as a
            // target nor browsed into.
            if (!isExcluded(cursor.getLong(0))) {
                mNodeIds.add(cursor.getLong(0));
                mAdapter.add(cursor.getString(2));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private boolean isExcluded(long nodeId) {
        if (mExcludedNodeIds != null) {
            for (long excludedId : mExcludedNodeIds) {
                if (excludedId == nodeId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_picker_action, menu);
        MenuItem item = menu.findItem(R.id.action_picker_confirm);
        int drawableId = getIntent().getIntExtra("action_drawable_id", 0);
        if (drawableId != 0) {
            item.setIcon(drawableId);
        }
        // the top holds only rooms: nothing can be put there
        item.setVisible(mPathNodeIds.peek() != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_picker_confirm) {
            // The target is the node shown, not a row: clicking a row opens it, and confirming
            // picks the node already open.
            setResult(RESULT_OK, new Intent().putExtra("target_node_id", mPathNodeIds.peek()));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mPathNodeIds.size() > 1) {
            // E.g. with path [0, 5, 9], popping 9 and then 5 leaves [0], and showNode(5) pushes 5
            // back, giving [0, 5].
            mPathNodeIds.pop();
            // showNode pushes the parent again
            long nodeId = mPathNodeIds.pop();
            String name = null;
            // The parent's name is read again for the subtitle; column 2 is the name.
            Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId), Nodes.PROJECTION_BASIC, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                name = cursor.getString(2);
            }
            if (cursor != null) {
                cursor.close();
            }
            // The top gets no subtitle, as at start.
            showNode(nodeId, nodeId != 0 ? name : null);
        } else {
            // Back at the top cancels without a target.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
