package com.sylarix.cheappe.service;

import android.content.SharedPreferences;

import com.sylarix.cheappe.Aplicacion;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.theswampiotfactory.botcar.data.TripLog;
import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que mantén o rexistro de conducción actual
 * 
 * O rexistro patrón coa opción de grabar os viaxes
 * está gardado en Shared Preferences coa instrucción Edit.putString(String, String).
 * 
 * O rexistro de viaxe mantense en Shared Preferences no formato GeoJSON.
 * 
 * E a última posición gardada tamén está en Shared Preferences.
 */
public class Driving {
	
	// Claves en Shared Preferences
	private static final String TRIPING = "triping";
	/**
	 * The GeoJSON point log for the current trip.
	 */
	private static final String TRIPING_LOG = "triping_log";
	private static final String LAST_LOCATION = "lastLocation";
	
	/**
	 * This is persisted as JSON through Gson. Every change is a read-modify-write, so it has no
	 * effect unless saveTriping is called afterwards.
	 */
	private static class Triping implements Serializable {
		
		private static final long serialVersionUID = 7671992198022676505L;
		
		private int notificationId;
		private boolean save;
		private boolean driving;
		private boolean notificationResponsed;
		private Date last_driving;
		private Date start_trip;
		
		/**
		 * Defaults mean no trip yet: not driving, saving enabled, and -1 as the notification id.
		 */
		public Triping() {
			this.notificationId = -1;
			this.save = true;
			this.driving = false;
			this.notificationResponsed = false;
			this.last_driving = new Date();
			this.start_trip = new Date();
		}
		
		/**
		 * Resets every flag for a new trip. Start and last-driving time are both set to now.
		 */
		public void initTrip (int idNotification) {
			this.driving = true;
			this.last_driving = new Date();
			this.start_trip = new Date();
			this.notificationId = idNotification;
			this.notificationResponsed = false;
			this.save = true;
		}
		
		/**
		 * Either answer also marks the notification as answered, so finalConduccion will not
		 * cancel it.
		 */
		public void setNotSave () {
			this.save = false;
			this.notificationResponsed = true;
		}
		
		public void setSave () {
			this.save = true;
			this.notificationResponsed = true;
		}
		
		public void finishTrip () {
			this.driving = false;
		}

		public void drivingAgain() {
			this.last_driving = new Date();
		}
		
		/**
		 * Milliseconds since the last vehicle reading. It can be negative if the device clock
		 * moves backwards.
		 */
		public long getTimeToLastDriving() {
			Date now = new Date();
			return (now.getTime() - last_driving.getTime());
		}
		
		public boolean isDriving () {
			return this.driving;
		}
		
		public Date getTimeStart() {
			return this.start_trip;
		}
		
		/**
		 * The end of a trip is the last vehicle reading, not the moment the finish was detected.
		 */
		public Date getTimeEnd() {
			return this.last_driving;
		}
		
		public int getIdNotification () {
			return this.notificationId;
		}

		public boolean savingTrip() {
			return this.save;
		}
		
		public boolean isNotificationResponsed() {
			return this.notificationResponsed;
		}
	}


	/**
	 * Creates default entries when the keys are missing. The other methods read these keys and
	 * expect them to exist, so this must run first.
	 */
	public static synchronized void init() {
		
		SharedPreferences pref = Aplicacion.getPreferences();
		
		// Iníciase En caso de que non exista polo menos un campo
		String triping = pref.getString(TRIPING, null);
		if (triping == null) {
			// Como non existe iníciase os datos
			Triping state = new Triping();
			saveTriping(state);
		}
		
		// Se non existe a última posición inícianse todos os campos
		String lastLocation = pref.getString(LAST_LOCATION, null);
		if (lastLocation == null) {
			LastPosition last = new LastPosition();
			saveLastLocation(last);
		}
	}
	
	/**
	 * Rexistra o estado na conducción.
	 */
	public static synchronized void initTrip(int idNotification) {
		
		// This read-modify-write runs under the class lock so that concurrent updates do not
		// overwrite each other.
		Triping trip = getTriping();
		trip.initTrip(idNotification);
		saveTriping(trip);
		
		// Replaces any previous trip's point log with an empty one.
		initLog();
	}
	
