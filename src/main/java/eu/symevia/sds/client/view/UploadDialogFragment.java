/*
 * Progress dialog for uploads. newInstance stores whether the batch holds several files, and each
 * update shows the bytes sent, with a file-count prefix only in that case. Cancel goes to the
 * hosting activity's UploadDialogListener.
 */
package eu.symevia.sds.client.view;

import android.os.Bundle;

import eu.symevia.sds.client.R;

/**
 * Shows the progress of an upload batch, with "file n of m" when it holds several files; its
 * cancel button tells the listener.
 */
public class UploadDialogFragment extends ProgressDialogFragment {

    public interface UploadDialogListener {
        void onUploadDialogCancel();
    }

    public static UploadDialogFragment newInstance(boolean multiple) {
        Bundle args = new Bundle();
        args.putBoolean("multiple", multiple);
        UploadDialogFragment fragment = new UploadDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_upload;
    }

    @Override
    protected void onCancel() {
        ((UploadDialogListener) getActivity()).onUploadDialogCancel();
    }

    /**
     * Starts each file at 0 bytes sent, with the same prefix as its later updates.
     */
    public void updateStart(int uploadNumber, int uploadTotal, long bytesTotal) {
        updateProgress(uploadNumber, uploadTotal, 0, bytesTotal);
    }

    public void updateProgress(int uploadNumber, int uploadTotal, long bytesSend, long bytesTotal) {
        // Reads the arguments on every update, so the instance must have been built through
        // newInstance; otherwise getArguments is null.
        showProgress(bytesSend, bytesTotal, getArguments().getBoolean("multiple")
                ? getString(R.string.progress_file_of, uploadNumber, uploadTotal) : null);
    }
}
