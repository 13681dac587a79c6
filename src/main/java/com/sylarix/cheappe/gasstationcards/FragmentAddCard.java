package com.sylarix.cheappe.gasstationcards;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.SampleGasStationCard;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.TextValidators;
import com.sylarix.cheappe.utils.Utils;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Fragment used to ask the user for card details for a new
 * card or for a card that is going to be edited
 *
 */
public class FragmentAddCard extends Fragment{
    // When creating this form the user can use a sample card or can edit an existing card
    public static final String ARGUMENT_CARD_EDIT = "tarxeta";
    /**
     * Argument keys; at most one is expected. The edit key's value is also the key
     * FragmentAddCard2 receives the card under.
     */
    public static final String ARGUMENT_SAMPLE = "sample";

    // Next step button
    private Button next;
    private FragmentManager fragmentManager;
    // Card name
    private  EditText nome;
    // Card number
    private EditText numero;
    // Card expiration date
    private static EditText mesT;
    /**
     * Static so the nested picker dialog can read and write them. mes is 1 to 12, and 0 means no
     * date picked yet. All instances of this fragment share them.
     */
    private static EditText anoT;
    private static Integer ano = 0;
    private static Integer mes = 0;
    // Radio buttons to choose color
    private RadioGroup color1;
    private RadioGroup color2;
    /**
     * Must be one of rad1 to rad10, the keys of relationColorId, or the saved color is null.
     */
    private int colorId = R.id.rad1;
    /**
     * Set false while one group clears the other, so the other group's listener does not take over
     * colorId.
     */
    private boolean colorChecking = true;
    // Selection of the type of the card (loyalty or bank card)
    private RadioGroup select_type;
    private DatePickerExpirationDates picker;
    // Relation beetween the id<->color
    private Hashtable<Integer, String> relationColorId;

    // GasStationCard to insert into the database
    private GasStationCard tarxeta;

