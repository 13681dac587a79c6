/*
 * Checks the list types in memory: Trips.getDates reduces trip start times to distinct days, and
 * GasStationCards splits cards by their type field.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.GasStationCards;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.obxetos.Trips;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.GregorianCalendar;

/** The lists the screens group and split by. */
public class ListsTest extends AppTest {

    private static Trip tripAt(int day, int hour) throws Exception {
        Trip trip = new Trip();
        // Month 2 is March, since GregorianCalendar months count from zero; the time is stored as
        // epoch milliseconds under startLocation.time.
        long time = new GregorianCalendar(2026, 2, day, hour, 30).getTimeInMillis();
        trip.put("startLocation", new JSONObject().put("time", time));
        return trip;
    }

    @Test
    public void tripDatesAreDistinctDaysNewestFirst() throws Exception {
        // The two trips on the 12th give one date; each date is that day at midnight, and the list
        // runs newest first.
        Trips trips = new Trips(Arrays.asList(tripAt(12, 18), tripAt(12, 8), tripAt(10, 23), tripAt(3, 0)));
        assertEquals(Arrays.asList(
                new GregorianCalendar(2026, 2, 12).getTime(),
                new GregorianCalendar(2026, 2, 10).getTime(),
                new GregorianCalendar(2026, 2, 3).getTime()), trips.getDates());
    }

    @Test
    public void cardsSplitByType() {
        GasStationCard bank = new GasStationCard();
        bank.put("type", "bank");
        GasStationCard loyalty = new GasStationCard();
        loyalty.put("type", "loyalty");
        GasStationCards cards = new GasStationCards(Arrays.asList(loyalty, bank));
        // Each split holds only the cards of its type, in the order given.
        assertEquals(Arrays.asList(bank), cards.getBankCards());
        assertEquals(Arrays.asList(loyalty), cards.getLoyaltyCards());
        assertTrue(cards.getBankCards().haveCards());
        // haveCards is false when a split is empty.
        assertFalse(new GasStationCards(Arrays.asList(loyalty)).getBankCards().haveCards());
    }
}
