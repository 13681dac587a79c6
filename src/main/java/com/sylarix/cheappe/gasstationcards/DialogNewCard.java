package com.sylarix.cheappe.gasstationcards;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.sylarix.cheappe.R;

/**
 * AlertDialog that asks the user if it wants to select a card template
 * or create a blank card
 *
 */
@SuppressWarnings("deprecation")
public class DialogNewCard extends DialogFragment {
    /**
     * Both buttons replace the content frame and add to the back stack, so Back returns to the
     * previous screen.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.gsCardDialogUseTemplateQuestion)
                .setPositiveButton(R.string.gsCardDialogUseTemplateYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User want to choose a sample card
                        Bundle arg = new Bundle();
                        // The template path goes through the list of sample cards before the form.
                        FragmentSampleCards novaVista = FragmentSampleCards.newInstance(arg);
                        // Looked up at click time from the hosting activity.
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // Change fragment
                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame, novaVista).
                                addToBackStack(null).
                                commit();
                    }
                })
                .setNegativeButton(R.string.gsCardDialogUseTemplateNo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User wants to create a blank card
                        Bundle arg = new Bundle();
                        // An empty Bundle, not null: FragmentAddCard calls
                        // getArguments().containsKey, and with neither key it starts a blank card.
                        FragmentAddCard novaVista = FragmentAddCard.newInstance(arg);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // Change fragment
                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame, novaVista).
                                addToBackStack(null).
                                commit();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
