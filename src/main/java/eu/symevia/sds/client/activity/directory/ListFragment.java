/*
 * Holds two AbsListViews from one layout, a list and a grid, and shows one at a time with the
 * subclass's adapter while the other stays hidden and detached. Both use modal multiple choice, so
 * a long press opens an action mode with the context menu and shows the checked count as its
 * title. The current view is null until the subclass calls setLayoutType, so that must happen
 * before the view is used. The subclass supplies the adapter, the click handler and the action
 * handlers.
 */
package eu.symevia.sds.client.activity.directory;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants.LayoutType;

/**
 * A fragment showing its adapter as a list or a grid. A long press starts a selection with a
 * contextual action bar (the menu fragment_directory_context) that the subclass handles.
 */
public abstract class ListFragment extends Fragment
        implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {

    private AbsListView mListView;
    private AbsListView mGridView;
    private AbsListView mCurrentView;
    private View mEmptyView;
    /**
     * Set while the contextual action bar is open and null otherwise; uncheckItems uses it to end
     * the selection.
     */
    private ActionMode mActionMode;

    // the items to show; stable ids are the node ids
    protected abstract BaseAdapter getAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = view.findViewById(R.id.list_nodes);
        mGridView = view.findViewById(R.id.grid_nodes);
        mEmptyView = view.findViewById(R.id.view_empty);
        for (AbsListView listView : new AbsListView[]{mListView, mGridView}) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(this);
            listView.setOnItemClickListener(this);
        }
        return view;
    }

    // shows the items as a list or a grid
    protected void setLayoutType(LayoutType layoutType) {
        // The selection is ended first, so checked items never carry over from one view to the
        // other.
        uncheckItems();
        AbsListView view = layoutType == LayoutType.GRID ? mGridView : mListView;
        // Calling this with the layout already shown changes nothing beyond clearing the
        // selection.
        if (mCurrentView != view) {
            if (mCurrentView != null) {
                // Detaching the adapter from the view being hidden leaves only the visible view
                // following the adapter's changes.
                mCurrentView.setAdapter((ListAdapter) null);
                mCurrentView.setVisibility(View.GONE);
            }
            mCurrentView = view;
            mCurrentView.setEmptyView(mEmptyView);
            mCurrentView.setAdapter(getAdapter());
            mCurrentView.setVisibility(View.VISIBLE);
        }
    }

    public AbsListView getListView() {
        return mCurrentView;
    }

    protected long[] getCheckedItemIds() {
        return mCurrentView.getCheckedItemIds();
    }

    // ends the selection
    public void uncheckItems() {
        if (mActionMode != null) {
            // Ending the action mode has the view clear its own choices; without an action mode
            // the choices are cleared directly.
            mActionMode.finish();
        } else if (mCurrentView != null) {
            mCurrentView.clearChoices();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        mode.getMenuInflater().inflate(R.menu.fragment_directory_context, menu);
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        mode.setTitle(Integer.toString(mCurrentView.getCheckedItemCount()));
        // invalidate runs onPrepareActionMode again, so the subclass can update its menu for the
        // new count.
        mode.invalidate();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
    }
}
