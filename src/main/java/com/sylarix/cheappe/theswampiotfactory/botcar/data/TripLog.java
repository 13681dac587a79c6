/*
 * Keeps the current trip as one Gson JSON string in shared preferences, and offers static
 * operations that load it, change it and write it back. Each mutating call runs getTrip, applies
 * one change to the inner Trip and then calls saveTrip, and synchronizing these calls on the class
 * stops two such cycles from interleaving. init stores an empty trip when none exists; the other
 * calls depend on it because they dereference the loaded trip. Raw OBD replies passed to addPid
 * update running figures and are broadcast as DataBus messages.
 */
package com.sylarix.cheappe.theswampiotfactory.botcar.data;

import android.content.SharedPreferences;

import com.sylarix.cheappe.Aplicacion;
import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdUtils;
import com.google.gson.Gson;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members are used here, and all trip state lives in preferences under the TRIP key.
 */
public class TripLog extends ParseObject implements Serializable {

    private static final String TRIP = "trip";
    private static final int finishMinutes = 1;

    /**
     * Writes only when the key is absent, so a stored trip survives restarts; newTrip replaces the
     * trip regardless.
     */
    public static synchronized void init() {

        String json = Aplicacion.getPreferences().getString(TRIP, null);

        if (json == null) {
            Trip trip = new TripLog.Trip();
            saveTrip(trip);
        }
    }

    public static boolean isDriving(){
        Trip trip = getTrip();
        return trip.isDriving();
    }

    /**
     * Discards all replies, positions and figures by storing a fresh Trip whose driving flag is
     * false.
     */
    public static synchronized void newTrip(){
        Trip trip = new TripLog.Trip();
        saveTrip(trip);
    }

    public static synchronized void addPid(String pid) {
        Trip trip = getTrip();
        trip.addPid(pid);
        saveTrip(trip);
    }

    public static synchronized void setStatus(String status) {
        Trip trip = getTrip();
        trip.setStatus(status);
        saveTrip(trip);
    }

    public static synchronized void addPosition(double lat, double lng, double precision) {
        Trip trip = getTrip();
        trip.addPosition(lat, lng, precision);
        saveTrip(trip);
    }


    /**
     * Removes the live figures and the driving flag by their Gson field names, leaving pids,
     * positions, lastDatePid and status; renaming a Trip field would leave it in this output.
     */
    public static String getJSONString() {

        JSONObject json = getJSON();

        json.remove("speed");
        json.remove("speed_average");
        json.remove("speed_number");
        json.remove("rpm");
        json.remove("maf");
        json.remove("liters");
        json.remove("liters_average");
        json.remove("liters_number");
        json.remove("driving");
        json.remove("time");

        return json.toString();
    }


    /**
     * Converts the trip to JSON through Gson and then into a JSONObject; if that parse fails, it
     * returns an empty object instead of null.
     */
    public static JSONObject getJSON() {
        Trip trip = getTrip();
        Gson gson = new Gson();
        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(trip));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Times are in milliseconds, for example a last reply at 1,000,000 and a current time of
     * 1,400,000 give 400,000 elapsed, and the trip finishes only if the configured time is lower
     * than that. This method only reports the result and never clears the driving flag.
     */
    public static synchronized boolean finishTrip() {
        Trip trip = getTrip();
        return trip.isDriving() && (((new Date()).getTime() - trip.getLastDatePid()) > Config.getTimeToFinishTrip());
    }



    // Private Methods

    private static void saveTrip(Trip trip) {
        // Stores the trip as JSON in the shared preferences
        SharedPreferences.Editor prefsEditor = Aplicacion.getPreferences().edit();

        Gson gson = new Gson();

        String json = gson.toJson(trip);

        prefsEditor.putString(TRIP, json);
        // commit writes synchronously, so the next getTrip sees this trip.
        prefsEditor.commit();
    }

    private static Trip getTrip() {

        Gson gson = new Gson();

        // A missing key hands an empty string to Gson, which is why init must store a trip first.
        String json = Aplicacion.getPreferences().getString(TRIP, "");

        Trip obj = gson.fromJson(json, Trip.class);

        return obj;
    }


