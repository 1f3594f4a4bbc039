/*
 * Confirm dialog for creating a share link. The constructor fills in fixed title, message and
 * button texts through withArgs, with a cancel button. Both buttons go to the hosting activity's
 * CreateDownloadShareDialogListener.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Confirms the creation of a public download link for the selected node.
 */
public class CreateDownloadShareDialogFragment extends ConfirmDialogFragment {

    public interface CreateDownloadShareDialogListener {
        void onCreateDownloadShareDialogCreate();

        void onCreateDownloadShareDialogCancel();
    }

    public CreateDownloadShareDialogFragment() {
        withArgs(this, R.string.share_link, R.string.message_q_share, R.string.action_create_link, true);
    }

    @Override
    protected void onOk() {
        ((CreateDownloadShareDialogListener) getActivity()).onCreateDownloadShareDialogCreate();
    }

    @Override
    protected void onCancel() {
        ((CreateDownloadShareDialogListener) getActivity()).onCreateDownloadShareDialogCancel();
    }
}
