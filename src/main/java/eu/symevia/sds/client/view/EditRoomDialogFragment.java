/*
 * Name dialog for renaming a room. The base class trims and checks the name; this class gives the
 * title and passes OK with the name, or cancel, to the hosting activity's EditRoomDialogListener.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Asks for the new name of a room.
 */
public class EditRoomDialogFragment extends NameDialogFragment {

    public interface EditRoomDialogListener {
        void onEditRoomDialogOk(String name);

        void onEditRoomDialogCancel();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_edit_room;
    }

    @Override
    protected void onOk(String name) {
        ((EditRoomDialogListener) getActivity()).onEditRoomDialogOk(name);
    }

    @Override
    protected void onCancel() {
        ((EditRoomDialogListener) getActivity()).onEditRoomDialogCancel();
    }
}
