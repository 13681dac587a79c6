/*
 * Form for recording a fuel purchase with a date, an optional gas station and an amount.
 * onViewCreated caches the views, reads the date and station id from the arguments, loads the
 * station from Parse in the background, and reveals the form once it is ready. send validates the
 * amount, shows a progress dialog, saves a FillUp in the background and, on success, replaces this
 * fragment with the fill-up list. When a station is requested, the form stays hidden behind the
 * loading panel until the query succeeds.
 */
package com.sylarix.cheappe.tripsfillup;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.FillUp;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.TextValidators;
import com.sylarix.cheappe.utils.Utils;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

public class FragmentAddFillUp extends Fragment {

    /**
     * The date is passed as a Serializable Date and the station id as a String.
     */
    public static final String ARGUMENT_DATE = "fecha";
    public static final String ARGUMENT_ID_GAS_STATION = "id_gasStation";
    private RelativeLayout layout;
    private RelativeLayout layoutCargando;
    private LinearLayout layoutContido;
    private EditText amount;
    private TextView fechaT;
    private TextView stationT;
    private TextView addressT;

    private GasStation gasolinera;
    private Date fecha;
    private String idGasStation;

    // Dialogo de espera
    private ProgressDialog dialogoGardar;

    private FragmentManager fragmentManager;

    public FragmentAddFillUp() {
    }

    /**
     * Arguments are attached only when a bundle is given.
     */
    public static FragmentAddFillUp newInstance(Bundle argument) {
        FragmentAddFillUp f = new FragmentAddFillUp();

        if (argument != null) {
            f.setArguments(argument);
        }

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_add_fill_up, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are cached in fields because send and the background callbacks use them later.
        layout = (RelativeLayout) getView().findViewById(R.id.layout);
        layoutCargando = (RelativeLayout) getView().findViewById(R.id.layout_cargando);
        layoutContido = (LinearLayout) getView().findViewById(R.id.layout_contido);
        amount = (EditText) getView().findViewById(R.id.amount);
        fechaT = (TextView) getView().findViewById(R.id.date);
        stationT = (TextView) getView().findViewById(R.id.station);
        addressT = (TextView) getView().findViewById(R.id.adress);

        ImageView background = (ImageView) getView().findViewById(R.id.label);
        // Tints the label background with the theme colour, and SRC_ATOP keeps the drawable's own
        // shape.
        background.getBackground().setColorFilter(getResources().getColor(R.color.barraTema), PorterDuff.Mode.SRC_ATOP);

        // Captured here so the save callback can navigate without asking the fragment again.
        fragmentManager = getFragmentManager();

        // Modificans o teclado do amount
        amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's Send action hides the keyboard and submits the form.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    // toggleSoftInput flips the keyboard's visibility, and since it is open while
                    // typing, this hides it.
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    send();

                    return true;

                }

                // Returning false leaves any other action to the default handling.
                return false;
            }
        });


        // Ponemos a data no text view
        if (getArguments().containsKey(ARGUMENT_DATE)) {
            // Without a date argument the current time is used.
            fecha = (Date) getArguments().getSerializable(ARGUMENT_DATE);
        } else {
            fecha = new Date();
        }
        fechaT.setText(Utils.dateToText(fecha, getActivity()));


        // Se temos o id da gasStation nos argumentos
        gasolinera = null;
        if (getArguments().containsKey(ARGUMENT_ID_GAS_STATION)) {
            idGasStation = getArguments().getString(ARGUMENT_ID_GAS_STATION);

            // Load data from Parse
            ParseQuery<GasStation> query = ParseQuery.getQuery(GasStation.class);
            query.getInBackground(idGasStation, new GetCallback<GasStation>() {
                public void done(GasStation gasObject, ParseException e) {
                    if (e == null) {
                        // From here on the station is known, so send can attach it to the fill-up.
                        gasolinera = gasObject;

                        // Copy data to the form
                        stationT.setText(gasolinera.getName());
                        addressT.setText(gasolinera.getStreet());

                        // Quitamos a barra de cargando
                        layout.removeView(layoutCargando);
                        layoutContido.setVisibility(View.VISIBLE);

                    } else {
                        LogFile.log(e.getMessage());
                    }
                }
            });
        } else {
            // Ensenamos o contido
            layout.removeView(layoutCargando);
            layoutContido.setVisibility(View.VISIBLE);
        }


        // Focuses the amount field and asks for the keyboard so the user can type right away.
        amount.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(amount, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * Submitted either from the keyboard's Send action or by any caller that holds this fragment.
     */
    public void send() {
        boolean fallo = false;

        // Comprobamos que o numero non estea vacio
        if (TextValidators.isEmpty(amount)) {
            amount.setError(getResources().getString(R.string.gsCardAddNumberEmpty));
            fallo = true;
        } else if (!TextValidators.isNumber(amount)) {
            // Text that is not a number, such as a lone decimal separator, gets the same error.
            amount.setError(getResources().getString(R.string.gsCardAddNumberEmpty));
            fallo = true;
        }


        // Dialogo de cargando
        dialogoGardar = new ProgressDialog(getActivity());
        dialogoGardar.setTitle(R.string.fillUpASaving);
        dialogoGardar.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_launcher, null));
        dialogoGardar.setMessage(getResources().getString(R.string.fillUpASaving));
        dialogoGardar.setIndeterminate(false);
        dialogoGardar.setCancelable(false);
        dialogoGardar.show();

        // S o formulario non ten erros gardamos os datos
        if (!fallo) {

            // Creamos o fillup
            FillUp repostaxe = new FillUp();

            // The fuel type is always DIESEL, and Float.valueOf parses the text that was checked
            // above.
            repostaxe.setFillUp(
                    ParseUser.getCurrentUser(),
                    gasolinera,
                    GasStation.DIESEL,
                    Float.valueOf(amount.getText().toString()),
                    fecha
            );


            // gardamos en Parse
            repostaxe.saveInBackground(new SaveCallback() {

                // Parse calls this with a null exception when the save succeeds.
                public void done(ParseException e) {
                    if (e == null) {
                        // Quitamoss o dialogo
                        dialogoGardar.dismiss();

                        // Saltamos para o fillup
                        // Creamos un novo Fragment coa lista de repostaxes
                        Bundle arguments = new Bundle();
                        // An empty bundle opens the list with no arguments.
                        FragmentTripsFillUps vista = FragmentTripsFillUps.newInstance(arguments);

                        // Replaces the content frame and pushes onto the back stack, so Back
                        // returns to this form.
                        fragmentManager
                                .beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.content_frame, vista)
                                .addToBackStack(null)
                                .commit();
                    } else {
                        // After a failed save the dialog closes and the user stays on the form
                        // with the amount still entered.
                        dialogoGardar.dismiss();
                        LogFile.log(e.getMessage());
                    }
                }
            });


        } else {
            dialogoGardar.dismiss();
        }

    }


}
