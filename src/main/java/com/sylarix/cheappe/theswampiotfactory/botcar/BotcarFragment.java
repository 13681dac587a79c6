/*
 * Shows live vehicle readings: the fragment registers itself on the application-wide Otto bus in
 * onCreate, binds its text views and buttons in onCreateView and fills them with placeholder text,
 * then getMessage writes each incoming DataBus value into the view chosen by the message type. The
 * view fields stay null until onCreateView runs, so getMessage checks each one before writing. The
 * fragment leaves the bus in onDestroy, the counterpart of the registration in onCreate.
 */
package com.sylarix.cheappe.theswampiotfactory.botcar;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylarix.cheappe.Aplicacion;
import com.sylarix.cheappe.R;
import com.sylarix.cheappe.theswampiotfactory.botcar.data.DataBus;
import com.squareup.otto.Subscribe;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BotcarFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BotcarFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments in onCreate; they stay null when the fragment was built without an
     * arguments bundle.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Every view reference is null until onCreateView runs, yet bus events can arrive from
     * onCreate on, which is why getMessage null-checks before each write.
     */
    private TextView kmh;
    private TextView kmhAverage;
    private TextView liters;
    private TextView lkm;
    private TextView rpm;
    private TextView kmTotal;
    private TextView batery;
    private TextView drivingTime;
    private Button botonReport;
    private Button botonFind;
    private Button botonConect;
    private Button botonCheck;
    private TextView status;


    /**
     * Nothing in this class assigns it; it is cleared in onDetach, and onButtonPressed calls it
     * only when it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    public BotcarFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BotcarFragment.
     */
    public static BotcarFragment newInstance(String param1, String param2) {
        // The arguments bundle is kept by the framework and handed back when it re-creates the
        // fragment, so onCreate can read the values again.
        BotcarFragment fragment = new BotcarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered while the fragment lives, so the bus lets go of it at onDestroy.
        Aplicacion.bus.register(this);
        // A fragment made with the bare constructor has no bundle, so both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_botcar, container, false);
        // Each id must exist in fragment_botcar; findViewById returns null for a missing id, and
        // the setText calls below would then throw a NullPointerException.
        kmh = (TextView) view.findViewById(R.id.kmh);
        rpm = (TextView) view.findViewById(R.id.rpm);
        batery = (TextView) view.findViewById(R.id.batery);
        lkm = (TextView) view.findViewById(R.id.l100km);
        liters = (TextView) view.findViewById(R.id.litros);
        kmhAverage = (TextView) view.findViewById(R.id.averageKmh);
        kmTotal = (TextView) view.findViewById(R.id.totalKmh);
        drivingTime = (TextView) view.findViewById(R.id.drivingTime);
        botonCheck = (Button) view.findViewById(R.id.botonCheck);
        botonReport = (Button) view.findViewById(R.id.botonReport);
        botonFind = (Button) view.findViewById(R.id.botonFindCar);
        botonConect = (Button) view.findViewById(R.id.botonConnect);
        status = (TextView) view.findViewById(R.id.textViewStatus);

        // Clicks are forwarded to the private handlers further down; the connect button gets no
        // listener here.
        botonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportAccident();
            }
        });
        botonFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findCar();
            }
        });
        botonCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkEngine();
            }
        });

        // These placeholders stay on screen until the first bus message of the matching type
        // arrives.
        kmh.setText("0");
        rpm.setText("0000");
        batery.setText("14.2V");
        lkm.setText("0");
        liters.setText("0.00");
        drivingTime.setText("00:00");
        kmhAverage.setText("--");
        kmTotal.setText("--");
        status.setText("--");

        return view;
    }

    private void findCar() {

    }

    private void reportAccident() {

    }

    private void checkEngine() {
    }

    /**
     * Otto calls this for each DataBus posted while the fragment is registered. The type picks one
     * view to update, and a type matched by no branch is ignored.
     */
    @Subscribe
    public void getMessage(DataBus data) {
        if (data.getTipo() == DataBus.VELOCIDADE) {
            if (kmh != null)
                kmh.setText(data.getData());
        } else if (data.getTipo() == DataBus.VELOCIDADE_MEDIA) {
            if (kmhAverage != null)
                kmhAverage.setText(data.getData());
        } else if (data.getTipo() == DataBus.RPM) {
            if (rpm != null)
                rpm.setText(data.getData());
        } else if (data.getTipo() == DataBus.LITERS) {
            // LITERS updates the per-100 km view (lkm), while LITROS_CONSUMIDOS below updates the
            // litres view.
            if (lkm != null)
                lkm.setText(data.getData());
        } else if (data.getTipo() == DataBus.DISTANCIA_RECORRIDA) {
            if (kmTotal != null)
                kmTotal.setText(data.getData());
        } else if (data.getTipo() == DataBus.LITROS_CONSUMIDOS) {
            if (liters != null)
                liters.setText(data.getData());
        }else if (data.getTipo() == DataBus.STATUS) {
            if (status != null)
                status.setText(data.getData());
        } else if (data.getTipo() == DataBus.TEMPO_TRANSCURRIDO) {
        // Example: "125" gives minutos 2 and segundos 5, shown as "02:05". Hours are not split
        // off, so 3700 shows as "61:40". Integer.valueOf throws NumberFormatException if the text
        // is not a whole number.
        if (drivingTime != null) {
            // O dato chega en segundos; amosase como minutos:segundos.
            int segundos = Integer.valueOf(data.getData());
            int minutos = segundos / 60;
            segundos = segundos % 60;
            String dataTime = String.format(Locale.getDefault(), "%02d:%02d", minutos, segundos);
            drivingTime.setText(dataTime);
        }
        }

    }

    /**
     * Hands the uri to the host listener, if one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once this runs, bus events no longer reach the fragment.
        Aplicacion.bus.unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment keeps no hold on it.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
