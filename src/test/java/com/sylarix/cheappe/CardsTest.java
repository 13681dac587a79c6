/*
 * Drives the real MainActivity under Robolectric against the Parse test server. Tests open
 * settings and the card screens through the menu, fill forms and press dialog buttons, then check
 * both the views and what the server stored. Helpers find views, run the main looper after clicks
 * so posted work such as fragment transactions happens, lay out lists so their rows exist, and
 * save cards straight to the server. Each screen test signs up a fresh user first, so savedCards
 * sees only that test's cards. The last tests check EAN-13 validation and discount merging without
 * any screen.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.parse.ParseUser;
import com.sylarix.cheappe.gasstationcards.DialogDeleteCard;
import com.sylarix.cheappe.gasstationcards.DialogNewCard;
import com.sylarix.cheappe.gasstationcards.FragmentAddCard;
import com.sylarix.cheappe.gasstationcards.FragmentAddCard2;
import com.sylarix.cheappe.gasstationcards.FragmentCards;
import com.sylarix.cheappe.gasstationcards.FragmentDatailCard;
import com.sylarix.cheappe.gasstationcards.FragmentDetailViewCard;
import com.sylarix.cheappe.gasstationcards.FragmentListDiscountsCard;
import com.sylarix.cheappe.gasstationcards.FragmentListGasStationsCard;
import com.sylarix.cheappe.gasstationcards.FragmentNoCard;
import com.sylarix.cheappe.gasstationcards.FragmentSampleCards;
import com.sylarix.cheappe.gasstations.GasStationsConfig;
import com.sylarix.cheappe.obxetos.Discount;
import com.sylarix.cheappe.obxetos.Discounts;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.SampleGasStationCard;
import com.sylarix.cheappe.settings.FragmentSettings;
import com.sylarix.cheappe.utils.AdapterTabs;
import com.sylarix.cheappe.utils.Utils;
import com.sylarix.cheappe.utils.UtilsConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The fuel cards and the settings, from the main screen's menu against the backend. */
public class CardsTest extends AppTest {

    /**
     * An ARGB hex colour string in the form cards store their colour.
     */
    private static final String AMBER = "#ffffc107";

    /**
     * The main screen. Its Resources load framework drawables through the system class loader, which
     * under Robolectric holds an uninstrumented android-all (ProgressDialog's spinner then fails to
     * inflate): point them at the sandbox's loader, as a device would. The statistics it opens on
     * load fully (network answer, header image) before a test moves on, so no answer finds them gone.
     */
    private static MainActivity main() throws Exception {
        MainActivity main = startMain(null);
        final View stats = shown(main).getView();
        // Loading counts as finished when the loading view is absent from the tree, the trips
        // button has text and the header background has become a bitmap.
        waitFor(() -> stats.findViewById(R.id.layout_cargando) == null
                && ((TextView) stats.findViewById(R.id.botomtrips)).length() > 0
                && stats.findViewById(R.id.layoutSuperior).getBackground() instanceof BitmapDrawable);
        return main;
    }

    /**
     * Idling the main looper runs what the click posted, such as a fragment commit, before the
     * test looks at the result.
     */
    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works for any TextView subclass, including EditText and Button.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /**
     * Gives null when the field has no error set.
     */
    private static CharSequence error(Fragment fragment, int id) {
        return ((EditText) fragment.getView().findViewById(id)).getError();
    }

    /**
     * Resolves through the application, so assertions follow the same locale's strings the screens
     * use.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(MainActivity main, Class<T> clase) {
        // Running the looper first lets a dialog shown through a posted transaction attach. Null
        // comes back when no instance of that class is showing, which tests use to check a
        // dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (clase.isInstance(f) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return (T) f;
            }
        }
        return null;
    }

    /**
     * which is one of DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    private static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings, then its cards entry; waits until the cards are loaded. */
    private static FragmentCards openCards(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        // The settings screen's cards button replaces the content frame with the cards screen.
        click(shown(main), R.id.cards);
        final FragmentCards cards = (FragmentCards) shown(main);
        // The content layout turns visible only after the user's cards arrive from the server.
        waitFor(() -> cards.getView().findViewById(R.id.layout_contido).getVisibility() == View.VISIBLE);
        return cards;
    }

