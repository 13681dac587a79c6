/*
 * Lists the sample gas station cards fetched from Parse by name, and opens the add-card screen
 * with the sample the user taps. The query runs in the background with a cache-then-network
 * policy. Its callback, if the fragment is still attached, builds the sample collection and the
 * adapter together and replaces the loading layout with the content. The click handler reads the
 * same collection field, so it indexes the results the adapter currently shows.
 */
package com.sylarix.cheappe.gasstationcards;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.SampleGasStationCard;
import com.sylarix.cheappe.obxetos.SamplesGasStationCards;
import com.sylarix.cheappe.utils.LogFile;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

public class FragmentSampleCards extends Fragment {

    private FragmentManager fragmentManager;

    private ListView lista;
    private SamplesGasStationCards samples;
    private AdaptadorSample adaptador;

    /**
     * Root that holds the loading view; removing layoutCargando from it ends the loading state,
     * and layoutContido, which holds the list, is then made visible.
     */
    private RelativeLayout layout;
    private RelativeLayout layoutCargando;
    private LinearLayout layoutContido;

    public static FragmentSampleCards newInstance(Bundle arguments){
        FragmentSampleCards f = new FragmentSampleCards();

        if (arguments != null){
            f.setArguments(arguments);
        }

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_sample_cards, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layout = (RelativeLayout) getView().findViewById(R.id.layout);
        layoutCargando = (RelativeLayout) getView().findViewById(R.id.layout_cargando);
        layoutContido = (LinearLayout) getView().findViewById(R.id.layout_contido);
        lista = (ListView) getView().findViewById(R.id.lista_samples);

        fragmentManager = getActivity().getSupportFragmentManager();

        ParseQuery<SampleGasStationCard> query = SampleGasStationCard.queryAll();
        // With CACHE_THEN_NETWORK, Parse can call done twice: first with cached results and then
        // with the network answer.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        query.findInBackground(new FindCallback<SampleGasStationCard>() {
            public void done(List<SampleGasStationCard> obxetos, ParseException e) {
                // The user may have left this screen before the answer came: there is nothing to fill.
                if (!isAdded()) {
                    return;
                }
                if (e == null) {
                    // The adapter constructor reads samples, so samples is assigned first. On a
                    // second call both are replaced, and removing layoutCargando again does
                    // nothing once it is gone.
                    samples = new SamplesGasStationCards(obxetos);
                    adaptador = new AdaptadorSample(getActivity());
                    lista.setAdapter(adaptador);

                    layout.removeView(layoutCargando);
                    layoutContido.setVisibility(View.VISIBLE);
                } else {
                    // On error only the message is logged, so the loading layout stays and the
                    // list stays hidden unless a later call succeeds.
                    LogFile.log(e.getMessage());
                }
            }
        });

        // The listener is set before any data exists, but no row can be tapped until the callback
        // sets the adapter, and by then samples is filled.
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list has no header view, so position indexes samples directly.
                SampleGasStationCard item = samples.get(position);

                Bundle bundle = new Bundle();
                // The chosen sample goes to FragmentAddCard. The back stack entry lets Back return
                // to this list.
                bundle.putSerializable(FragmentAddCard.ARGUMENT_SAMPLE, item);

                Fragment fragment = FragmentAddCard.newInstance(bundle);
                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    private static class ViewHolder {
        TextView labelNome;
    }

    private class AdaptadorSample extends ArrayAdapter<SampleGasStationCard> {
        AdaptadorSample(Activity context) {
            super(context, R.layout.item_list_sample_card, samples);
        }

        /**
         * Each row shows only the sample's name. The text is set on every call, so a recycled row
         * never keeps an older name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;

            if(item == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                item = inflater.inflate(R.layout.item_list_sample_card, parent, false);

                holder = new ViewHolder();
                holder.labelNome = (TextView)item.findViewById(R.id.nameSample);

                item.setTag(holder);
            } else {
                holder = (ViewHolder)item.getTag();
            }

            SampleGasStationCard card = samples.get(position);

            holder.labelNome.setText(card.getName());

            return item;
        }
    }

}