	/**
	 * Verifica se está conducindo segundo as SharedPreferences
	 * @return se se está conducindo
	 */
	public static boolean isDriving() {
		// Not synchronized. It sees the last committed state.
		Triping t = getTriping();
		return t.isDriving();
	}
	
	/**
	 * Devolve el id de la notificación si es en caso de que haya una notificación activa esperando respuesta
	 * @return id de la notificación
	 */
	public static int getIdNotification () {
		Triping t = getTriping();
		return t.getIdNotification();
	}
	
	/**
	 * Función que indica que hai que facer referencia de que seguimos na conducción
	 */
	public static synchronized void continueTrip() {
		Triping trip = getTriping();
		trip.drivingAgain();
		saveTriping(trip);
	}
	
	// Finished trips whose save failed, such as one that ended without network.
	private static final ArrayList<Trip> viaxesSenGardar = new ArrayList<Trip>();

	/**
	 * Saves the finished trip, and again any earlier one whose save failed: getTripFinished has
	 * already cleared their state, so a trip whose save fails stays here for the next call.
	 * False when the given trip could not be saved.
	 */
	public static synchronized boolean saveTrip(Trip viaxe) {
		viaxesSenGardar.add(viaxe);
		for (Trip pendente : new ArrayList<Trip>(viaxesSenGardar)) {
			try {
				pendente.save();
				viaxesSenGardar.remove(pendente);
			} catch (ParseException e) {
				LogFile.log(e.getMessage());
			}
		}
		return !viaxesSenGardar.contains(viaxe);
	}

	/**
	 * Funcion que crea un obxecto de tipo viaxe para engadilo a parse.
	 */
	public static synchronized Trip getTripFinished() {
		
		Trip viaxe = new Trip();
		
		JSONObject geoJSON = getLogTriping();
		JSONObject obdtrip = TripLog.getLog();
		Date inicio = getTriping().getTimeStart();
		Date fin = getTriping().getTimeEnd();
		
		// Eliminamos todos os puntos que hai despois da última conducción detectada
		removeLastPoints(geoJSON, fin);
		
		// The trimmed log goes only into the returned Trip. The stored log stays untrimmed until
		// the next initTrip replaces it.
		viaxe.setTrip(ParseUser.getCurrentUser(), inicio, geoJSON, obdtrip, fin);
		
		finishTrip();
		
		return viaxe;
	}
	
	/**
	 * Función para engadir un novo punto a conducción.
	 * @param date
	 * @param lat
	 * @param lon
	 * @param precision
	 */
	public static synchronized void addPoint(Date date, double lat, double lon, double precision) {
		// Each point re-parses and rewrites the whole log, so the cost grows with the length of
		// the trip.
		JSONObject geoJSON = getLogTriping();
		addPointAndTimeGeoJSON(geoJSON, date, lat, lon, precision);
		saveLog(geoJSON);
	}
	
	/**
	 * Función que indica que o viaxe non se ten que gardar
	 */
	public static synchronized void notSave() {
		Triping trip = getTriping();
		trip.setNotSave();
		saveTriping(trip);
	}
	
	/**
	 * Función que indica que o viaxe sí se ten que gardar
	 */
	public static synchronized void yesSave() {
		Triping trip = getTriping();
		trip.setSave();
		saveTriping(trip);
	}
	
	/**
	 * Función que indica se hai algún punto na conducción para rexistrar
	 */
	public static synchronized boolean hasPoints() {
		JSONObject geoJSON = getLogTriping();
		return geoJSONhasPoints(geoJSON);
	}
	
	/**
	 * Función que indica se no caso de ter acontencido unha notificación, o usuario xa está respostado á mesma
	 */
	public static synchronized boolean isResponsedNotification () {
		return getTriping().isNotificationResponsed();
	}
	
	
	/**
	 * Función que indica se se ten que gardar o viaxe
	 */
	public static synchronized boolean savingThisTrip() {
		return getTriping().savingTrip();
	}
	
	
	/**
	 * Función que indica cando foi a última conducción.
	 * @return tempo transcurrido
	 */
	public static long getTimeLastDriving() {
		return getTriping().getTimeToLastDriving();
	}
	

