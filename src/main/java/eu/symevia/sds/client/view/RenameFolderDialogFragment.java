/*
 * Asks for a folder's new name through NameDialogFragment, supplying the title and passing the
 * entered name, or the cancel, on to the host activity.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Asks for the new name of a folder.
 */
public class RenameFolderDialogFragment extends NameDialogFragment {

    /**
     * The host activity must implement this, since onOk and onCancel cast getActivity() to it and
     * would throw ClassCastException otherwise.
     */
    public interface RenameFolderDialogListener {
        void onRenameFolderDialogOk(String name);

        void onRenameFolderDialogCancel();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_rename_folder;
    }

    @Override
    protected void onOk(String name) {
        ((RenameFolderDialogListener) getActivity()).onRenameFolderDialogOk(name);
    }

    @Override
    protected void onCancel() {
        ((RenameFolderDialogListener) getActivity()).onRenameFolderDialogCancel();
    }
}
