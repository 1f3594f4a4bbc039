/*
 * Name dialog for a new room. The base class collects and checks the name; this class supplies the
 * title and passes either the trimmed, non-empty name or a cancel to the hosting activity's
 * CreateRoomDialogListener.
 */
package eu.symevia.sds.client.view;

import eu.symevia.sds.client.R;

/**
 * Asks for the name of a new room.
 */
public class CreateRoomDialogFragment extends NameDialogFragment {

    public interface CreateRoomDialogListener {
        void onCreateRoomDialogCreate(String name);

        void onCreateRoomDialogCancel();
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_create_room;
    }

    @Override
    protected void onOk(String name) {
        ((CreateRoomDialogListener) getActivity()).onCreateRoomDialogCreate(name);
    }

    @Override
    protected void onCancel() {
        ((CreateRoomDialogListener) getActivity()).onCreateRoomDialogCancel();
    }
}
