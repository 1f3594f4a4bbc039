/*
 * Base class for transfer progress dialogs. onCreateDialog inflates the bar and text view and
 * keeps them in fields; subclasses call showProgress to update both as bytes move. Back and
 * outside touches cannot dismiss the dialog; the user can end it only with the cancel button,
 * which calls the subclass's onCancel.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.symevia.sds.client.R;

/**
 * A dialog with a progress bar, its text and a cancel button that the subclass passes on.
 */
public abstract class ProgressDialogFragment extends DialogFragment {

    /**
     * Null until onCreateDialog has run; showProgress checks this field so that updates arriving
     * earlier are dropped instead of failing.
     */
    private ProgressBar mProgressBar;
    private TextView mTextView;

    protected abstract int getTitleResId();

    protected abstract void onCancel();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mTextView = view.findViewById(R.id.view_progress_text);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleResId())
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                })
                .create();
    }

    // shows "<done> of <total>", after the prefix if there is one
    protected void showProgress(long bytesDone, long bytesTotal, String prefix) {
        if (mProgressBar == null) {
            return;
        }
        // Percent of the total: 512 of 2048 bytes gives 25. Multiplying before dividing keeps
        // small fractions from rounding to 0, and a total of 0 or less shows 0 instead of dividing
        // by zero.
        mProgressBar.setProgress(bytesTotal > 0 ? (int) (bytesDone * 100 / bytesTotal) : 0);
        String text = getString(R.string.progress_bytes, Formatter.formatShortFileSize(getActivity(), bytesDone),
                Formatter.formatShortFileSize(getActivity(), bytesTotal));
        // A prefix is joined to the byte text with one space.
        mTextView.setText(prefix != null ? prefix + " " + text : text);
    }
}
