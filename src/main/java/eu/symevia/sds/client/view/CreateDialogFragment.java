/*
 * Shows a list of create and upload actions and reports the tapped one to the hosting activity,
 * which must implement CreateDialogListener. The list is built from string resource ids: the same
 * ids label the rows and, in the click handler, pick the callback. The create-room row is added
 * first only when the argument flag is set.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import eu.symevia.sds.client.R;

/**
 * What can be added to a room or folder: a folder, uploads, a photo, and a room where the argument
 * "show_create_room_view" is true.
 */
public class CreateDialogFragment extends DialogFragment {

    public interface CreateDialogListener {
        void onCreateRoom();

        void onCreateFolder();

        void onUploadFile();

        void onUploadPhoto();

        void onUploadVideo();

        void onTakePhoto();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Holds the ids in display order, and the tapped position indexes into it, so labels and
        // dispatch stay aligned. With the room row, position 0 is create room and 5 is take photo;
        // without it, 0 is create folder and 4 is take photo.
        final List<Integer> items = new ArrayList<>();
        // A missing arguments bundle counts as false, which gives five rows.
        if (getArguments() != null && getArguments().getBoolean("show_create_room_view")) {
            items.add(R.string.action_create_room);
        }
        items.add(R.string.action_create_folder);
        items.add(R.string.action_upload_file);
        items.add(R.string.action_upload_photo);
        items.add(R.string.action_upload_video);
        items.add(R.string.action_take_photo);
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(items.get(i));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_create)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cast without a check: an activity that does not implement the interface
                        // throws ClassCastException on the first tap.
                        CreateDialogListener listener = (CreateDialogListener) getActivity();
                        switch (items.get(which)) {
                            case R.string.action_create_room:
                                listener.onCreateRoom();
                                break;
                            case R.string.action_create_folder:
                                listener.onCreateFolder();
                                break;
                            case R.string.action_upload_file:
                                listener.onUploadFile();
                                break;
                            case R.string.action_upload_photo:
                                listener.onUploadPhoto();
                                break;
                            case R.string.action_upload_video:
                                listener.onUploadVideo();
                                break;
                            // Only the take-photo id reaches this branch, since it is the one id
                            // in the list not matched above.
                            default:
                                listener.onTakePhoto();
                                break;
                        }
                    }
                })
                .create();
    }
}
