/*
 * Fills the screen shown when the user has no card of a given type. The type string from the
 * arguments picks the text and the button label, and the button opens the dialog for adding a
 * card.
 */
package com.sylarix.cheappe.gasstationcards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStationCard;

public class FragmentNoCard extends Fragment{

    /**
     * Bundle key for the card type string, which is compared with GasStationCard.LOYALTY, BANK and
     * COUPON.
     */
    public static final String ARGUMENT_TYPE_CARD = "tipo";

    private Button boton;
    private TextView texto;
    private FragmentManager fragmentManager;

    /**
     * Callers pass the card type under ARGUMENT_TYPE_CARD in this bundle.
     */
    public static FragmentNoCard newInstance(Bundle arguments){
        FragmentNoCard f = new FragmentNoCard();

        if (arguments != null){
            f.setArguments(arguments);
        }

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_no_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        texto = (TextView) getView().findViewById(R.id.text);
        boton = (Button) getView().findViewById(R.id.boton);
        // The activity's manager is used only to show the add-card dialog from the button.
        fragmentManager = getActivity().getSupportFragmentManager();

        String tipo = getArguments().getString(ARGUMENT_TYPE_CARD);
        // Comparing from the constant tolerates a missing type. A missing or unknown type keeps the
        // layout's own text and button label.
        if (GasStationCard.LOYALTY.equals(tipo)){
            texto.setText(R.string.gsCardNoBankLoyaltyText);
            boton.setText(R.string.gsCardNoBankLoyaltyButton);
        }else if(GasStationCard.BANK.equals(tipo)){
            texto.setText(R.string.gsCardNoBankCardsText);
            boton.setText(R.string.gsCardNoBankCardsButton);
        }else if(GasStationCard.COUPON.equals(tipo)) {
            texto.setText(R.string.gsCardNoCouponText);
            boton.setText(R.string.gsCardNoCouponButton);
        }

        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogNewCard dialog = new DialogNewCard();
                // The dialog is shown without a tag, so it cannot be found by tag later.
                dialog.show(fragmentManager, null);
            }
        });
    }

}
