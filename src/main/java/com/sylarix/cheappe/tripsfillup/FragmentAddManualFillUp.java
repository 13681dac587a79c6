package com.sylarix.cheappe.tripsfillup;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.FillUp;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStations;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.TextValidators;
import com.sylarix.cheappe.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Form for adding a fill-up by hand. The form stays hidden behind a loading layout until the
 * nearby gas stations arrive, because the station spinner is built from that list.
 */
public class FragmentAddManualFillUp extends Fragment  {

	/*
	 * Elementos da IU.
	 */
	private RelativeLayout layout,layoutCargando;
	private LinearLayout layoutContido;
	private EditText amount;
	/**
	 * fechaT, fecha, ano, mes and dia are static so that the static nested DatePickerSelectDate
	 * can read and write them. They outlive any single fragment instance.
	 */
	private static TextView fechaT;
	private Spinner station;
	//Cuadro de diálogo mentras se garda a repostaxe.
	private ProgressDialog dialogoGardar;
	//Selector de data. Seleccionarase cunha área de diálogo.
	private DatePickerSelectDate picker;
	/*
	 * Xestión de localización.
	 */
	//Coordenadas actuais.
	private double latitude,lonxitude;
	private GasStations gasolineras;
	//Modelo de localización.
	private LocationManager managerLocalizacion;
	/*
	 * Data e adaptador.
	 */
	//Data da repostaxe.
	private static Date fecha;
	//Última data escollida no selector de data.
	private static int ano=0,mes=0,dia=0;
	//Adaptador do spinner.
	private GasStationSpinnerAdapter adapter;	
	//Xestión do ciclo de vida do fragmento.
	private FragmentManager fragmentManager;
	