    /**
     * Pass a non-null Bundle: onViewCreated calls getArguments() without a null check.
     */
    public static FragmentAddCard newInstance(Bundle arguments){
        FragmentAddCard f = new FragmentAddCard();
        if (arguments!= null ){
            f.setArguments(arguments);
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bind all his components to his layouts components and init variables
        numero = (EditText)getView().findViewById(R.id.number);
        nome = (EditText)getView().findViewById(R.id.name);
        mesT = (EditText)getView().findViewById(R.id.month);
        anoT = (EditText)getView().findViewById(R.id.year);
        color1 = (RadioGroup)getView().findViewById(R.id.color_picker1);
        color2 = (RadioGroup)getView().findViewById(R.id.color_picker2);
        select_type = (RadioGroup)getView().findViewById(R.id.select_type);
        next = (Button)getView().findViewById(R.id.next);
        fragmentManager = getFragmentManager();
        // Must run before editCardValors and insertRadioColors, which both read relationColorId.
        createRadioButtons();

        // If both keys are present the edited card wins and the sample is ignored.
        if (getArguments().containsKey(FragmentAddCard.ARGUMENT_CARD_EDIT)) {
            // The user has choosen a card to edit. Load the card information
            editCardValors();
        }
        else if (getArguments().containsKey(FragmentAddCard.ARGUMENT_SAMPLE)) {
            // The user has choosen a sample card. Load the sample information
            editSampleValors();
        } else {
            tarxeta = new GasStationCard();
        }

        // One picker serves both fields. Focus listeners handle the first tap, which in touch mode
        // only focuses an EditText; click listeners handle later taps.
        picker = new DatePickerExpirationDates();
        // Add listeners to show the date picker when the user clicks on month or on year
        mesT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.show(fragmentManager, null);
            }
        });

        mesT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    picker.show(fragmentManager, null);
                }
            }
        });

        anoT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.show(fragmentManager, null);
            }
        });

        anoT.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    picker.show(fragmentManager, null);
                }
            }
        });

        color1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only one radio button is checked at time
                if (checkedId!=-1 && colorChecking){
                    // If there is no color selected and in the other color group the user clicks
                    // on one of this color group's radiobuttons, we change the selected color checking what RadioButton is checked
                    colorChecking = false;
                    // clearCheck fires color2's listener with -1, which only redraws the buttons.
                    color2.clearCheck();
                    colorId = checkedId;
                }
                // Backgrounds are rebuilt on every change, including the -1 events from
                // clearCheck.
                insertRadioColors();
                colorChecking = true;
            }
        });

        color2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId!=-1 && colorChecking){
                    colorChecking = false;
                    color1.clearCheck();
                    colorId = checkedId;
                }
                insertRadioColors();
                colorChecking = true;
            }
        });

        // Initial pass so the buttons are colored before any selection changes.
        insertRadioColors();

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
    }

    /**
     * Checks the fields and inserts the selected information into the GasStationCard
     * and passes to the next step (FragmentAddCard2)
     */
    private void nextStep(){
        // Check if there are errors in form
        boolean fallo = false;
        // All four fields are checked before returning, so every empty one shows its error at
        // once.
        if (TextValidators.isEmpty(numero)) {
            numero.setError(getResources().getString(R.string.gsCardAddNumberEmpty));
            fallo = true;
        }
        if(TextValidators.isEmpty(nome)){
            nome.setError(getResources().getString(R.string.gsCardAddNameEmpty));
            fallo = true;
        }
        if(TextValidators.isEmpty(mesT)){
            mesT.setError(getResources().getString(R.string.gsCardAddMonthEmpty));
            fallo = true;
        }
        if(TextValidators.isEmpty(anoT)){
            anoT.setError(getResources().getString(R.string.gsCardAddYearEmpty));
            fallo = true;
        }
        if (!fallo) {
            // If there are no errors insert the card information into the class representation
            tarxeta.setUsuario(ParseUser.getCurrentUser());
            // If no type is checked the id is -1 and the card keeps whatever type it had.
            int tipo = select_type.getCheckedRadioButtonId();
            switch (tipo){
                case R.id.bank:
                    tarxeta.setTipo(GasStationCard.BANK);
                    break;
                case R.id.loyalty:
                    tarxeta.setTipo(GasStationCard.LOYALTY);
                    break;
            }

            tarxeta.setNome(nome.getText().toString());
            tarxeta.setNumero(numero.getText().toString());
            // Date
            int dia;
            // 28 days for february, 29 in a leap year
            if (mes==2) dia = new GregorianCalendar().isLeapYear(ano) ? 29 : 28;
                // 31 days for these months
            else if (mes==1 || mes==3 || mes ==5 || mes == 7 || mes== 8 || mes == 10 || mes == 12) dia = 31;
                // 30 days for the rest
            else dia = 30;

            // The card expires at the last second of the chosen month
            Calendar cal = Calendar.getInstance();
            // GMT makes the instant the same on every device.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // ano and mes come from the picker or the edited card; the field checks above only
            // test the text.
            cal.set(Calendar.YEAR, ano);
            // Calendar months are 0-based: mes 3, March, becomes 2.
            cal.set(Calendar.MONTH, mes-1);
            cal.set(Calendar.DAY_OF_MONTH, dia);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            tarxeta.setFechaCaducidade(cal.getTime());
            // Transforms the checked radiobutton into a string color value
            tarxeta.setColor(relationColorId.get(colorId));

            // If there are no errors pass data to the next fragment
            Bundle arg = new Bundle();
            // GasStationCard travels as a Serializable.
            arg.putSerializable(FragmentAddCard2.ARGUMENT_CARD, tarxeta);
            FragmentAddCard2 nextStep = FragmentAddCard2.newInstance(arg);

            // Change fragment
            fragmentManager.beginTransaction().replace(R.id.content_frame, nextStep).
                    addToBackStack(null).
                    commit();
        }
    }

    private void createRadioButtons(){
        relationColorId = new Hashtable<Integer, String>();
        // toHexString keeps the alpha: 0xFF336699 becomes "#ff336699", which Color.parseColor
        // reads back. editCardValors compares saved colors with these strings, so the format must
        // stay the same.
        relationColorId.put(R.id.rad1, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta1)));
        relationColorId.put(R.id.rad2, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta2)));
        relationColorId.put(R.id.rad3, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta3)));
        relationColorId.put(R.id.rad4, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta4)));
        relationColorId.put(R.id.rad5, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta5)));
        relationColorId.put(R.id.rad6, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta6)));
        relationColorId.put(R.id.rad7, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta7)));
        relationColorId.put(R.id.rad8, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta8)));
        relationColorId.put(R.id.rad9, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta9)));
        relationColorId.put(R.id.rad10, "#"+Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.tarxeta10)));
    }

    /**
     * Gives every color button a state list built from two drawables tinted with its own color.
     */
    private void insertRadioColors(){
        Enumeration<Integer> e = relationColorId.keys();
        while(e.hasMoreElements()){
            Integer radioId = e.nextElement();
            String corRadio = relationColorId.get(radioId);
            RadioButton radio = (RadioButton)getView().findViewById(radioId);

            // The cast requires radio_selected and radio_unselected to be shape drawables.
            // mutate() gives each button drawables of its own, which a shared resource state would not.
            Drawable check = ResourcesCompat.getDrawable(getResources(), R.drawable.radio_selected, null).mutate();
            ((GradientDrawable)check).setColor(Color.parseColor(corRadio));
            Drawable uncheck = ResourcesCompat.getDrawable(getResources(), R.drawable.radio_unselected, null).mutate();
            ((GradientDrawable)uncheck).setColor(Color.parseColor(corRadio));

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, check);
            states.addState(new int[] {android.R.attr.state_checked}, check);
            // The first matching state wins, so the empty catch-all must be added last.
            states.addState(new int[] {}, uncheck);
            radio.setBackground(states);
        }
    }

    /**
     * Function that loads in the form a card information (the card selected by the user to
     * edit). This function takes the card from the saved Bundle (arguments)
     */
    private void editCardValors(){
        // The card comes from the arguments; getTipo and getFechaCaducidade must not return null
        // here.
        tarxeta = (GasStationCard)getArguments().getSerializable(FragmentAddCard.ARGUMENT_CARD_EDIT);
        numero.setText(tarxeta.getNumero());
        // The card's own name, not the Parse class name
        nome.setText(tarxeta.getNome());

        // Card type
        String tipo = tarxeta.getTipo();
        if (tipo.equals(GasStationCard.BANK)) {
            RadioButton radio = (RadioButton)getView().findViewById(R.id.bank);
            radio.setChecked(true);
        }
        if (tipo.equals(GasStationCard.LOYALTY)) {
            RadioButton radio = (RadioButton)getView().findViewById(R.id.loyalty);
            radio.setChecked(true);
        }

        // Expiration date
        Calendar cal = Calendar.getInstance();
        cal.setTime(tarxeta.getFechaCaducidade());
        // Calendar months are 0-based, so 1 is added to get 1 to 12.
        mes = cal.get(Calendar.MONTH)+1;
        ano = cal.get(Calendar.YEAR);
        mesT.setText(Utils.getMonth(mes, getActivity()));
        anoT.setText(ano.toString());
        // Color
        String cor = tarxeta.getColor();
        // If the saved color is not one of the ten, colorId keeps its default and no button is
        // checked here.
        if (relationColorId.containsValue(cor)) {
            Enumeration<Integer> e = relationColorId.keys();
            // id stays 0 only if no key matches, which containsValue rules out; with duplicate
            // colors the last key visited wins.
            int id = 0;
            while(e.hasMoreElements()){
                Integer radioId = e.nextElement();
                if (relationColorId.get(radioId).equals(cor)){
                    id = radioId;
                }
            }
            // Clear the old selection
            color1.clearCheck();
            // The matching button can be in either group, so both are cleared.
            color2.clearCheck();
            colorId = id;
            // Check the radiobutton
            RadioButton radio = (RadioButton)getView().findViewById(id);
            radio.setChecked(true);
        }
    }

    /**
     * Load a sample card
     */
    private void editSampleValors(){
        SampleGasStationCard sample;
        sample = (SampleGasStationCard)getArguments().getSerializable(FragmentAddCard.ARGUMENT_SAMPLE);
        // A new card is built from the sample: only name, type and discounts are copied; number,
        // date and color are left to the user.
        tarxeta = new GasStationCard();
        String nomeT = sample.getName();
        nome.setText(nomeT);
        tarxeta.setNome(nomeT);
        // Load the card type information
        String tipo = sample.getType();
        if (tipo.equals(GasStationCard.BANK)) {
            RadioButton radio = (RadioButton)getView().findViewById(R.id.bank);
            radio.setChecked(true);
        }
        if (tipo.equals(GasStationCard.LOYALTY)) {
            RadioButton radio = (RadioButton)getView().findViewById(R.id.loyalty);
            radio.setChecked(true);
        }

        // Save discounts in the card that is going to be inserted and used and in the server
        tarxeta.setDescontos(sample.getDiscountsJSON());
    }

    /**
     * Dialog it contains a data picker that asks the user for the card expiration date
     * Only month and year is important, so day is not shown
     */
    public static class DatePickerExpirationDates extends DialogFragment {
        /**
         * Static nested class so the framework can recreate it; it reaches the form only through
         * the static mes, ano, mesT and anoT.
         */
        private Button ok;
        private Button cancel;
        // Contains the data picker
        private DatePicker dp;
        /**
         * Does nothing: the picked date is read only when OK is pressed.
         */
        DatePicker.OnDateChangedListener listenerDate = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            }
        };

        // Loads the view
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_expiration_date, container, false);

            getDialog().setTitle(R.string.gsCardAddDialogTitle);

            dp = (DatePicker)v.findViewById(R.id.data);
            ok = (Button)v.findViewById(R.id.botonOk);
            cancel = (Button)v.findViewById(R.id.botonCancel);

            int year,month;
            // If there is something selected show it
            if (ano != 0 && mes != 0){
                year = ano;
                // DatePicker months are 0-based.
                month = mes-1;
            }
            // If there is nothing selected show actual date
            else {
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
            }

            // Day 1 exists in every month, and the day is hidden anyway.
            dp.init(year, month, 1, listenerDate);

            // Remove the day spinner in the data picker. We only need month and year
            try {
                // Reflection on private DatePicker fields; if neither name exists the loop does
                // nothing and the day stays visible.
                Field[] datePickerFields = dp.getClass().getDeclaredFields();

                for (Field datePickerField : datePickerFields) {
                    if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner" .equals(datePickerField.getName())) {
                        datePickerField.setAccessible(true);

                        Object dayPicker = datePickerField.get(dp);
                        ((View) dayPicker).setVisibility(View.GONE);
                    }
                }
            } catch (IllegalAccessException e) {
                LogFile.log(e.getMessage());
            } catch (IllegalArgumentException e) {
                LogFile.log(e.getMessage());
            }

            // Add an action for the OK button
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Obtain the information from the data picker and add it to the form fields
                    ano = dp.getYear();
                    // Back to 1 to 12 for mes.
                    mes = dp.getMonth() + 1;
                    // Change the form selections
                    mesT.setText(Utils.getMonth(mes, getActivity()));
                    anoT.setText(ano.toString());

                    // Close the dialog
                    getDialog().dismiss();

                }
            });

            // Add an action for the cancel button
            cancel.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Close the dialog
                    getDialog().dismiss();
                }
            });
            return v;
        }
    }

}