    /**
     * Returns the raw stored JSON with every field, and returns null when parsing fails, unlike
     * getJSON.
     */
    public static JSONObject getLog(){
        String json = Aplicacion.getPreferences().getString(TRIP, "");
        JSONObject o = null;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
        }
        return o;
    }





    // INNER CLASS

    private static class Trip implements Serializable {

        private static final long serialVersionUID = 7671992198022676505L;

        /**
         * pids holds every raw reply with its arrival time, and positions holds every fix,
         * unfiltered.
         */
        private ArrayList<PID> pids;
        private ArrayList<Position> positions;
        private boolean driving;
        /**
         * Epoch milliseconds of the last addPid call, 0 until the first reply.
         */
        private long lastDatePid;

        private int speed;
        /**
         * Running mean over speed_number samples; liters_average and liters_number work the same
         * way.
         */
        private double speed_average;
        private int speed_number;
        private int rpm;
        private int maf;
        private double liters;
        private double liters_average;
        private int liters_number;
        private int time;
        private String status;


        public Trip() {
            this.pids = new ArrayList<PID>();
            this.positions = new ArrayList<Position>();

            this.driving = false;


            this.speed = 0;
            this.speed_average = 0;
            this.speed_number = 0;
            this.rpm = 0;
            this.maf = 0;
            this.liters = 0;
            this.liters_average = 0;
            this.liters_number = 0;
            this.time = 0;
            this.status = "";
        }



        public void setStatus(String newStatus) {
            this.status = newStatus;
        }

        /**
         * Every reply is stored, sets driving and refreshes lastDatePid before decoding, so even
         * an undecodable reply keeps the trip from finishing.
         */
        public void addPid(String pid) {

            this.pids.add(new PID(pid));
            this.driving = true;
            this.lastDatePid = (new Date()).getTime();



            // Read data PID

            // A reply whose data bytes are not hex decodes to null: it stays in pids but leaves the
            // figures as they were.
            if (pid.startsWith(ObdUtils.VELOCIDADE_RETURN)) {

                Integer speed = ObdUtils.senCalculos(pid);
                if (speed == null) return;
                this.speed = speed;
                // novaMedia receives the count before the increment, which is the number of
                // samples already in the average.
                this.speed_average = ObdUtils.novaMedia(this.speed_average, this.speed, this.speed_number);

                // Increment number of values
                speed_number++;
                Aplicacion.bus.post(new DataBus(DataBus.VELOCIDADE, String.valueOf(this.speed)));
                Aplicacion.bus.post(new DataBus(DataBus.VELOCIDADE_MEDIA, String.valueOf(this.speed_average)));

            } else if (pid.startsWith(ObdUtils.RPM_RETURN)) {
                Integer rpm = ObdUtils.calculoDousBytes1(pid);
                if (rpm == null) return;
                this.rpm = rpm;
                Aplicacion.bus.post(new DataBus(DataBus.RPM, String.valueOf(this.rpm)));
            } else if (pid.startsWith(ObdUtils.MAF_RETURN)) {

                Integer maf = ObdUtils.calculoDousBytes2(pid);
                if (maf == null) return;
                this.maf = maf;
                // Consumption uses the latest stored speed, so a MAF reply that arrives before any
                // speed reply is computed with speed 0.
                this.liters = ObdUtils.calculoConsumo(this.speed, this.maf);
                this.liters_average = ObdUtils.novaMedia(this.liters_average, this.liters, this.liters_number);

                // Increment number of values
                liters_number++;
                Aplicacion.bus.post(new DataBus(DataBus.LITERS, String.valueOf(this.liters)));

            } else if (pid.startsWith(ObdUtils.TEMPO_TRANSCORRIDO_RETURN)) {
                Integer time = ObdUtils.calculoDousBytes3(pid);
                if (time == null) return;
                this.time = time;

                // Distance and litres used are derived from the average speed and the elapsed
                // time, and are broadcast but never stored in Trip.
                double distancia_recorrida = ObdUtils.calculoRecorrido(this.speed_average, this.time);

                double liters_spending = ObdUtils.calculoLitrosConsumidos(this.liters_average, distancia_recorrida);
                Aplicacion.bus.post(new DataBus(DataBus.TEMPO_TRANSCURRIDO, String.valueOf(this.time)));
                Aplicacion.bus.post(new DataBus(DataBus.DISTANCIA_RECORRIDA, String.valueOf(distancia_recorrida)));
                Aplicacion.bus.post(new DataBus(DataBus.LITROS_CONSUMIDOS, String.valueOf(liters_spending)));

            }


        }

        public void addPosition(double lat, double lng, double precision) {
            this.positions.add(new Position(lat, lng, precision));
        }

        public boolean isDriving() {
            return this.driving;
        }

        public long getLastDatePid() {
            return this.lastDatePid;
        }

    }

    private static class PID implements Serializable {
        private String pid;
        private long time;

        /**
         * Stamps the reply with its arrival time in epoch milliseconds.
         */
        public PID(String pid) {
            this.pid = pid;
            this.time = (new Date()).getTime();
        }

    }

    private static class Position implements Serializable {
        private double lat;
        private double lng;
        private double precision;
        private long time;

        /**
         * Stamps the fix with the time it was recorded, not the time it was taken.
         */
        public Position(double lat, double lng, double precision) {
            this.lat = lat;
            this.lng = lng;
            this.precision = precision;
            this.time = (new Date()).getTime();
        }
    }

}
