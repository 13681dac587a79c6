/*
 * Gives static access to the remote Parse configuration. refreshConfig fetches it from the server
 * and blocks the calling thread. Each getter reads the last fetched copy, so values stay the old
 * ones until a refresh succeeds. Getters turn minute settings into milliseconds and narrow doubles
 * to float. getBackgroundByMonth maps each month from 1 to 12 to one image key, and getBleNames
 * turns a JSON array into strings.
 */
package com.sylarix.cheappe;

import com.sylarix.cheappe.utils.LogFile;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Clase donde se gardan variables globales
 */

public class Config {

    // Actualiza a configuración desde o servidor
    public static void refreshConfig(){

        try {
            // The returned object is not used; the fetch matters because it replaces the
            // configuration that getCurrentConfig returns. On failure the error is only logged and
            // the previous values stay.
            ParseConfig.get();
        } catch (ParseException e) {
            LogFile.log(e.getMessage());
        }

    }

    // probabilidade de actividade de condución. Reconocemento de Actividade
    public static int getProbabilityActivityRecognition(){
        return ParseConfig.getCurrentConfig().getInt("minProbabilityActivityRecognition");
    }

    // tempo entre cada actualizacion de ubicacions en milisegundos
    public static long getMinTimeBetweenLocations(){
        // Converts minutes to milliseconds: a setting of 5 gives 5*60*1000 = 300000.
        return ParseConfig.getCurrentConfig().getLong("minTimeBetweenLocationsMinute")*60*1000;
    }

    // distancia entre cada actualizacion de ubicacions en metros
    public static float getMinDistanceBetweenLocations(){
        return (float) ParseConfig.getCurrentConfig().getDouble("minDistanceBetweenLocationsMeters");
    }

    // milisegundos ao non facer movementos para rematar o trip
    public static long getTimeToFinishTrip(){
        // Same conversion as above: 2 minutes without movement give 120000 ms.
        return ParseConfig.getCurrentConfig().getLong("timeToFinishDrivingMinute")
                * 60 * 1000;
    }

    // distancia para actualizar as xeocercas de gasolineiras
    public static double getGasStationsDistance(){
        return ParseConfig.getCurrentConfig().getDouble("distanceRefreshGeofencesMeters");
    }

    // obter o radio para as xeocercas das gasolineiras
    public static float getGasStationsRadio(){
        return (float) ParseConfig.getCurrentConfig().getDouble("radioGasStationMeters");
    }

    public static int getTimeInGasStation() {

        // Same conversion, returned as an int: 3 minutes give 180000 ms.
        return ParseConfig.getCurrentConfig().getInt("timeInGasStationMinute")
                * 60 * 1000;

    }

    public static double getMinVoltageToStart() {
        return ParseConfig.getCurrentConfig().getInt("minVoltageToStart");
    }

    public static ParseFile getBackgroundByMonth(int month) {

        ParseFile background;

        // The month is expected from 1 to 12; 0, 13 or a negative value falls to the default
        // branch.
        switch (month) {
            case 1:
                background = ParseConfig.getCurrentConfig().getParseFile("januaryBackgroundImage");
                break;

            case 2:
                background = ParseConfig.getCurrentConfig().getParseFile("februaryBackgroundImage");
                break;

            case 3:
                background = ParseConfig.getCurrentConfig().getParseFile("marchBackgroundImage");
                break;

            case 4:
                background = ParseConfig.getCurrentConfig().getParseFile("aprilBackgroundImage");
                break;

            case 5:
                background = ParseConfig.getCurrentConfig().getParseFile("mayBackgroundImage");
                break;

            case 6:
                background = ParseConfig.getCurrentConfig().getParseFile("juneBackgroundImage");
                break;

            case 7:
                background = ParseConfig.getCurrentConfig().getParseFile("julyBackgroundImage");
                break;

            case 8:
                // The lookup matches only this exact key string, spelled as written here.
                background = ParseConfig.getCurrentConfig().getParseFile("augostBackgroundImage");
                break;

            case 9:
                background = ParseConfig.getCurrentConfig().getParseFile("septemberBackgroundImage");
                break;

            case 10:
                background = ParseConfig.getCurrentConfig().getParseFile("octoberBackgroundImage");
                break;

            case 11:
                background = ParseConfig.getCurrentConfig().getParseFile("novemberBackgroundImage");
                break;

            case 12:
                background = ParseConfig.getCurrentConfig().getParseFile("decemberBackgroundImage");
                break;

            // Default is january
            default:
                background = ParseConfig.getCurrentConfig().getParseFile("januaryBackgroundImage");
                break;
        }

        return background;
    }

    public static float getPrecisionPoint() {
        //in meters
        return (float) ParseConfig.getCurrentConfig().getDouble("precisionPoint");
    }

    // enderezo do servizo Distance Matrix
    public static String getDistanceMatrixUrl(){
        // The second argument is returned when the configuration has no distanceMatrixUrl entry.
        return ParseConfig.getCurrentConfig().getString("distanceMatrixUrl",
                "http://maps.googleapis.com/maps/api/distancematrix/json");
    }

    public static ArrayList<String> getBleNames(){
        JSONArray jArray = ParseConfig.getCurrentConfig().getJSONArray("bleNames");
        ArrayList<String> bleNames = new ArrayList<>();

        // A missing bleNames entry gives an empty list, not null.
        if (jArray != null) {
            try {
                for (int i=0;i<jArray.length();i++){
                    // Each element becomes text through toString. If reading one fails, the loop
                    // stops and the names already added are returned.
                    bleNames.add(jArray.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bleNames;
    }
}
