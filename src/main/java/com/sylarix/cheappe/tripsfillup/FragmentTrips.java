/*
 * Lists the current user's trips, either for one month and year taken from the arguments or all of
 * them, grouped under date headers, and opens a trip's map detail when its row is tapped.
 * onViewCreated finds the views and starts a background Parse query. Its callback wraps the
 * results in Trips, lays them out through tripsByDay into a new AdaptadorTrips and swaps the
 * loading layout for the content. The adapter holds trips and dates in one list, and a sorted set
 * of header positions decides each row's type. ViewHolderTrip and ViewHolderTitle cache each row's
 * child views.
 */
package com.sylarix.cheappe.tripsfillup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.obxetos.Trips;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class FragmentTrips extends Fragment {

    /**
     * Read with getInt in onViewCreated, so callers must store ints under these keys.
     */
    public static final String ARGUMENT_MONTH = "mes";
    public static final String ARGUMENT_YEAR = "year";

    private AdaptadorTrips adaptador;
    private ListView lista;
    private RelativeLayout layout;
    private RelativeLayout layoutCargando;
    private RelativeLayout layoutContido;
    private TextView emptyState;
    private ImageView emptyStateImage;

    /**
     * The activity's manager, not the child manager, so the map detail replaces this whole list in
     * content_frame.
     */
    private FragmentManager fragmentManager;

    public FragmentTrips() {
        super();
    }

    public static FragmentTrips newInstance(Bundle arguments) {
        FragmentTrips f = new FragmentTrips();

        if (null != arguments) {
            f.setArguments(arguments);
        }

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_trips, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layout = (RelativeLayout) getView().findViewById(R.id.layout);

        layoutCargando = (RelativeLayout) getView().findViewById(R.id.layout_cargando);
        layoutContido = (RelativeLayout) getView().findViewById(R.id.layout_contido);

        emptyState = (TextView) getView().findViewById(R.id.emptyState);
        emptyStateImage = (ImageView) getView().findViewById(R.id.emptyStateImage);

        fragmentManager = getActivity().getSupportFragmentManager();

        lista = (ListView) getView().findViewById(R.id.lista);

        Bundle arguments = getArguments();

        ParseQuery<Trip> query;

        // Both keys must be present to filter; if only one is present, or there are no arguments,
        // every trip is loaded.
        if (arguments != null && arguments.containsKey(ARGUMENT_MONTH) && arguments.containsKey(ARGUMENT_YEAR)) {
            int mes = arguments.getInt(ARGUMENT_MONTH);
            int ano = arguments.getInt(ARGUMENT_YEAR);

            query = Trip.queryByUserAndMonth(ParseUser.getCurrentUser(), mes, ano);

        } else {

            query = Trip.queryAllByUser(ParseUser.getCurrentUser());

        }

        // With this policy Parse can call done twice, first with cached results and then with
        // network results. Each call builds a new adapter from scratch, so rows are not
        // duplicated.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<Trip>() {
            @Override
            public void done(List<Trip> obxetos, ParseException e) {
                // The user may have left this screen before the answer came: there is nothing to fill.
                if (!isAdded()) {
                    return;
                }
                if (e == null) {

                    Trips viaxes = new Trips(obxetos);

                    adaptador = new AdaptadorTrips();

                    tripsByDay(viaxes);

                    lista.setAdapter(adaptador);

                    // The empty-state text and image stay visible when no trips come back, and
                    // also when the query fails.
                    if (!obxetos.isEmpty()) {
                        emptyState.setVisibility(View.GONE);
                        emptyStateImage.setVisibility(View.GONE);
                    }

                    // The loading layout is removed rather than hidden; removing it again on a
                    // second callback does nothing, because it is no longer a child.
                    layout.removeView(layoutCargando);
                    layoutContido.setVisibility(View.VISIBLE);

                } else {
                    // On failure the content layout is still shown, and the error goes only to the
                    // log.
                    LogFile.log(e.getMessage());

                    layout.removeView(layoutCargando);
                    layoutContido.setVisibility(View.VISIBLE);
                }
            }
        });


        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row type decides the action: trip rows open FragmentMapTrip with the trip
                // serialized into its arguments, and date header rows do nothing.
                int type = adaptador.getItemViewType(position);

                switch (type) {
                    case AdaptadorTrips.ITEM_TRIP:

                        Trip trip = (Trip) adaptador.getItem(position);

                        Bundle arguments = new Bundle();
                        arguments.putSerializable(FragmentMapTrip.ARGUMENT_TRIP, trip);

                        Fragment vista = FragmentMapTrip.newInstance(arguments);
                        // addToBackStack lets Back return to this list.
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, vista)
                                .addToBackStack(null)
                                .commit();

                        break;
                    case AdaptadorTrips.ITEM_DATE:

                        break;
                }
            }
        });

    }


    /**
     * Interleaves date headers with trips. It starts with the first date from getDates, then walks
     * the trips in list order; when a trip starts before the current header date, the next date in
     * the list becomes the header and is added before that trip. At most one header is added per
     * trip, and a trip with no start date stays under the current header. Example: dates [D0, D1]
     * and trips t0 (not before D0) and t1 (before D0) give rows D0, t0, D1, t1, with headers at
     * positions 0 and 2.
     */
    private void tripsByDay(Trips obxetos) {

        ArrayList<Date> days = obxetos.getDates();

        if (days.size() != 0) {

            //Añadir un titulo ao principio
            adaptador.addDateItem(days.get(0));
            Date actual = days.get(0);
            // Index in days of the next header date not yet used.
            int posDate = 1;

            for (int i = 0; i < obxetos.size(); i++) {

                Trip aux = obxetos.get(i);

                //Se a data é anterior muda de titulo
                if (actual != null && aux.getStartLocationDate() != null && aux.getStartLocationDate().before(actual)) {
                    adaptador.addDateItem(days.get(posDate));
                    actual = days.get(posDate);
                    posDate++;
                }
                adaptador.addItem(obxetos.get(i));
            }

        }

    }



    /**
     * A single list holds Trip and Date objects in display order; a row's type is found from its
     * position, not from the object's class.
     */
    private class AdaptadorTrips extends BaseAdapter {

        /**
         * Two view types make ListView hand back a convertView only for a row of the same type,
         * which keeps the tag casts in getView valid.
         */
        public static final int TYPE_MAX_COUNT = 2;

        public static final int ITEM_TRIP = 0;
        public static final int ITEM_DATE = 1;

        private ArrayList<Object> items = new ArrayList<>();
        /**
         * Positions in items of the date headers, recorded as each header is appended.
         */
        private TreeSet<Integer> dataPositions = new TreeSet<>();

        LayoutInflater inflater;

        /**
         * Needs the fragment to be attached, since it asks the activity for the inflater; it is
         * created only after the isAdded check in the query callback.
         */
        public AdaptadorTrips() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(Trip item) {
            items.add(item);
            notifyDataSetChanged();
        }

        public void addDateItem(Date item) {
            items.add(item);
            // Records the index just filled, for example 2 when the header is the third item.
            dataPositions.add(items.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return dataPositions.contains(position) ? ITEM_DATE : ITEM_TRIP;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            View v = convertView;

            ViewHolderTrip holderTrip;
            ViewHolderTitle holderTitle;

            switch (type) {
                case ITEM_TRIP:

                    final Trip itemTrip = (Trip) items.get(position);

                    if (convertView == null) {
                        v = inflater.inflate(R.layout.item_list_trip, parent, false);

                        holderTrip = new ViewHolderTrip();

                        holderTrip.startLocation = (TextView) v.findViewById(R.id.startLocation);
                        holderTrip.startHour = (TextView) v.findViewById(R.id.startHour);

                        holderTrip.km = (TextView) v.findViewById(R.id.km);
                        holderTrip.time = (TextView) v.findViewById(R.id.time);
                        holderTrip.prize = (TextView) v.findViewById(R.id.prize);

                        holderTrip.endLocation = (TextView) v.findViewById(R.id.endLocation);
                        holderTrip.endHour = (TextView) v.findViewById(R.id.endHour);

                        holderTrip.end = (TextView) v.findViewById(R.id.end);
                        holderTrip.start = (TextView) v.findViewById(R.id.start);

                        holderTrip.barra = v.findViewById(R.id.barra);

                        v.setTag(holderTrip);

                    } else {
                        holderTrip = (ViewHolderTrip) v.getTag();
                    }

                    // A missing date or name shows the literal text "none".
                    holderTrip.startHour.setText((itemTrip.getStartLocationDate() != null) ? Utils.getHour(itemTrip.getStartLocationDate()) : "none");
                    holderTrip.startLocation.setText((itemTrip.getStartLocationDisplayName() != null) ? itemTrip.getStartLocationDisplayName() : "none");

                    // The distance is divided by 1000 and shown to one decimal in the default
                    // locale, for example 12345 becomes "12.3" followed by the km string.
                    double distance = itemTrip.getDistance() / 1000.0;
                    String distance2 = String.format(Locale.getDefault(), "%.1f", distance);
                    String textDistance = distance2 + " " + getResources().getString(R.string.km);
                    holderTrip.km.setText(textDistance);

                    // The duration is shown as it comes, followed by the min string.
                    int time = itemTrip.getDuration();
                    String textTime = time + " " + getResources().getString(R.string.min);
                    holderTrip.time.setText(textTime);

                    // The cost is shown to two decimals, for example 3.5 becomes "3.50" followed
                    // by the euro string.
                    String prize = String.format(Locale.getDefault(), "%.2f", itemTrip.getCost());
                    String textPrize = prize + " " + getResources().getString(R.string.euro);
                    holderTrip.prize.setText(textPrize);

                    holderTrip.endHour.setText((itemTrip.getEndLocationHour() != null) ? Utils.getHour(itemTrip.getEndLocationHour()) : "none");
                    holderTrip.endLocation.setText((itemTrip.getEndLocationDisplayName() != null) ? itemTrip.getEndLocationDisplayName() : "none");

                    // The personal check comes first, so a type containing both values gets the
                    // personal colours. Every branch sets all three colours, so a recycled row
                    // never keeps the previous trip's colours.
                    if(itemTrip.getType().contains(Trip.TYPE_PERSONAL)){

                        ((GradientDrawable)holderTrip.end.getBackground()).setColor(getResources().getColor(R.color.rojo));
                        ((GradientDrawable)holderTrip.start.getBackground()).setColor(getResources().getColor(R.color.rojo));
                        holderTrip.barra.setBackgroundColor(getResources().getColor(R.color.verde));

                    } else if(itemTrip.getType().contains(Trip.TYPE_WORK)){

                        ((GradientDrawable)holderTrip.end.getBackground()).setColor(getResources().getColor(R.color.barraTema));
                        ((GradientDrawable)holderTrip.start.getBackground()).setColor(getResources().getColor(R.color.barraTema));
                        holderTrip.barra.setBackgroundColor(getResources().getColor(R.color.barraTema));

                    } else {

                        ((GradientDrawable)holderTrip.end.getBackground()).setColor(getResources().getColor(R.color.transparente));
                        ((GradientDrawable)holderTrip.start.getBackground()).setColor(getResources().getColor(R.color.transparente));
                        holderTrip.barra.setBackgroundColor(getResources().getColor(R.color.barraTema));

                    }


                    break;

                case ITEM_DATE:

                    final Date itemDate = (Date) items.get(position);

                    if (convertView == null) {
                        v = inflater.inflate(R.layout.item_list_date, parent, false);

                        holderTitle = new ViewHolderTitle();

                        holderTitle.date = (TextView) v.findViewById(R.id.data);

                        v.setTag(holderTitle);

                    } else {
                        holderTitle = (ViewHolderTitle) v.getTag();
                    }

                    String textDate = Utils.dateToText(itemDate, getActivity());
                    holderTitle.date.setText(textDate);

                    break;

            }

            return v;
        }


    }

    /**
     * Holds the header row's text view, stored in the row's tag.
     */
    private static class ViewHolderTitle {

        TextView date;

    }

    /**
     * Holds a trip row's child views, stored in the row's tag, so recycled rows skip findViewById.
     * start and end are the labels whose background colour marks the trip type, and barra is the
     * bar tinted along with them.
     */
    private static class ViewHolderTrip {

        TextView startLocation;
        TextView startHour;

        TextView km;
        TextView time;
        TextView prize;

        TextView endLocation;
        TextView endHour;

        TextView end;
        TextView start;

        View barra;
    }


}
