/*
 * Name dialog for renaming a file. The base class trims and checks the name; this class gives the
 * title and passes OK with the name, or cancel, to the hosting activity's EditFileDialogListener.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Asks for the new name of a file, with its extension.
 */
public class EditFileDialogFragment extends NameDialogFragment {

    public interface EditFileDialogListener {
        void onEditFileDialogOk(String name);

        void onEditFileDialogCancel();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_edit_file;
    }

    @Override
    protected void onOk(String name) {
        ((EditFileDialogListener) getActivity()).onEditFileDialogOk(name);
    }

    @Override
    protected void onCancel() {
        ((EditFileDialogListener) getActivity()).onEditFileDialogCancel();
    }
}