	public static FragmentAddManualFillUp newInstance(Bundle arguments) {
		FragmentAddManualFillUp f = new FragmentAddManualFillUp();
		if (arguments != null) {
			f.setArguments(arguments);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater,container,savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_add_manual_fill_up, container, false);
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		layout = (RelativeLayout)(getView().findViewById(R.id.layout));		
		layoutCargando = (RelativeLayout)(getView().findViewById(R.id.layout_cargando));
		layoutContido = (LinearLayout)(getView().findViewById(R.id.layout_contido));
		amount = (EditText)getView().findViewById(R.id.amount);
		fechaT = (TextView)getView().findViewById(R.id.date);
		station = (Spinner)getView().findViewById(R.id.station);
		//Cambiamos a cor do fondo da etiqueta.
		@SuppressWarnings("deprecation")
		Drawable bola = ((ImageView) getView().findViewById(R.id.label)).getBackground();
		// SRC_ATOP paints the theme colour only over the drawable's opaque pixels, so the label
		// keeps its shape.
		bola.setColorFilter(getResources().getColor(R.color.barraTema), PorterDuff.Mode.SRC_ATOP);
		fragmentManager = getFragmentManager();
		picker = new DatePickerSelectDate(); 
		//Ao pulsar enviar no teclado gardamos a repostaxe.
		amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean acao = true;
				// Only the send action is consumed (true). Any other action returns false and gets
				// the default handling.
				if(actionId==EditorInfo.IME_ACTION_SEND){
					InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		in.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					send();
				}else{
					acao = false;
				}
				return acao;
			}
		});	    			
		// Each new form starts at the current date and time. ano/mes/dia are not reset, so the
		// picker can still reopen on the last day chosen.
		fecha = new Date();
		fechaT.setText(Utils.dateToText(fecha,getActivity()));
		fechaT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				picker.show(fragmentManager,null);
			}
		});
		//Localización actual.
		managerLocalizacion = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location location = managerLocalizacion.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// With no known place there are no nearby stations to offer.
		if (location == null) {
			Toast.makeText(getActivity(), "No locations found", Toast.LENGTH_SHORT).show();
			return;
		}
		latitude = location.getLatitude();
		lonxitude = location.getLongitude();
		//Chamada ao hilo para descargar as gasolineiras do sistema cloud.
		ParseQuery<GasStation>consulta = GasStation.queryByNear(latitude,lonxitude,10);//Solicitando as gasolinerias pola rede.
			consulta.findInBackground(new FindCallback<GasStation>(){
			@Override
			public void done(List<GasStation> obxetos, ParseException e) {
				// The user may have left this screen before the answer came: there is nothing to fill.
				if(!isAdded()){
					return;
				}
				// On an error nothing changes: the loading layout stays and the form remains
				// hidden.
				if(e==null){
					gasolineras = new GasStations(obxetos);
					// The adapter is created only here, once gasolineras holds the query result,
					// because its constructor and getters read that field.
					adapter = new GasStationSpinnerAdapter(getActivity(),R.layout.item_spinner_gas_station);
					station.setAdapter(adapter);
					//Eliminamos o layout que contén o indicador de progreso.
					layout.removeView(layoutCargando);
					//Facemos visible o formulario.
					layoutContido.setVisibility(View.VISIBLE);			
				}				
			}		
		});		
	}
	/**
	 * Método que comproba os datos introducidos polo usuario.
	 * No caso de que estean correctamente informados, abrimos
	 * un fío para comunicarnos coa rede e enviarlle os datos para
	 * a súa gravación na base de datos.
	 */
	public void send(){
		boolean fallo=false;
		//Comprobamos que se introduciu a cantidade.		
		if(TextValidators.isEmpty(amount)){
			amount.setError(getResources().getString(R.string.gsCardAddNumberEmpty));
			fallo=true;
		}else if(!TextValidators.isNumber(amount)){
			// Text that is not a number, such as a lone decimal separator, gets the same error.
			amount.setError(getResources().getString(R.string.gsCardAddNumberEmpty));
			fallo=true;
		}
		//Comprobamos que hai unha gasolineira escollida: sen gasolineiras preto, non hai ningunha.
		if(station.getSelectedItemPosition()==AdapterView.INVALID_POSITION){
			Toast.makeText(getActivity(), R.string.gsCardAddGasStationEmpty, Toast.LENGTH_SHORT).show();
			fallo=true;
		}
		//Creamos o cadro de diálogo.
		dialogoGardar= new ProgressDialog(getActivity());
		dialogoGardar.setTitle(R.string.fillUpASaving);
		dialogoGardar.setIcon(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_launcher,null));
		dialogoGardar.setMessage(getResources().getString(R.string.fillUpASaving));
		dialogoGardar.setIndeterminate(false);				
		dialogoGardar.setCancelable(false);
		//Amosamos o cadro de diálogo na UI só se imos gardar.
		if(!fallo){
			dialogoGardar.show();
		}
		// Saving happens only when the amount is not empty. The spinner position indexes
		// gasolineras directly, since the adapter serves that same list in that order.
		if(!fallo){			
			//Almacenamos na clase FillUp os valores obtidos.				
			FillUp repostaxe = new FillUp();				
			repostaxe.setFillUp(ParseUser.getCurrentUser(),gasolineras.get(station.getSelectedItemPosition()),GasStation.DIESEL,
					Float.valueOf(amount.getText().toString()),fecha);
			//Gravamos a repostaxe nun fío na cloud.
			repostaxe.saveInBackground(new SaveCallback() {
				@Override
				public void done(com.parse.ParseException e) {
					// On success, content_frame is replaced with the fill-up list and the change
					// goes on the back stack, so Back returns to this form.
					if(e==null){
						//Cerramos o cadro de diálogo.
						dialogoGardar.dismiss();
						//Retornamos á vista principal.
						Bundle arguments = new Bundle();	    					
						FragmentTripsFillUps vista = FragmentTripsFillUps.newInstance(arguments);								
						fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame,vista).addToBackStack(null).commit();
					}else{
						// On failure the dialog closes, the message is logged and the user stays
						// on the filled-in form.
						dialogoGardar.dismiss();
						LogFile.log(e.getMessage());						
					}					
				}	
			});			
		}
	}	
	/*
	 *  Clase para o adaptador do spinner das gasolineras.
	 */
	private class GasStationSpinnerAdapter extends ArrayAdapter<GasStation>{
    	LayoutInflater inflater;//Obxeto para a creación da vista.

    	/**
    	 * Count, items and rows always come from the outer gasolineras field, not from the list
    	 * handed to the superclass.
    	 */
    	public GasStationSpinnerAdapter(Context context, int resource) {
    		super(context,resource,gasolineras);
    		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
		@Override
		public int getCount() {
			return gasolineras.size();			
		}
		@Override
		public GasStation getItem(int position) {
			return gasolineras.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Vista de cada elemento da lista despregable: nome e enderezo.
		 */
		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			//Método para construir a vista
			View item = inflater.inflate(R.layout.item_spinner_drop_gas_station,parent,false);
			TextView name = (TextView)item.findViewById(R.id.name);
			TextView address = (TextView)item.findViewById(R.id.address);
			name.setText(gasolineras.get(position).getName());
			address.setText(gasolineras.get(position).getStreet()+","+gasolineras.get(position).getCity());
			return item;
		}
		/**
		 * Vista do elemento seleccionado: só o nome.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = inflater.inflate(R.layout.item_spinner_gas_station,parent,false);
			TextView name = (TextView)item.findViewById(R.id.name);
			name.setText(gasolineras.get(position).getName());
			return item;
		}
	}
	/**
	 * Diálogo para seleccionar a data da repostaxe. Garda a data escollida
	 * e actualiza o texto que a amosa.
	 */
	public static class DatePickerSelectDate extends DialogFragment {
		//Elementos da interface do usuario.
		private DatePicker dp;
		private Button cancel,ok;
		/**
		 * Preparación do fragmento do DatePicker.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.dialog_fill_up_date, container, false);
			getDialog().setTitle(R.string.fillUpAddDialogTitle);
			dp = (DatePicker)v.findViewById(R.id.data);
			ok = (Button)v.findViewById(R.id.botonOk);
			cancel = (Button)v.findViewById(R.id.botonCancel);
			// mes is kept 1-based (1..12) once OK has been pressed, so 0 in any field means no
			// date has been chosen yet. DatePicker months are 0-based, hence mes-1. Example: March
			// gives getMonth()=2, stored mes=3, init(ano,2,dia).
			if(ano!=0 && mes!=0 && dia!=0){
				dp.init(ano,mes-1,dia,listenerDate);				
			}else{
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				dp.init(year,month,day,listenerDate);
			}	
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Almacenamos a data para a recordar.
					ano = dp.getYear();
					mes = dp.getMonth()+1;
					dia = dp.getDayOfMonth();
					//Almacenamos a data para as clases que traballan con esta.
					GregorianCalendar cal = new GregorianCalendar();
					cal.set(Calendar.YEAR,dp.getYear());
					cal.set(Calendar.MONTH,dp.getMonth());
					cal.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
					fecha = cal.getTime();
					fechaT.setText(Utils.dateToText(fecha,getActivity()));
					getDialog().dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
			return v;
		}
		/**
		 * Listener baleiro para os cambios de data.
		 */
		DatePicker.OnDateChangedListener listenerDate = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
			}
		};
	}
}
