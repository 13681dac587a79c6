/*
 * Shows a list of gas station cards read as a serializable collection from the fragment arguments.
 * Each row shows the first and last name of the card's ParseUser, the card number and the date in
 * an asset font, on a background tinted with the card's colour. onViewCreated reads the collection
 * before it builds the adapter, because the adapter is handed that same field. The row click
 * handler indexes that field too, so row positions and collection indexes match. Tapping a row
 * replaces the content frame with a detail fragment for that card, and the floating button opens
 * the dialog for adding a card.
 */
package com.sylarix.cheappe.gasstationcards;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.GasStationCards;
import com.sylarix.cheappe.utils.AutoResizeTextView;
import com.parse.ParseUser;

import java.util.Locale;

public class FragmentListCards extends Fragment{

    /**
     * Bundle key for the cards to show; onViewCreated reads it with getSerializable and casts it
     * to GasStationCards, so callers must store a value of that type here.
     */
    public static final String ARGUMENT_CARDS = "cards";

    private FragmentManager fragmentManager;
    private FloatingActionButton fab;
    private ListView lista;
    private GasStationCards tarxetas;
    private AdaptadorTarxeta adaptador;

    /**
     * A null bundle leaves the fragment without arguments, so callers are expected to pass one
     * that holds ARGUMENT_CARDS.
     */
    public static FragmentListCards newInstance(Bundle arguments){
        FragmentListCards f = new FragmentListCards();

        if (arguments != null){
            f.setArguments(arguments);
        }

        return f;
    }

    /**
     * The layout is inflated without attaching it to container, because the fragment manager adds
     * the returned view to the container itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_cards, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() here returns the view built in onCreateView, so these lookups search this
        // fragment's own layout.
        lista = (ListView) getView().findViewById(R.id.lista_tarxetas);
        fab = (FloatingActionButton) getView().findViewById(R.id.fab);

        // The activity's manager is used so that the detail transaction and the dialog below act
        // on the activity's containers, such as content_frame.
        fragmentManager = getActivity().getSupportFragmentManager();

        fab.setBackgroundColor(getResources().getColor(R.color.barraTema));

        // This must run before the adapter is created, because the adapter constructor passes this
        // field to ArrayAdapter as its data.
        tarxetas = (GasStationCards) getArguments().getSerializable(ARGUMENT_CARDS);
        adaptador = new AdaptadorTarxeta(getActivity());
        lista.setAdapter(adaptador);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list has no header view, so the click position is the index into tarxetas.
                GasStationCard item = tarxetas.get(position);

                Bundle bundle = new Bundle();
                bundle.putSerializable(FragmentDatailCard.ARGUMENT_CARD, item);

                Fragment fragmentDatailCard = FragmentDatailCard.newInstance(bundle);
                // replace takes this list out of content_frame, and addToBackStack lets Back
                // restore it.
                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.content_frame, fragmentDatailCard)
                        .addToBackStack(null)
                        .commit();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogNewCard dialog = new DialogNewCard();
                dialog.show(fragmentManager, null);
            }
        });
    }


    /**
     * Holds a row's child views so that findViewById runs only when a row is first inflated; the
     * holder is kept in the row's tag.
     */
    private static class ViewHolder {
        TextView labelNome;
        AutoResizeTextView labelNumero;
        TextView labelFecha;
        LinearLayout layout;
    }

    private class AdaptadorTarxeta extends ArrayAdapter<GasStationCard> {
        AdaptadorTarxeta(Activity context) {
            super(context, R.layout.item_list_card, tarxetas);
        }

        /**
         * Rows are recycled through convertView, so every label, visibility and colour is set on
         * each call; otherwise a reused row would keep the values of the card it showed before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;

            if(item == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                item = inflater.inflate(R.layout.item_list_card, parent, false);

                holder = new ViewHolder();
                holder.labelNome = (TextView)item.findViewById(R.id.nome);
                holder.labelNumero = (AutoResizeTextView)item.findViewById(R.id.numero);
                holder.labelFecha = (TextView)item.findViewById(R.id.fecha);
                holder.layout = (LinearLayout)item.findViewById(R.id.layout);

                item.setTag(holder);
            } else {
                holder = (ViewHolder)item.getTag();
            }

            GasStationCard gsCard = tarxetas.get(position);

            // The typeface is loaded from the assets on every call, so once per bound row, and it
            // is applied to all three labels.
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "ocraextended.ttf");

            String nome;
            // SI O NOME ESTA INFORMADO ENTON AMOSTRASE, SI NO, NO.
            ParseUser usuario = gsCard.getUsuario();
            // The name is shown only when both firstName and lastName are present. Otherwise the
            // name label is hidden, and a recycled row shows it again.
            if (usuario.has("firstName") && usuario.has("lastName")){
                // For example, firstName "x" and lastName "y" give "x y", which becomes "X Y"
                // after upper-casing with the device locale.
                nome = usuario.getString("firstName") + " " + usuario.getString("lastName");
                holder.labelNome.setText(nome.toUpperCase(Locale.getDefault()));
                holder.labelNome.setTypeface(font);
                holder.labelNome.setVisibility(View.VISIBLE);
            }else {
                holder.labelNome.setVisibility(View.GONE);
            }

            // The number and the date are upper-cased with the default locale, so getNumero() and
            // getFecha() must not return null here.
            holder.labelNumero.setText(gsCard.getNumero().toUpperCase(Locale.getDefault()));
            holder.labelNumero.setTypeface(font);

            holder.labelFecha.setText(gsCard.getFecha().toUpperCase(Locale.getDefault()));
            holder.labelFecha.setTypeface(font);

            // The row background must be a GradientDrawable for this cast. Color.parseColor
            // accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
            // on a string it does not recognise. mutate() keeps each row's colour its own.
            GradientDrawable shape = (GradientDrawable) holder.layout.getBackground().mutate();
            shape.setColor(Color.parseColor(gsCard.getColor()));

            return item;
        }
    }

}
