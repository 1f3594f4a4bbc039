/*
 * Shows the children of one node, read from the nodes table of the content provider, in the list
 * or grid of ListFragment. The node id comes from the argument "node_id"; the sort method, file
 * filter and layout come from the host DirectoryActivity, which calls the on…Change methods when
 * they change. Between onStart and onStop the fragment is registered with the activity and a
 * ContentObserver watches the nodes URI, so every change to the table reloads the list. Clicks and
 * contextual actions go back to the activity as node ids, and scrolling tells it when swipe
 * refresh may start.
 */
package eu.symevia.sds.client.activity.directory;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants.FileFilter;
import eu.symevia.sds.client.SdsConstants.LayoutType;
import eu.symevia.sds.client.SdsConstants.SortMethod;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.util.FileUtils;

/**
 * Lists the children of the node in the argument "node_id" (0: the rooms at the top), in the
 * layout, order and filter of its DirectoryActivity. It follows the nodes table as it changes.
 */
public class DirectoryFragment extends ListFragment implements AbsListView.OnScrollListener {

    /**
     * The parent whose children are shown; 0 when the argument is missing.
     */
    private long mNodeId;
    private final NodeAdapter mAdapter = new NodeAdapter();
    /**
     * The Handler on the main looper makes onChange run on the UI thread, where loadNodes may
     * update the adapter.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadNodes();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNodeId = getArguments().getLong("node_id", 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This runs after super.onCreateView has found both views, which setLayoutType needs.
        setLayoutType(getDirectoryActivity().getLayoutType());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps changes from reaching a stopped
        // fragment; the loadNodes call below then catches up with anything that changed in
        // between.
        getDirectoryActivity().registerCallback(this);
        getContext().getContentResolver().registerContentObserver(Nodes.CONTENT_URI, true, mObserver);
        loadNodes();
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        getDirectoryActivity().unregisterCallback(this);
    }

    @Override
    protected BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void setLayoutType(LayoutType layoutType) {
        super.setLayoutType(layoutType);
        // The listener is set on the view just made current, because the list and the grid are
        // separate views.
        getListView().setOnScrollListener(this);
    }

    public void onLayoutChange(LayoutType layoutType) {
        setLayoutType(layoutType);
    }

    /**
     * The parameter is unused here and in onFileFilterChange; loadNodes reads the current value
     * from the activity.
     */
    public void onSortMethodChange(SortMethod sortMethod) {
        loadNodes();
    }

    public void onFileFilterChange(FileFilter fileFilter) {
        loadNodes();
    }

    private DirectoryActivity getDirectoryActivity() {
        return (DirectoryActivity) getActivity();
    }

    // reads the children: rooms and folders first, then the files, each in the sort order
    private void loadNodes() {
        DirectoryActivity activity = getDirectoryActivity();
        // Without a host activity there is no sort method or filter to read, so nothing is loaded.
        if (activity == null) {
            return;
        }
        String order;
        // NAME, and any method not listed, sorts case-insensitively so "b" and "B" fall together;
        // LAST_MODIFIED and SIZE_USED put the newest and the largest first.
        switch (activity.getSortMethod()) {
            case EXTENSION:
                order = "extension COLLATE NOCASE, name COLLATE NOCASE";
                break;
            case LAST_MODIFIED:
                order = "updated_at DESC";
                break;
            case SIZE_USED:
                order = "size DESC";
                break;
            default:
                order = "name COLLATE NOCASE";
                break;
        }
        FileFilter fileFilter = activity.getFileFilter();
        List<NodeItem> items = new ArrayList<>();
        // In SQLite the expression type = 'file' is 0 for rooms and folders and 1 for files, so
        // sorting on it first puts every non-file above the files; e.g. folder "Z" comes before
        // file "a".
        Cursor cursor = activity.getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                "parent_id = ?", new String[]{Long.toString(mNodeId)},
                "type = 'file', " + order);
        while (cursor != null && cursor.moveToNext()) {
            // Columns 0 to 4 of PROJECTION_BASIC give id, type, name, extension and size; a
            // positive value in column 8 marks a node with a thumbnail.
            NodeItem item = new NodeItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getLong(4), cursor.getInt(8) > 0);
            // The filter applies only to files; rooms and folders always stay so the user can
            // still browse into them.
            if (!item.isFile() || matches(fileFilter, item.getMimeType())) {
                items.add(item);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The whole list is replaced and the view showing the adapter is notified.
        mAdapter.setItems(items);
    }

