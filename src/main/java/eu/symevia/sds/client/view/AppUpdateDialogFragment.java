package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Tells that the app must be updated for the server; its button leads to the update.
 */
public class AppUpdateDialogFragment extends ConfirmDialogFragment {

    public interface UpdateDialogListener {
        void onUpdateDialogUpdate();

        void onUpdateDialogCancel();
    }

    public static AppUpdateDialogFragment newInstance(int titleResId, int messageResId, boolean cancelable) {
        return withArgs(new AppUpdateDialogFragment(), titleResId, messageResId, R.string.action_update, cancelable);
    }

    @Override
    protected void onOk() {
        ((UpdateDialogListener) getActivity()).onUpdateDialogUpdate();
    }

    @Override
    protected void onCancel() {
        ((UpdateDialogListener) getActivity()).onUpdateDialogCancel();
    }
}
