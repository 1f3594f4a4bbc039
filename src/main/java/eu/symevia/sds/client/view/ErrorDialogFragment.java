/*
 * Error dialog built from a title and message string, which newInstance stores in the arguments;
 * the strings are shown as given, not looked up as resource ids. Its single OK button passes the
 * fragment's tag to the activity, so the activity can tell which shown error was confirmed.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows an error with its title; OK tells the listener, with the dialog's fragment tag.
 */
public class ErrorDialogFragment extends DialogFragment {

    public interface ErrorDialogListener {
        void onErrorDialogOk(String fragmentTag);
    }

    public static ErrorDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here the listener is optional: when the activity does not implement it,
                        // OK just closes the dialog.
                        if (getActivity() instanceof ErrorDialogListener) {
                            ((ErrorDialogListener) getActivity()).onErrorDialogOk(getTag());
                        }
                    }
                })
                .create();
    }
}
