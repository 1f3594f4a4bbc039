/*
 * Confirm dialog for deletion, with fixed texts and a cancel button set in the constructor. OK and
 * cancel go to the hosting activity's DeleteDialogListener, and the cast fails if the activity
 * does not implement it.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Confirms the deletion of the selected nodes.
 */
public class DeleteDialogFragment extends ConfirmDialogFragment {

    public interface DeleteDialogListener {
        void onDeleteDialogOk();

        void onDeleteDialogCancel();
    }

    public DeleteDialogFragment() {
        withArgs(this, R.string.title_delete, R.string.message_q_delete, R.string.action_delete, true);
    }

    @Override
    protected void onOk() {
        ((DeleteDialogListener) getActivity()).onDeleteDialogOk();
    }

    @Override
    protected void onCancel() {
        ((DeleteDialogListener) getActivity()).onDeleteDialogCancel();
    }
}
