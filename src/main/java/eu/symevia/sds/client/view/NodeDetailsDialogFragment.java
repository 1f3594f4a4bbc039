/*
 * Shows a node's properties as a read-only message. onCreateDialog reads them from the arguments
 * bundle, and appendLine writes one labelled line for each, in a fixed order.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;

import eu.symevia.sds.client.R;

/**
 * Shows a node's details from its arguments: type, name, extension, path, size, file_class,
 * created_at, created_by, changed_at, changed_by and notes.
 */
public class NodeDetailsDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String name = args.getString("name");
        // The extension is joined to the name: "report" and "pdf" give "report.pdf"; with no
        // extension the name is shown as it is.
        if (args.getString("extension") != null) {
            name += "." + args.getString("extension");
        }
        StringBuilder sb = new StringBuilder();
        appendLine(sb, R.string.details_type, args.getString("type"));
        appendLine(sb, R.string.details_name, name);
        appendLine(sb, R.string.details_path, args.getString("path"));
        // A missing size reads as 0 and is shown as a formatted zero size, not as a dash; a
        // missing file_class likewise shows 0.
        appendLine(sb, R.string.details_size, Formatter.formatShortFileSize(getActivity(), args.getLong("size")));
        appendLine(sb, R.string.details_classification, Integer.toString(args.getInt("file_class")));
        // Date and author are combined into one line through a format string. A null there is not
        // replaced by a dash, because appendLine only checks the finished string.
        appendLine(sb, R.string.details_created, getString(R.string.details_at_by,
                args.getString("created_at"), args.getString("created_by")));
        appendLine(sb, R.string.details_changed, getString(R.string.details_at_by,
                args.getString("changed_at"), args.getString("changed_by")));
        appendLine(sb, R.string.details_notes, args.getString("notes"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_node_details)
                .setMessage(sb.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private void appendLine(StringBuilder sb, int labelResId, String value) {
        // A null value is shown as "-" so that every label keeps its line.
        sb.append(getString(labelResId)).append(": ").append(value != null ? value : "-").append('\n');
    }
}
