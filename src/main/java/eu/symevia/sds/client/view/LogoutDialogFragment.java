package eu.symevia.sds.client.view;

/**
 * Asks for the logout. Without "cancelable" it only offers OK, e.g. when the session ended.
 */
public class LogoutDialogFragment extends ConfirmDialogFragment {

    public interface LogoutDialogListener {
        void onLogoutDialogOk();

        void onLogoutDialogCancel();
    }

    public static LogoutDialogFragment newInstance(int titleResId, int messageResId, boolean cancelable) {
        return withArgs(new LogoutDialogFragment(), titleResId, messageResId, android.R.string.ok, cancelable);
    }

    @Override
    protected void onOk() {
        ((LogoutDialogListener) getActivity()).onLogoutDialogOk();
    }

    @Override
    protected void onCancel() {
        ((LogoutDialogListener) getActivity()).onLogoutDialogCancel();
    }
}