    private static boolean matches(FileFilter fileFilter, String mimeType) {
        // A missing MIME type becomes the empty string, which matches no prefix, so a file of
        // unknown type appears only when there is no filter.
        String type = mimeType != null ? mimeType : "";
        switch (fileFilter) {
            case DOCUMENT:
                // DOCUMENT takes every text/ and application/ type, e.g. application/pdf and also
                // application/zip.
                return type.startsWith("text/") || type.startsWith("application/");
            case IMAGE:
                return type.startsWith("image/");
            case AUDIO:
                return type.startsWith("audio/");
            case VIDEO:
                return type.startsWith("video/");
            default:
                return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NodeItem item = mAdapter.getItem(position);
        DirectoryActivity activity = getDirectoryActivity();
        // Rooms and folders are opened in the activity; files are routed by MIME prefix to the
        // image, audio or video handler, and any other file to the generic file handler.
        if (!item.isFile()) {
            activity.onDirectoryChanged(item.id);
            return;
        }
        String type = item.getMimeType() != null ? item.getMimeType() : "";
        if (type.startsWith("image/")) {
            activity.onImageClicked(item.id);
        } else if (type.startsWith("audio/")) {
            activity.onAudioClicked(item.id);
        } else if (type.startsWith("video/")) {
            activity.onVideoClicked(item.id);
        } else {
            activity.onFileClicked(item.id);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Edit, share and info need exactly one node, so they are hidden when none or two or more
        // are checked; copy, move and delete stay visible.
        boolean single = getListView().getCheckedItemCount() == 1;
        menu.findItem(R.id.action_node_edit).setVisible(single);
        menu.findItem(R.id.action_node_share).setVisible(single);
        menu.findItem(R.id.action_node_info).setVisible(single);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The ids are the adapter's stable ids, which are node ids; for the single-item actions
        // ids[0] is the one checked node.
        long[] ids = getCheckedItemIds();
        DirectoryActivity activity = getDirectoryActivity();
        switch (item.getItemId()) {
            case R.id.action_node_edit:
                activity.onNodeEdit(ids[0]);
                return true;
            case R.id.action_node_share:
                activity.onNodeShare(ids[0]);
                return true;
            case R.id.action_node_info:
                activity.onNodeShowInfo(ids[0]);
                // Only info ends the selection here.
                uncheckItems();
                return true;
            case R.id.action_node_copy:
                activity.onNodeCopy(ids);
                return true;
            case R.id.action_node_move:
                activity.onNodeMove(ids);
                return true;
            case R.id.action_node_delete:
                activity.onNodeDelete(ids);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing to do here
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // the swipe refresh may only pull while the list is at its top
        boolean atTop = firstVisibleItem == 0
                && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= view.getPaddingTop());
        // firstVisibleItem being 0 is not enough, since the first row may be partly scrolled out,
        // so its top must also be at or below the padding; an empty list counts as being at the
        // top.
        getDirectoryActivity().setRefreshEnabled(atTop);
    }

    /**
     * One row read from the cursor; its fields never change after construction.
     */
    private static class NodeItem {
        final long id;
        final String type;
        final String name;
        final String extension;
        final long size;
        final boolean hasThumbnail;

        NodeItem(long id, String type, String name, String extension, long size, boolean hasThumbnail) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.extension = extension;
            this.size = size;
            this.hasThumbnail = hasThumbnail;
        }

        boolean isFile() {
            // Any type other than "file" is treated as a container that can be opened.
            return "file".equals(type);
        }

        String getMimeType() {
            return FileUtils.getMimeType(extension);
        }
    }

    /**
     * Backs both the list and the grid; hasStableIds returning true lets ListFragment's
     * getCheckedItemIds report node ids.
     */
    private class NodeAdapter extends BaseAdapter {
        private List<NodeItem> mItems = new ArrayList<>();

        void setItems(List<NodeItem> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public NodeItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row may be passed in, so each branch below sets every field again to
            // overwrite the old row's values.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_node, parent, false);
            NodeItem item = getItem(position);
            TextView nameView = view.findViewById(R.id.view_node_name);
            TextView infoView = view.findViewById(R.id.view_node_info);
            ImageView imageView = view.findViewById(R.id.image_node);
            if (item.isFile()) {
                // A file shows its name and extension joined, e.g. "report" and "pdf" give
                // report.pdf, with its size in short form below.
                nameView.setText(item.extension != null ? item.name + "." + item.extension : item.name);
                infoView.setText(Formatter.formatShortFileSize(parent.getContext(), item.size));
                infoView.setVisibility(View.VISIBLE);
            } else {
                nameView.setText(item.name);
                infoView.setVisibility(View.GONE);
            }
            // Thumbnails are cached as files/thumbnails/<node id>; the flag from the table and the
            // file must both be present, otherwise an icon for the node type is shown.
            File thumbnail = new File(parent.getContext().getFilesDir(), "thumbnails/" + item.id);
            if (item.hasThumbnail && thumbnail.exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
            } else {
                imageView.setImageResource("room".equals(item.type) ? R.drawable.ic_node_room
                        : "folder".equals(item.type) ? R.drawable.ic_node_folder : R.drawable.ic_node_file);
            }
            return view;
        }
    }
}
