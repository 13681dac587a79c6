/*
 * Runs against the Parse test server to check the server-side config values and two of the app's
 * queries. One query finds stations within a radius, the other finds a user's fill-ups by month.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;
import com.sylarix.cheappe.obxetos.FillUp;
import com.sylarix.cheappe.obxetos.GasStation;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The app's own queries and settings reach the backend. */
public class BackendTest extends AppTest {

    @Test
    public void configComesFromTheServer() throws Exception {
        Config.refreshConfig();
        // The expected values are the ones the test server's config holds.
        assertEquals(70, Config.getProbabilityActivityRecognition());
        assertEquals(300000, Config.getTimeToFinishTrip());
        assertEquals("http://127.0.0.1:1338/maps/api/distancematrix/json", Config.getDistanceMatrixUrl());
        assertTrue(Config.getBleNames().contains("ELM327"));
        // The background for month 8 must carry image bytes.
        assertTrue(Config.getBackgroundByMonth(8).getData().length > 0);
    }

    @Test
    public void stationsWithinRadiusAndFillUpsByMonth() throws Exception {
        ParseUser user = signUp();
        double[] here = somewhere();
        // One station sits 0.01° of latitude north, about 1.1 km away, and the other 0.5°, about
        // 55 km away. A radius of 10 therefore separates them whether it counts kilometres or
        // miles.
        GasStation near = station("NEAR", here[0] + 0.01, here[1], 1.2, 1.4, "{}");
        station("FAR", here[0] + 0.5, here[1], 1.2, 1.4, "{}");

        List<GasStation> found = GasStation.queryByRadius(here[0], here[1], 10).find();
        assertEquals(1, found.size());
        assertEquals(near.getObjectId(), found.get(0).getId());

        FillUp inMonth = new FillUp();
        // The two fill-ups fall on either side of a month boundary, the last day of month 3 at
        // noon and the first morning of month 4. The month query must keep only the first.
        inMonth.setFillUp(user, near, GasStation.DIESEL, 30f, new GregorianCalendar(2026, Calendar.MARCH, 31, 12, 0).getTime());
        inMonth.save();
        FillUp nextMonth = new FillUp();
        nextMonth.setFillUp(user, near, GasStation.DIESEL, 20f, new GregorianCalendar(2026, Calendar.APRIL, 1, 8, 0).getTime());
        nextMonth.save();

        List<FillUp> march = FillUp.queryByUserAndMonth(user, 3, 2026).find();
        assertEquals(1, march.size());
        assertEquals(inMonth.getObjectId(), march.get(0).getid());
        // The float passed to setFillUp is the amount paid, so litres are derived as 30 / 1.2 =
        // 25.
        assertEquals(1.2, march.get(0).getPrizeFuel(), 1e-9);
        assertEquals(25, march.get(0).getLiters(), 1e-9);
    }
}
