/*
 * Asks the user to confirm that a card should be deleted, then deletes it through Parse.
 * setTarxeta must be called before the user taps Yes, because the positive button deletes that
 * stored card. Yes closes the question, shows a progress dialog and starts deleteInBackground.
 * When the delete succeeds, the callback closes the progress dialog and replaces content_frame
 * with a new FragmentCards. When it fails, the callback only logs the error. No just closes the
 * dialog.
 */
package com.sylarix.cheappe.gasstationcards;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.utils.LogFile;
import com.parse.DeleteCallback;
import com.parse.ParseException;

@SuppressWarnings("deprecation")
public class DialogDeleteCard extends DialogFragment {
    private GasStationCard tarxeta;
    private ProgressDialog dialogoSuprimir;
    private FragmentManager fragmentManager;

    public GasStationCard getTarxeta() {
        return tarxeta;
    }

    public void setTarxeta(GasStationCard tarxeta) {
        this.tarxeta = tarxeta;
    }

    /**
     * Creates a dialog to ask the user if it wants to delete the card
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The manager is captured here while the dialog is being built, and the delete callback
        // uses it later to swap fragments.
        fragmentManager = getActivity().getSupportFragmentManager();
        builder.setMessage(R.string.gsCardDialogDeleteQuestion)
                .setPositiveButton(R.string.gsCardDialogDeleteYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        // Close the dialog
                        dialog.dismiss();
                        // Load progress dialog
                        dialogoSuprimir = new ProgressDialog(getActivity());
                        dialogoSuprimir.setTitle(R.string.gsCardDeleting);
                        dialogoSuprimir.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_launcher, null));

                        dialogoSuprimir.setMessage(getResources().getString(R.string.gsCardDeleting));
                        dialogoSuprimir.setIndeterminate(false);
                        // The progress dialog cannot be cancelled by the user and is dismissed
                        // only in the delete callback, on both success and failure.
                        dialogoSuprimir.setCancelable(false);
                        dialogoSuprimir.show();
                        // Delete the card
                        tarxeta.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Parse reports success with a null exception.
                                if (e == null) {
                                    // Close the dialog
                                    dialogoSuprimir.dismiss();
                                    // Change fragment
                                    Bundle arg = new Bundle();
                                    FragmentCards novaVista = FragmentCards.newInstance(arg);
                                    // Because the transaction is added to the back stack, Back
                                    // returns to the screen shown before the card list.
                                    fragmentManager.beginTransaction().replace(R.id.content_frame, novaVista).
                                            addToBackStack(null).
                                            commit();
                                } else {
                                    // When the delete fails the screen stays as it is, and the
                                    // error message goes only to LogFile.
                                    dialogoSuprimir.dismiss();
                                    LogFile.log(e.getMessage());
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.gsCardDialogDeleteNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