    private static AdapterTabs tabs(Fragment fragment) {
        // Assumes the screen keeps its tabs in a ViewPager with id contenedor backed by
        // AdapterTabs.
        return (AdapterTabs) ((ViewPager) fragment.getView().findViewById(R.id.contenedor)).getAdapter();
    }

    private static ListView list(Fragment fragment, int id) {
        // Robolectric does not lay views out by itself. Measuring and laying out at 480×4000 px
        // makes the list create a child view for each row the tests use, so getChildAt returns
        // real rows.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = (ListView) fragment.getView().findViewById(id);
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 4000);
        return lista;
    }

    /** The row of the list whose adapter item satisfies the match. */
    private static int position(ListView lista, java.util.function.Predicate<Object> match) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (match.test(lista.getAdapter().getItem(i))) return i;
        }
        // Fails the test instead of clicking some other row.
        throw new AssertionError("no such row");
    }

    private static void clickRow(ListView lista, int position) {
        // Relies on list() having laid out every row from position 0, so the child index equals
        // the adapter position.
        lista.performItemClick(lista.getChildAt(position), position, lista.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the detail of the card with that number from the cards screen's tab. */
    private static FragmentDatailCard openDetail(MainActivity main, int tab, final String number) throws Exception {
        // Tab 0 holds the bank cards and tab 1 the loyalty cards.
        ListView lista = list(tabs(openCards(main)).getItem(tab), R.id.lista_tarxetas);
        clickRow(lista, position(lista, o -> number.equals(((GasStationCard) o).getNumero())));
        return (FragmentDatailCard) shown(main);
    }

    /** Chooses month (1-12) and year in the form's expiry picker. */
    private static void pickExpiry(MainActivity main, Fragment form, int year, int month) {
        click(form, R.id.month);
        DialogFragment picker = dialog(main, FragmentAddCard.DatePickerExpirationDates.class);
        ((DatePicker) picker.getView().findViewById(R.id.data)).updateDate(year, month - 1, 1);
        picker.getView().findViewById(R.id.botonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a card for the current user straight to the server, bypassing the forms, with the
     * given discounts.
     */
    private static GasStationCard card(String type, String name, String number, String color, Discount... discounts)
            throws Exception {
        GasStationCard card = new GasStationCard();
        card.setUsuario(ParseUser.getCurrentUser());
        card.setTipo(type);
        card.setNome(name);
        card.setNumero(number);
        card.setColor(color);
        // GregorianCalendar months are zero-based, so 4 is the fifth month, which card rows show
        // as "05/27".
        card.setFechaCaducidade(new GregorianCalendar(2027, 4, 15).getTime());
        Discounts list = new Discounts();
        list.addAll(Arrays.asList(discounts));
        card.setDescontos(list);
        card.save();
        return card;
    }

    private static List<GasStationCard> savedCards() throws Exception {
        // Reads back from the server the cards that belong to the current user.
        return GasStationCard.queryByUser(ParseUser.getCurrentUser()).find();
    }

    /**
     * Decodes the barcode bitmap a detail screen draws, to learn which format the app chose for
     * the card number.
     */
    private static BarcodeFormat barcode(Fragment view) throws Exception {
        Bitmap bmp = ((BitmapDrawable) view.getView().findViewById(R.id.barcode).getBackground()).getBitmap();
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Each row is widened by 40 px so there are 20 px of margin on either side.
        int[] pixels = new int[(w + 40) * h];
        // A quiet zone of the card's colour each side, which the reader needs.
        Arrays.fill(pixels, bmp.getPixel(0, 0));
        // With a stride of w + 40 and an offset of 20, row y lands in the middle of its wider row.
        // For w = 200, row 0 fills 20..219 and row 1 fills 260..459.
        for (int y = 0; y < h; y++) bmp.getPixels(pixels, y * (w + 40) + 20, w + 40, 0, y, w, 1);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w + 40, h, pixels)));
        // With null hints the reader tries every one-dimensional format. An unreadable image
        // throws, which fails the test.
        return new MultiFormatOneDReader(null).decode(image).getBarcodeFormat();
    }

    @Test
    public void settingsStoreFuelTypeAndLitresAndOpenTheCards() throws Exception {
        final ParseUser user = signUp();
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        FragmentSettings settings = (FragmentSettings) shown(main);
        // A new user sees diesel and 7.
        assertEquals(R.id.diesel, ((RadioGroup) settings.getView().findViewById(R.id.fuelType)).getCheckedRadioButtonId());
        assertEquals("7", text(settings, R.id.liters100km));

        ((RadioButton) settings.getView().findViewById(R.id.gasoline)).setChecked(true);
        type(settings, R.id.liters100km, "5.5");
        click(settings, R.id.save);
        assertEquals("gasoline", PreferenceManager.getDefaultSharedPreferences(main).getString("fueltype", null));
        assertEquals("5.5", PreferenceManager.getDefaultSharedPreferences(main).getString("liters100km", null));
        // The app reads the litres back from preferences as a number.
        assertEquals(5.5, GasStationsConfig.getLiters100km(), 0);
        // The server save runs in the background, so the test polls the user freshly fetched from
        // the server until the new value arrives.
        waitFor(() -> "5.5".equals(ParseUser.getQuery().get(user.getObjectId())
                .getJSONObject("preferences").getString("liters100km")));
        assertEquals("gasoline", ParseUser.getQuery().get(user.getObjectId()).getJSONObject("preferences").getString("fueltype"));

        click(settings, R.id.cards);
        assertTrue(shown(main) instanceof FragmentCards);
    }

    @Test
    public void cardsScreenListsBankCardsAndOffersLoyaltyOnes() throws Exception {
        ParseUser user = signUp();
        // The holder's first and last name are stored on the user, and card rows show them
        // upper-cased.
        user.put("firstName", "Ana");
        user.put("lastName", "Pena");
        user.save();
        card("bank", "Visa", "1111 2222", AMBER);
        card("bank", "Master", "3333 4444", "#ff2196f3");
        MainActivity main = main();

        FragmentCards cards = openCards(main);
        AdapterTabs tabs = tabs(cards);
        // Bank comes first and loyalty second.
        assertEquals(2, tabs.getCount());
        assertEquals(string(R.string.gsCardTabBank), tabs.getPageTitle(0));
        assertEquals(string(R.string.gsCardTabLoyalty), tabs.getPageTitle(1));

        ListView lista = list(tabs.getItem(0), R.id.lista_tarxetas);
        assertEquals(2, lista.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            GasStationCard card = (GasStationCard) lista.getAdapter().getItem(i);
            View row = lista.getChildAt(i);
            assertEquals("ANA PENA", ((TextView) row.findViewById(R.id.nome)).getText().toString());
            assertEquals(card.getNumero(), ((TextView) row.findViewById(R.id.numero)).getText().toString());
            assertEquals("05/27", ((TextView) row.findViewById(R.id.fecha)).getText().toString());
            // The colour string without its '#' is parsed as hex into a long and cast to int,
            // giving the ARGB value the row's GradientDrawable carries. A long is needed because a
            // value with a leading ff byte exceeds the int range Integer.parseInt accepts.
            assertEquals((int) Long.parseLong(card.getColor().substring(1), 16),
                    ((GradientDrawable) row.findViewById(R.id.layout).getBackground()).getColor().getDefaultColor());
            // The number is drawn in the bundled OCR font.
            assertEquals("ocraextended.ttf", shadowOf(((TextView) row.findViewById(R.id.numero)).getTypeface())
                    .getFontDescription().getFamilyName());
        }

        // A row recycled from a holder without a name shows the name of the next one that has it.
        ParseUser holder = ((GasStationCard) lista.getAdapter().getItem(0)).getUsuario();
        // Row 0's view is built while the holder has no last name. It is then reused for row 1
        // after the name is restored.
        holder.remove("lastName");
        View recycled = lista.getAdapter().getView(0, null, lista);
        holder.put("lastName", "Pena");
        lista.getAdapter().getView(1, recycled, lista);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.nome).getVisibility());
        assertEquals("ANA PENA", ((TextView) recycled.findViewById(R.id.nome)).getText().toString());

        // With no loyalty cards, the tab shows the no-card page and its button opens the new-card
        // dialog.
        Fragment noCard = tabs.getItem(1);
        assertTrue(noCard instanceof FragmentNoCard);
        assertEquals(string(R.string.gsCardNoBankLoyaltyText), text(noCard, R.id.text));
        assertEquals(string(R.string.gsCardNoBankLoyaltyButton), text(noCard, R.id.boton));
        click(noCard, R.id.boton);
        assertNotNull(dialog(main, DialogNewCard.class));
    }

    @Test
    public void cardScreensLeftBeforeTheirAnswersComeStayQuiet() throws Exception {
        signUp();
        // The card carries a discount so that the stations screen opened below has a chain to
        // search for.
        GasStationCard card = card("bank", "Visa", "2222", AMBER, new Discount(Discount.CENTIMO, 0.05, "Repsol"));
        // Each screen opens and its activity is destroyed before the server answers. The test
        // passes as long as those late answers raise nothing.
        showAndLeave(FragmentCards.newInstance(new android.os.Bundle()));
        showAndLeave(FragmentSampleCards.newInstance(new android.os.Bundle()));
        android.os.Bundle args = new android.os.Bundle();
        args.putSerializable(FragmentListGasStationsCard.ARGUMENT_CARD, card);
        showAndLeave(FragmentListGasStationsCard.newInstance(args));
    }

    @Test
    public void blankCardFormChecksFieldsPicksExpiryAndGoesOn() throws Exception {
        signUp();
        MainActivity main = main();
        Fragment noCard = tabs(openCards(main)).getItem(0);
        // A user without cards gets the no-card page in the bank tab too.
        assertEquals(string(R.string.gsCardNoBankCardsText), text(noCard, R.id.text));
        click(noCard, R.id.boton);
        // The negative button of the new-card dialog leads to a blank form; the positive one leads
        // to the templates.
        press(dialog(main, DialogNewCard.class), DialogInterface.BUTTON_NEGATIVE);
        FragmentAddCard form = (FragmentAddCard) shown(main);

        // Pressing next with every field empty puts an error on all four fields and stays on the
        // form.
        click(form, R.id.next);
        assertEquals(string(R.string.gsCardAddNumberEmpty), error(form, R.id.number));
        assertEquals(string(R.string.gsCardAddNameEmpty), error(form, R.id.name));
        assertEquals(string(R.string.gsCardAddMonthEmpty), error(form, R.id.month));
        assertEquals(string(R.string.gsCardAddYearEmpty), error(form, R.id.year));
        assertTrue(shown(main) instanceof FragmentAddCard);

        type(form, R.id.number, "1234");
        type(form, R.id.name, "Mine");
        pickExpiry(main, form, 2027, 6);
        assertEquals(string(R.string.month6), text(form, R.id.month));
        assertEquals("2027", text(form, R.id.year));
        // These clicks pick the loyalty type and the colour rad3, which the card then holds as
        // "#ff9c27b0".
        click(form, R.id.loyalty);
        click(form, R.id.rad3);
        click(form, R.id.next);

        FragmentAddCard2 next = (FragmentAddCard2) shown(main);
        // The card reaches the second step as a serializable argument and is not yet saved.
        GasStationCard card = (GasStationCard) next.getArguments().getSerializable(FragmentAddCard2.ARGUMENT_CARD);
        assertEquals("1234", card.getNumero());
        assertEquals("Mine", card.getNome());
        assertEquals("loyalty", card.getTipo());
        assertEquals("#ff9c27b0", card.getColor());
        assertEquals(ParseUser.getCurrentUser(), card.getUsuario());
    }

    @Test
    public void expiryIsTheLastSecondOfTheChosenMonth() throws Exception {
        signUp();
        MainActivity main = main();
        // The commit is only posted here; shown() runs it when it settles the looper.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, FragmentAddCard.newInstance(new android.os.Bundle())).commit();
        // Each case is a year, a month and the expected last day: a 30-day month, a 31-day month,
        // a February in a common year with 28 days and one in a leap year with 29.
        int[][] cases = {{2027, 4, 30}, {2027, 12, 31}, {2027, 2, 28}, {2028, 2, 29}};
        for (int[] c : cases) {
            Fragment form = shown(main);
            type(form, R.id.number, "1");
            type(form, R.id.name, "x");
            pickExpiry(main, form, c[0], c[1]);
            click(form, R.id.next);
            GasStationCard card = (GasStationCard) shown(main).getArguments().getSerializable(FragmentAddCard2.ARGUMENT_CARD);
            // The expiry is read in GMT, the time zone in which it must be the month's last
            // second.
            Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            gmt.setTime(card.getFechaCaducidade());
            assertEquals(c[0], gmt.get(Calendar.YEAR));
            assertEquals(c[1], gmt.get(Calendar.MONTH) + 1);
            assertEquals(c[2], gmt.get(Calendar.DAY_OF_MONTH));
            // 23:59:59 as seconds of the day is 86399.
            assertEquals(23 * 3600 + 59 * 60 + 59,
                    gmt.get(Calendar.HOUR_OF_DAY) * 3600 + gmt.get(Calendar.MINUTE) * 60 + gmt.get(Calendar.SECOND));
            // Popping returns to the same form for the next case.
            main.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void templateFillsTheFormWithItsNameTypeAndDiscounts() throws Exception {
        signUp();
        // The name is made unique because templates are shared on the server across users and
        // tests.
        final String name = "Sample " + System.nanoTime();
        SampleGasStationCard sample = new SampleGasStationCard();
        sample.put("name", name);
        sample.put("type", "loyalty");
        // Discounts use the JSON shape {discountsList: [{gasStation, penny}]}, where a penny entry
        // becomes a per-litre discount.
        sample.put("discounts", new JSONObject().put("discountsList",
                new JSONArray().put(new JSONObject().put("gasStation", "Repsol").put("penny", 0.05))));
        sample.save();
        MainActivity main = main();
        click(tabs(openCards(main)).getItem(1), R.id.boton);
        press(dialog(main, DialogNewCard.class), DialogInterface.BUTTON_POSITIVE);
        final FragmentSampleCards samples = (FragmentSampleCards) shown(main);
        // The list fills asynchronously and may hold other tests' templates, so the test waits for
        // this one to appear.
        waitFor(() -> {
            ListView l = (ListView) samples.getView().findViewById(R.id.lista_samples);
            if (l.getAdapter() == null) return false;
            for (int i = 0; i < l.getAdapter().getCount(); i++) {
                if (name.equals(((SampleGasStationCard) l.getAdapter().getItem(i)).getName())) return true;
            }
            return false;
        });
        ListView lista = list(samples, R.id.lista_samples);
        clickRow(lista, position(lista, o -> name.equals(((SampleGasStationCard) o).getName())));

        FragmentAddCard form = (FragmentAddCard) shown(main);
        assertEquals(name, text(form, R.id.name));
        assertTrue(((RadioButton) form.getView().findViewById(R.id.loyalty)).isChecked());
        type(form, R.id.number, "99");
        pickExpiry(main, form, 2027, 3);
        click(form, R.id.next);
        // The discount row shows its value followed by the penny label.
        ListView discounts = list(shown(main), R.id.listDiscounts);
        assertEquals(1, discounts.getAdapter().getCount());
        assertEquals("Repsol", ((TextView) discounts.getChildAt(0).findViewById(R.id.gasStationItem)).getText().toString());
        assertEquals("0.05 " + string(R.string.gsCardTypeDiscountPenny),
                ((TextView) discounts.getChildAt(0).findViewById(R.id.discountItem)).getText().toString());
        // The template is removed because it does not belong to the test user.
        sample.delete();
    }

    @Test
    public void discountsAreAddedRemovedAndSavedWithTheCard() throws Exception {
        signUp();
        GasStationCard card = card("bank", "Visa", "5555", AMBER);
        android.os.Bundle args = new android.os.Bundle();
        // The saved card goes straight to the second step, skipping the first form.
        args.putSerializable(FragmentAddCard2.ARGUMENT_CARD, card);
        MainActivity main = main();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, FragmentAddCard2.newInstance(args)).commit();
        Fragment form = shown(main);

        AutoCompleteTextView station = (AutoCompleteTextView) form.getView().findViewById(R.id.gasStation);
        // The station field suggests every known chain name, in the order of the constant.
        assertEquals(UtilsConstants.GAS_STATIONS_NAMES.length, station.getAdapter().getCount());
        assertEquals("Repsol", station.getAdapter().getItem(0));
        // For this bank card the form offers a per-litre discount but no coupon.
        assertNull(form.getView().findViewById(R.id.r_coupon));
        assertNotNull(form.getView().findViewById(R.id.r_penny));

        // Adding with both fields empty marks both fields with an error.
        click(form, R.id.botonAdd);
        assertEquals(string(R.string.gsCardAddDiscountEmpty), error(form, R.id.discount));
        assertEquals(string(R.string.gsCardAddGasStationEmpty), error(form, R.id.gasStation));
        type(form, R.id.gasStation, "Repsol");
        // A lone "." counts as an empty discount, so nothing is added.
        type(form, R.id.discount, ".");
        click(form, R.id.botonAdd);
        assertEquals(string(R.string.gsCardAddDiscountEmpty), error(form, R.id.discount));
        assertEquals(0, list(form, R.id.listDiscounts).getAdapter().getCount());
        // Two discounts are added: 5 per litre, then 3 percent at a second chain.
        type(form, R.id.discount, "5");
        click(form, R.id.r_penny);
        click(form, R.id.botonAdd);
        type(form, R.id.gasStation, "Cepsa");
        type(form, R.id.discount, "3");
        click(form, R.id.r_porcentaje);
        click(form, R.id.botonAdd);
        ListView lista = list(form, R.id.listDiscounts);
        assertEquals(2, lista.getAdapter().getCount());
        // Deleting row 0 removes the per-litre discount, leaving only the percentage one checked
        // after saving.
        lista.getChildAt(0).findViewById(R.id.deleteItem).performClick();
        assertEquals(1, lista.getAdapter().getCount());

        click(form, R.id.save);
        // The screen returns to the cards list once the server save finishes.
        waitFor(() -> shown(main) instanceof FragmentCards);
        List<GasStationCard> saved = savedCards();
        // A single saved card shows the form saved the card it was given.
        assertEquals(1, saved.size());
        Discounts discounts = saved.get(0).getDiscounts();
        assertEquals(1, discounts.size());
        assertEquals("Cepsa", discounts.get(0).getGasStation());
        assertEquals(Discount.PORCENTAXE, discounts.get(0).getDiscountType());
        assertEquals(3.0, discounts.get(0).getDiscount(), 0);
    }

    @Test
    public void detailShowsTheCardItsDiscountsAndItsStations() throws Exception {
        signUp();
        // A unique chain name means only this test's station can match the card's discount.
        String chain = "Galp" + System.nanoTime();
        double[] here = somewhere();
        GasStation station = station(chain.toUpperCase() + " LUGO", here[0], here[1], 1.2, 1.3, "{}");
        // The address is replaced by one holding only a province, which the stations list shows.
        station.put("address", new JSONObject().put("province", "Lugo"));
        station.save();
        // The first number has a valid EAN-13 check digit; the second contains letters.
        card("bank", "Visa", "4006381333931", AMBER, new Discount(Discount.CENTIMO, 0.05, chain));
        card("bank", "Shop", "ABC123", AMBER);
        MainActivity main = main();

        FragmentDatailCard detail = openDetail(main, 0, "4006381333931");
        AdapterTabs tabs = tabs(detail);
        assertEquals(3, tabs.getCount());
        assertEquals(string(R.string.gsCardTabViewDetail), tabs.getPageTitle(0));
        assertEquals(string(R.string.gsCardTabDiscounts), tabs.getPageTitle(1));
        assertEquals(string(R.string.gsCardTabGasStations), tabs.getPageTitle(2));

        Fragment view = tabs.getItem(0);
        assertTrue(view instanceof FragmentDetailViewCard);
        assertEquals("4006381333931", text(view, R.id.numero));
        assertEquals("05/27", text(view, R.id.fecha));
        assertEquals(BarcodeFormat.EAN_13, barcode(view));

        Fragment discounts = tabs.getItem(1);
        assertTrue(discounts instanceof FragmentListDiscountsCard);
        ListView lista = list(discounts, R.id.lista_descontos);
        // The single discount gives two rows, and the second shows the chain.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals(chain, ((TextView) lista.getChildAt(1).findViewById(R.id.gasStation)).getText().toString());

        final Fragment stations = tabs.getItem(2);
        assertTrue(stations instanceof FragmentListGasStationsCard);
        // The stations tab queries the server and shows its content only after the answer arrives.
        waitFor(() -> stations.getView().findViewById(R.id.layout_contido).getVisibility() == View.VISIBLE);
        ListView rows = list(stations, R.id.lista_gasolineras);
        // Only the station whose name contains the card's chain is listed.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Lugo", ((TextView) rows.getChildAt(0).findViewById(R.id.gasStation)).getText().toString());

        main.getSupportFragmentManager().popBackStackImmediate();
        // A number that is not EAN-13 is drawn as CODE_128.
        assertEquals(BarcodeFormat.CODE_128, barcode(tabs(openDetail(main, 0, "ABC123")).getItem(0)));
    }

    @Test
    public void editOpensTheFormFilledWithTheCardAndSavesIt() throws Exception {
        signUp();
        // A loyalty card, so it is found in tab 1.
        GasStationCard card = card("loyalty", "Club", "7777", "#ff2196f3", new Discount(Discount.PORCENTAXE, 2, "Shell"));
        MainActivity main = main();
        // The edit button opens the first form, filled in from the card.
        click(openDetail(main, 1, "7777"), R.id.fab);

        FragmentAddCard form = (FragmentAddCard) shown(main);
        assertEquals("7777", text(form, R.id.number));
        assertEquals("Club", text(form, R.id.name));
        assertTrue(((RadioButton) form.getView().findViewById(R.id.loyalty)).isChecked());
        // card() stored month index 4, which the form shows as the fifth month.
        assertEquals(string(R.string.month5), text(form, R.id.month));
        assertEquals("2027", text(form, R.id.year));
        // The colour string maps back to the radio button rad5.
        assertTrue(((RadioButton) form.getView().findViewById(R.id.rad5)).isChecked());

        type(form, R.id.name, "Club Plus");
        click(form, R.id.next);
        Fragment discounts = shown(main);
        assertEquals(1, list(discounts, R.id.listDiscounts).getAdapter().getCount());
        click(discounts, R.id.save);
        waitFor(() -> shown(main) instanceof FragmentCards);
        List<GasStationCard> saved = savedCards();
        assertEquals(1, saved.size());
        // The same object id proves the card was updated rather than saved again as a new one.
        assertEquals(card.getObjectId(), saved.get(0).getObjectId());
        assertEquals("Club Plus", saved.get(0).getNome());
        assertEquals(1, saved.get(0).getDiscounts().size());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheCard() throws Exception {
        signUp();
        card("bank", "Visa", "8888", AMBER);
        MainActivity main = main();
        FragmentDatailCard detail = openDetail(main, 0, "8888");

        click(detail, R.id.fab2);
        // The negative button dismisses the dialog and leaves the detail screen and the card in
        // place.
        press(dialog(main, DialogDeleteCard.class), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(main, DialogDeleteCard.class));
        assertEquals(detail, shown(main));
        assertEquals(1, savedCards().size());

        click(detail, R.id.fab2);
        // The positive button deletes the card and goes back to the cards list, whose bank tab is
        // then empty.
        press(dialog(main, DialogDeleteCard.class), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(main) instanceof FragmentCards);
        final FragmentCards cards = (FragmentCards) shown(main);
        waitFor(() -> cards.getView().findViewById(R.id.layout_contido).getVisibility() == View.VISIBLE);
        assertTrue(tabs(cards).getItem(0) instanceof FragmentNoCard);
        assertEquals(0, savedCards().size());
    }

    @Test
    public void ean13ChecksLengthAndCheckDigit() {
        // The first twelve digits weigh 20 at weight 1 and 23 × 3 = 69 at weight 3, for 89 in all,
        // so the check digit is 1.
        assertTrue(Utils.isEAN13("4006381333931"));
        // Here the weights sum to 80, a multiple of 10, so the check digit must be 0, not 10.
        assertTrue(Utils.isEAN13("4006381333900"));
        assertFalse(Utils.isEAN13("4006381333932"));
        // The same twelve digits need a check digit of 0, so 9 fails.
        assertFalse(Utils.isEAN13("4006381333909"));
        // Twelve digits are too few.
        assertFalse(Utils.isEAN13("400638133393"));
        // Letters are not digits, even where their codes would add up to the check digit.
        assertFalse(Utils.isEAN13("4D06381333931"));
    }

    @Test
    public void discountsKeepTheBestPerStationAndType() throws Exception {
        GasStationCard a = new GasStationCard();
        Discounts da = new Discounts();
        da.add(new Discount(Discount.CENTIMO, 0.05, "Repsol"));
        da.add(new Discount(Discount.PORCENTAXE, 2, "Cepsa"));
        a.setDescontos(da);
        GasStationCard b = new GasStationCard();
        Discounts db = new Discounts();
        db.add(new Discount(Discount.CENTIMO, 0.08, "Repsol"));
        db.add(new Discount(Discount.PORCENTAXE, 1, "Repsol"));
        db.add(new Discount(Discount.PORCENTAXE, 1, "Cepsa"));
        b.setDescontos(db);

        // Building from cards merges their discounts, keeping the largest value for each pair of
        // station and type.
        Discounts best = new Discounts(Arrays.asList(a, b));
        // Three pairs remain: per-litre at the first station, where 0.08 beats 0.05; percentage at
        // the first station, which only one card has; and percentage at the second station, where
        // 2 beats 1.
        assertEquals(3, best.size());
        assertEquals(0.08, best.getByGasStationAndType("Repsol", Discount.CENTIMO).getDiscount(), 0);
        assertEquals(1, best.getByGasStationAndType("Repsol", Discount.PORCENTAXE).getDiscount(), 0);
        assertEquals(2, best.getByGasStationAndType("Cepsa", Discount.PORCENTAXE).getDiscount(), 0);
    }

    @Test
    public void discountsSurviveTheCardsJson() {
        Discounts list = new Discounts();
        list.add(new Discount(Discount.CENTIMO, 0.05, "Repsol"));
        list.add(new Discount(Discount.PORCENTAXE, 3, "Cepsa"));
        list.add(new Discount(Discount.CUPON, 10, "BP"));
        GasStationCard card = new GasStationCard();
        card.setDescontos(list);
        // Reads the discounts back from the JSON the card stores them in, expecting all three
        // types in their original order.
        Discounts back = card.getDiscounts();
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(list.get(i).getDiscountType(), back.get(i).getDiscountType());
            assertEquals(list.get(i).getDiscount(), back.get(i).getDiscount(), 0);
            assertEquals(list.get(i).getGasStation(), back.get(i).getGasStation());
        }
    }
}
