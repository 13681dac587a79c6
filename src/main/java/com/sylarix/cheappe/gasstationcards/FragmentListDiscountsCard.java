/*
 * Lists the discounts of one gas station card received in the fragment arguments, below a header
 * row. onViewCreated reads the card, takes its discounts, adds the header and only then builds the
 * adapter over those discounts. Each row shows the station name and the discount amount, followed
 * by a unit word chosen by the discount type.
 */
package com.sylarix.cheappe.gasstationcards;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.Discount;
import com.sylarix.cheappe.obxetos.Discounts;
import com.sylarix.cheappe.obxetos.GasStationCard;

public class FragmentListDiscountsCard extends Fragment {

    /**
     * Bundle key for the card whose discounts are listed; the value must be a GasStationCard
     * stored as a Serializable.
     */
    public static final String ARGUMENT_CARD = "card";

    private ListView lista;
    private AdaptadorDescontos adaptador;

    private GasStationCard tarxeta;
    private Discounts descontos;

    public static FragmentListDiscountsCard newInstance(Bundle arguments){
        FragmentListDiscountsCard f = new FragmentListDiscountsCard();

        if (arguments != null){
            f.setArguments(arguments);
        }

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_discounts_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lista = (ListView) getView().findViewById(R.id.lista_descontos);

        tarxeta = (GasStationCard) getArguments().getSerializable(ARGUMENT_CARD);
        // The adapter constructor reads this field, so it is set before the adapter is created.
        descontos = tarxeta.getDiscounts();

        // The header is added before setAdapter because on older Android versions addHeaderView
        // throws once an adapter has been set.
        insertHeaderList();

        adaptador = new AdaptadorDescontos(getActivity());
        lista.setAdapter(adaptador);
    }

    private void insertHeaderList(){
        View header = getActivity().getLayoutInflater().inflate(R.layout.list_header_discount_card, (LinearLayout)getView().findViewById(R.id.layout_header));
        lista.addHeaderView(header);
        // Setting a click listener, even a null one, marks the view clickable, so taps on the
        // header are taken by it and are not treated as list item clicks.
        header.setOnClickListener(null);
    }

    private static class ViewHolder {
        TextView gasStation;
        TextView discount;
    }

    private class AdaptadorDescontos extends ArrayAdapter<Discount> {
        AdaptadorDescontos(Activity context) {
            super(context, R.layout.item_list_discount_card, descontos);
        }

        /**
         * The ListView wraps this adapter to place the header, so position here already excludes
         * the header and indexes descontos directly.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;

            if(item == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                item = inflater.inflate(R.layout.item_list_discount_card, parent, false);

                holder = new ViewHolder();
                holder.gasStation = (TextView)item.findViewById(R.id.gasStation);
                holder.discount = (TextView)item.findViewById(R.id.discount);

                item.setTag(holder);
            } else {
                holder = (ViewHolder)item.getTag();
            }

            Discount desconto = descontos.get(position);

            holder.gasStation.setText(desconto.getGasStation());

            int tipo = desconto.getDiscountType();
            // For example, an amount of 5 with type PORCENTAXE gives "5 " plus the percentage
            // string. A type that matches no case keeps only "5 ", with its trailing space.
            String textDiscount = desconto.getDiscount()+" ";
            switch (tipo) {
                case Discount.CENTIMO:
                    textDiscount += getResources().getString(R.string.gsCardTypeDiscountPenny);
                    break;
                case Discount.PORCENTAXE:
                    textDiscount += getResources().getString(R.string.gsCardTypeDiscountPorcentage);
                    break;
                case Discount.CUPON:
                    textDiscount += getResources().getString(R.string.gsCardTypeDiscountCoupon);
                    break;
            }
            holder.discount.setText(textDiscount);

            return item;
        }
    }

}
