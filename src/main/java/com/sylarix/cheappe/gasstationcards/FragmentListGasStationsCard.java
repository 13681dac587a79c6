/*
 * Shows the gas stations linked to one card. The card comes from the arguments, a Parse query
 * built from it runs in the background, and its results fill a list that shows each station's
 * province. A loading layout covers the content until a successful answer removes it and shows the
 * content layout. A card with no discounts skips the query and shows the content at once, without
 * setting an adapter. The query callback builds the collection and the adapter together, because
 * the adapter constructor reads the collection field.
 */
package com.sylarix.cheappe.gasstationcards;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.GasStations;
import com.sylarix.cheappe.utils.LogFile;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

public class FragmentListGasStationsCard extends Fragment {

    /**
     * Bundle key for the card whose stations are listed; the value must be a GasStationCard stored
     * as a Serializable.
     */
    public static final String ARGUMENT_CARD = "card";

    private ListView lista;
    private AdaptadorGasolinera adaptador;

    private GasStationCard tarxeta;
    private GasStations gasolineras;

    /**
     * Root that holds the loading view; the loading state ends by removing layoutCargando from it
     * rather than by hiding it.
     */
    private RelativeLayout layout;
    private RelativeLayout layoutCargando;
    private RelativeLayout layoutContido;

    public static FragmentListGasStationsCard newInstance(Bundle arguments){
        FragmentListGasStationsCard f = new FragmentListGasStationsCard();

        if (arguments != null){
            f.setArguments(arguments);
        }

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_gas_stations_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layout = (RelativeLayout) getView().findViewById(R.id.layout);
        layoutCargando = (RelativeLayout) getView().findViewById(R.id.layout_cargando);
        layoutContido = (RelativeLayout) getView().findViewById(R.id.layout_contido);
        lista = (ListView) getView().findViewById(R.id.lista_gasolineras);

        tarxeta = (GasStationCard) getArguments().getSerializable(ARGUMENT_CARD);
        if (tarxeta.getDiscounts().isEmpty()) {
            // No discount names no station, and ParseQuery.or refuses an empty list.
            layout.removeView(layoutCargando);
            layoutContido.setVisibility(View.VISIBLE);
            return;
        }

        ParseQuery<GasStation> query = GasStation.queryByGasStationCard(tarxeta);
        // With CACHE_THEN_NETWORK, Parse can call done twice: first with cached results and then
        // with the network answer.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        query.findInBackground(new FindCallback<GasStation>() {
            public void done(List<GasStation> obxetos, ParseException e) {
                // The user may have left this screen before the answer came: there is nothing to fill.
                if (!isAdded()) {
                    return;
                }
                if (e == null) {
                    // A second call replaces both the collection and the adapter, so the list
                    // shows the newest results. Removing layoutCargando again does nothing once it
                    // is already gone.
                    gasolineras = new GasStations(obxetos);
                    adaptador = new AdaptadorGasolinera(getActivity());
                    lista.setAdapter(adaptador);

                    layout.removeView(layoutCargando);
                    layoutContido.setVisibility(View.VISIBLE);
                } else {
                    // On error only the message is logged, so the loading layout stays and the
                    // content stays hidden unless a later call succeeds.
                    LogFile.log(e.getMessage());
                }
            }
        });
    }

    private static class ViewHolder {
        TextView gs;
    }

    private class AdaptadorGasolinera extends ArrayAdapter<GasStation> {
        AdaptadorGasolinera(Activity context) {
            super(context, R.layout.item_list_gas_station_card, gasolineras);
        }

        /**
         * Each row shows only the station's province. The list has no header view, so position
         * indexes gasolineras directly.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;

            if(item == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                item = inflater.inflate(R.layout.item_list_gas_station_card, parent, false);

                holder = new ViewHolder();
                holder.gs = (TextView)item.findViewById(R.id.gasStation);

                item.setTag(holder);
            } else {
                holder = (ViewHolder)item.getTag();
            }

            GasStation gasStation = gasolineras.get(position);

            holder.gs.setText(gasStation.getProvince());

            return item;
        }
    }

}
