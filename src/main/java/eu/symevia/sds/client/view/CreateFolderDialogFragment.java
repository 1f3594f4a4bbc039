/*
 * Name dialog for a new folder. The base class collects and checks the name; this class supplies
 * the title and passes either the trimmed, non-empty name or a cancel to the hosting activity's
 * CreateFolderDialogListener.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Asks for the name of a new folder.
 */
public class CreateFolderDialogFragment extends NameDialogFragment {

    public interface CreateFolderDialogListener {
        void onCreateFolderDialogCreate(String name);

        void onCreateFolderDialogCancel();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_create_folder;
    }

    @Override
    protected void onOk(String name) {
        ((CreateFolderDialogListener) getActivity()).onCreateFolderDialogCreate(name);
    }

    @Override
    protected void onCancel() {
        ((CreateFolderDialogListener) getActivity()).onCreateFolderDialogCancel();
    }
}