	/**
	 * Función que indica se hai última posición para indicar o último precio vistado.
	 * @return se hai unha última posición gardada
	 */
	public static boolean hasLastPosition() {
		Driving.LastPosition last = getLastPosition();
		if (last.getLocation() == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Función que indica cal é a última posición guardada
	 */
	public static LatLng getLastLocation() {
		Driving.LastPosition last = getLastPosition();
		return last.getLocation();
	}
	
	/**
	 * Función que engade unha nova posición como referencia
	 * @param loc
	 */
	public static void enterLastPosition(LatLng loc) {
		Driving.LastPosition last = getLastPosition();
		last.setLocation(loc);
		saveLastLocation(last);
	}
	
	/**
	 * Función privada para indicar que o viaxe xa se rematou.
	 */
	private static synchronized void finishTrip() {
		// Ending a trip also forgets the last position, so hasLastPosition is false until a new
		// one is entered.
		Triping trip = getTriping();
		trip.finishTrip();
		saveTriping(trip);
		
		Driving.LastPosition last = getLastPosition();
		last.setLocation(null);
		saveLastLocation(last);
	}
	

	//   GESTION TRIPING  //
	
	private static Triping getTriping() {
		Gson gson = new Gson();
        String json = Aplicacion.getPreferences().getString(TRIPING, "");
        Triping triping = gson.fromJson(json, Triping.class);
        
        return triping;
	}
	
	/**
	 * Función que garda o estado de Triping
	 * @param trip
	 */
	private static void saveTriping (Triping trip) {
		SharedPreferences.Editor prefsEditor = Aplicacion.getPreferences().edit();
		Gson gson = new Gson();
		String json = gson.toJson(trip);
		prefsEditor.putString(TRIPING, json);
		// commit writes synchronously. Its result is not checked.
		prefsEditor.commit();
	}
	
	
	// GESTION EN LastLocation //

	private static LastPosition getLastPosition() {
		Gson gson = new Gson();
        String json = Aplicacion.getPreferences().getString(LAST_LOCATION, "");
        LastPosition last = gson.fromJson(json, LastPosition.class);
        
        return last;
	}
	
	private static class LastPosition implements Serializable {
		
		private static final long serialVersionUID = 3075655918164072753L;
		
		/**
		 * Gson stores this through its fields, so a null location is simply left out of the JSON.
		 */
		private LatLng loc;
		
		public LastPosition () {
			
		}
		
		public LatLng getLocation() {
			return this.loc;
		}
		
		public void setLocation(LatLng location) {
			this.loc = location;
		}
	}
	
	
	//   GESTION GEOJSON  //
	
	/**
	 * Create an empty GeoJSON file
	 */
	private static synchronized void initLog() {
		saveLog(createGeoJSON());
	}
	
	/**
	 * Get the JSON in the cache
	 * @return GeoJSON object
	 */
	private static JSONObject getLogTriping() {
		
		JSONObject geoJSON;
		
		SharedPreferences prefs = Aplicacion.getPreferences();
		String geoJSONstring = prefs.getString(TRIPING_LOG, "");
		
		// A missing or unparseable log yields a fresh empty log. That log is not saved here.
		try {
	        geoJSON = new JSONObject(geoJSONstring);
		} catch (JSONException exc) {
			geoJSON = createGeoJSON();
		}
		
		return geoJSON;
	}
	
	/**
	 * Guarda en cache o xeo JSON pasado por parametro.
	 * @param geojson obxeto JSON para guardar.
	 */
	private static void saveLog(JSONObject geojson) {
		SharedPreferences.Editor prefsEditor = Aplicacion.getPreferences().edit();
		prefsEditor.putString(TRIPING_LOG, geojson.toString());
		prefsEditor.commit();
	}
	
	/**
	 * Función que garda en SharedPreferences a última posicón.
	 * Recibe obxeto tipo LastPosition.
	 * @param last
	 */
	private static void saveLastLocation(LastPosition last) {
		SharedPreferences.Editor prefsEditor = Aplicacion.getPreferences().edit();
		Gson gson = new Gson();
		String json = gson.toJson(last);
		prefsEditor.putString(LAST_LOCATION, json);
		prefsEditor.commit();
	}
	
	/**
	 * Creates an empty GeoJSON.
	 * @return GeoJSON
	 */
	private static JSONObject createGeoJSON() {
		// The log holds one Feature with a LineString. Its coordinates, time and precision arrays
		// are parallel: index i in each describes the same point.
		JSONObject geoJSON = new JSONObject();
		
		try {
			
			geoJSON.put("type", "FeatureCollection");

			JSONObject feature = new JSONObject();
			JSONArray featuresArray = new JSONArray();

			feature.put("type", "Feature");

			JSONObject properties = new JSONObject();
			JSONObject geometry = new JSONObject();

			geometry.put("type", "LineString");

			JSONArray dates = new JSONArray();
			JSONArray coordinates = new JSONArray();
			JSONArray precisionJ = new JSONArray();

			geometry.put("coordinates", coordinates);

			properties.put("time", dates);
			properties.put("precision", precisionJ);
			
			feature.put("properties", properties);
			feature.put("geometry", geometry);

			featuresArray.put(feature);
			geoJSON.put("features", featuresArray);
			
		} catch (JSONException exc) {
			LogFile.log(exc.getMessage());
		}
		
		return geoJSON;
	}
	
	/**
	 * Input a point into the GeoJSON object
	 * @param geoJSON where to add
	 * @param date
	 * @param lat
	 * @param lon
	 * @param precision 
	 */
	private static void addPointAndTimeGeoJSON(JSONObject geoJSON, Date date, double lat, double lon, double precision) {
		try {
			JSONArray coord = new JSONArray();
			// GeoJSON orders positions as longitude, then latitude.
			coord.put(lon);
			coord.put(lat);
			
			geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").put(coord);
			// Times are stored as epoch milliseconds, which removeLastPoints compares against.
			geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getJSONArray("time").put(date.getTime());
			geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getJSONArray("precision").put(precision);
			
		} catch (JSONException exc) {
			LogFile.log(exc.getMessage());
		} 
	}
	
	/**
	 * Remove the last points from a GeoJSON whose time is not before the time limit.
	 * If no point is before the time limit the log is not changed.
	 * @param geoJSON to change
	 * @param endTime time limit
	 */
	private static void removeLastPoints (JSONObject geoJSON, Date endTime) {
		
		// Variables
		JSONArray coordinates;
		JSONArray times;
		JSONArray precisions;
		JSONArray newTimes;
		JSONArray newCoordinates;
		JSONArray newPrecisions;
		
		try {
			coordinates = geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
			times = geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getJSONArray("time");
			precisions = geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getJSONArray("precision");
			
			newTimes = new JSONArray();
			newCoordinates = new JSONArray();
			newPrecisions = new JSONArray();
			
			// This assumes times are ascending. It stops at the first point that is not earlier
			// than the limit, for example keeping [100, 200] of [100, 200, 300] when the limit is
			// 250.
			for (int i=0; i<times.length(); i++) {
				// If the point is older than the limit
				if (times.getLong(i) < endTime.getTime()) {
					newCoordinates.put(coordinates.getJSONArray(i));
					newPrecisions.put(precisions.getDouble(i));
					newTimes.put(times.getLong(i));
				} else {
					// Break the loop
					i=times.length();
				}
			}
			
			// If there are points, put into the geoJSON
			if (newTimes.length() > 0) {
				geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").put("coordinates", newCoordinates);
				geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("properties").put("time", newTimes);
				geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("properties").put("precision", newPrecisions);
			}
			
		} catch (JSONException exc) {
			LogFile.log(exc.getMessage());
		}
	}
	
	/**
	 * Check if there is at least one point into the GeoJSON.
	 * @param geoJSON to search.
	 * @return if it has points.
	 */
	private static boolean geoJSONhasPoints(JSONObject geoJSON) {
		JSONArray coordinates;
		boolean notEmpty;
		
		try {
			coordinates = geoJSON.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
			if (coordinates.length() > 0) {
				notEmpty = true;
			} else {
				notEmpty = false;
			}
			
		} catch (JSONException e) {
			// A malformed log counts as having no points, so the trip is not saved.
			notEmpty = false;
		}
		
		return notEmpty;
	}
	
}
