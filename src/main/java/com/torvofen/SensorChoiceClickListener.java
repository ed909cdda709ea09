/*
 * Confirms a sensor choice from a list dialog. The label at the stored index goes to
 * SensorRegistry.matchSensorSelection for the dialog's mode, and mode 1 may open dialog 1024
 * afterwards.
 */
package com.torvofen;

import android.content.DialogInterface;

import java.util.Vector;

final class SensorChoiceClickListener implements DialogInterface.OnClickListener {
    final String[] labels;
    final DialogHelper host;
    final int mode;
    final Vector selection;

    SensorChoiceClickListener(DialogHelper dialog,
                            int mode, String[] labels, Vector selected) {
        this.host = dialog;
        this.mode = mode;
        this.labels = labels;
        this.selection = selected;
    }

    @Override
    public final void onClick(DialogInterface dialog, int position) {
    	// Reads the index from the first entry of selection and ignores the clicked position.
    	// selection must therefore be non-empty.
    	String newName = labels[(Integer) selection.get(0)];
        SensorRegistry.matchSensorSelection(mode, newName, true);
        // Mode 1 with an entry other than the first one selected opens a follow-up dialog
        if (mode == 1 && ((Integer) selection.get(0)).intValue()>0){
        	DialogHelper.show((BabyPhone) host.getActivity(), 1024, null, null);
        }
    }
}
