/*
 * Progress dialog for one download. The host calls updateStart once the size is known and
 * updateProgress as bytes arrive; both show the byte count without a prefix. The cancel button
 * goes to the hosting activity's DownloadDialogListener.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Shows the progress of a file download; its cancel button tells the listener.
 */
public class DownloadDialogFragment extends ProgressDialogFragment {

    public interface DownloadDialogListener {
        void onDownloadDialogCancel();
    }

    public static DownloadDialogFragment newInstance() {
        return new DownloadDialogFragment();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_download;
    }

    @Override
    protected void onCancel() {
        ((DownloadDialogListener) getActivity()).onDownloadDialogCancel();
    }

    /**
     * Resets the bar to 0 of bytesTotal.
     */
    public void updateStart(long bytesTotal) {
        showProgress(0, bytesTotal, null);
    }

    public void updateProgress(long bytesRead, long bytesTotal) {
        showProgress(bytesRead, bytesTotal, null);
    }
}
