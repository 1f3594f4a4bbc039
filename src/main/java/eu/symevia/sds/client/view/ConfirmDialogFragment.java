/*
 * Base class for confirm dialogs. Subclasses build an instance through withArgs, which stores the
 * title, message, OK label and cancelability in the fragment's arguments. onCreateDialog reads
 * them back to build an AlertDialog whose buttons call the abstract onOk and onCancel. Because the
 * settings live in the arguments bundle, a fragment recreated by the system shows the same
 * content.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A dialog with a title, a message, an OK button and, where it can be canceled, a cancel button.
 * The subclass passes the choice on to its listener, the activity.
 */
public abstract class ConfirmDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_OK_TEXT = "ok_text";
    private static final String ARG_CANCELABLE = "cancelable";

    protected abstract void onOk();

    protected abstract void onCancel();

    /**
     * Returns the fragment it was given, so a factory can write return withArgs(new X(), ...), and
     * a constructor can pass this.
     */
    protected static <T extends ConfirmDialogFragment> T withArgs(T fragment, int titleResId, int messageResId,
                                                                  int okTextResId, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_MESSAGE, messageResId);
        args.putInt(ARG_OK_TEXT, okTextResId);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Defaults to true when the argument is missing. The one flag decides both whether back or
        // an outside touch can close the dialog and whether a cancel button exists.
        boolean cancelable = args.getBoolean(ARG_CANCELABLE, true);
        setCancelable(cancelable);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(args.getInt(ARG_OK_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk();
                    }
                });
        // Without this button, onCancel is never called, because it is only reached from here; a
        // non-cancelable dialog can end only through OK.
        if (cancelable) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel();
                }
            });
        }
        return builder.create();
    }
}
