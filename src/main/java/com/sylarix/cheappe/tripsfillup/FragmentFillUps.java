package com.sylarix.cheappe.tripsfillup;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.FillUp;
import com.sylarix.cheappe.obxetos.FillUps;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Fragmento que conten a lista de repostaxes que almacena
 * o sistema. Estes pódense organizar por mes ou sen organizar.
 */
public class FragmentFillUps extends Fragment {
	/*
	 * Argumentos que definen os datos que recibe este Fragmento.
	 */
	public static final String ARGUMENT_MONTH= "mes";
	public static final String ARGUMENT_YEAR= "year";
	/*
	 * Widgets.
	 */
	private RelativeLayout layout,layoutCargando;
	private RelativeLayout layoutContido;
	private ListView lista;
	private FloatingActionButton fab; 
	/*
	 * Adaptador.
	 */
	private AdaptadorFillUps adaptador;
	/*
	 * Xestión do ciclo de vida do fragmento.
	 */
	private FragmentManager fragmentManager;
	
	public static FragmentFillUps newInstance(Bundle arguments) {
		FragmentFillUps f = new FragmentFillUps();
		if (arguments != null) {
			f.setArguments(arguments);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_list_fill_ups, container, false);
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		//Referencias a compoñentes do layout.
		layout = (RelativeLayout)(getView().findViewById(R.id.layout));
		layoutCargando = (RelativeLayout)(getView().findViewById(R.id.layout_cargando));
		layoutContido = (RelativeLayout)(getView().findViewById(R.id.layout_contido));
		lista = (ListView)(getView().findViewById(R.id.lista));
		fab = (FloatingActionButton)getView().findViewById(R.id.fab);
		//Xestionamos o ciclo de vida do fragmento.
		fragmentManager = getActivity().getSupportFragmentManager();
		/*
		 * Se o usuario seleccionou un mes, podemos obter
		 * os datos dos argumentos. En caso contrario imos buscar
		 * todas as repostaxes realizadas polo usuario.
		 */
		ParseQuery<FillUp>peticion;
		Bundle arguments = getArguments();
		// Both month and year must be present to filter by month; otherwise, or with no arguments,
		// all of the user's fill-ups are requested.
		Boolean monthParameter = arguments != null && arguments.containsKey(ARGUMENT_MONTH);
		Boolean yearParameter = arguments != null && arguments.containsKey(ARGUMENT_YEAR);
		if(monthParameter && yearParameter){					
			int mes = arguments.getInt(ARGUMENT_MONTH);
			int ano = arguments.getInt(ARGUMENT_YEAR);
			peticion = FillUp.queryByUserAndMonth(ParseUser.getCurrentUser(),mes,ano);
		}else{
			peticion = FillUp.queryAllByUser(ParseUser.getCurrentUser());
		}
		// With CACHE_THEN_NETWORK the callback can run twice, once from cache and once from the
		// network. Each run builds a fresh adapter, so the list is replaced, not appended to.
		peticion.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		peticion.findInBackground(new FindCallback<FillUp>() {
			@Override
			public void done(List<FillUp> obxetos,com.parse.ParseException e) {
				// The user may have left this screen before the answer came: there is nothing to fill.
				if(!isAdded()){
					return;
				}
				if(e==null){
					FillUps repostaxes = new FillUps(obxetos);					
					// This must be assigned before fillsUpsByDay, which adds the rows to this
					// field.
					adaptador = new AdaptadorFillUps();
					//Xestionamos os elementos para a lista.
					fillsUpsByDay(repostaxes);
					lista.setAdapter(adaptador);					
					layout.removeView(layoutCargando);
					layoutContido.setVisibility(View.VISIBLE);	
				}else{
					LogFile.log(e.getMessage());
					layout.removeView(layoutCargando);
					layoutContido.setVisibility(View.VISIBLE);
				}				
			}	
		});		
		fab.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();	    					
				FragmentAddManualFillUp novaVista = FragmentAddManualFillUp.newInstance(arguments);
				fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame,novaVista).addToBackStack(null).commit();				
			}
		});

	}	
	/**
	 * Metodo que procesa o array de repostaxes para engadir a cada data a súa listaxe
	 * de repostaxes.
	 *@param obxetos repostaxes
	 */
	private void fillsUpsByDay(FillUps obxetos){
		//Obtemos as datas en orde descendente.
		ArrayList<Date>days = obxetos.getDates();
		// Single pass. It relies on days holding each distinct day once, in the same descending
		// order as the fill-ups, each date not later than that day's fill-ups. A fill-up earlier
		// than the current header opens the next header. Example: days [10 Jun, 8 Jun], fill-ups
		// 10 Jun 18:00, 10 Jun 09:00, 8 Jun 20:00 give header 10 Jun, two rows, header 8 Jun, one
		// row.
		if(days.size()!=0){
			adaptador.addDateItem(days.get(0));
			/*
			 * Asignamos as repostaxes á súa respectiva data na UI.
			 * 
			 * Método simple para realizar esta tarefa:
			 * 
			 * 1-Movémonos polo array, ata chegar a unha data inferior a 
			 * 	a actual.
			 * 2-Engadímoslle repostaxes aos días.
			 */
			int posDate = 1;
			Date actual = days.get(0);
			for(int i=0;i<obxetos.size();i++){
				FillUp aux = obxetos.get(i);			
				if(aux.getDate().before(actual)){
					adaptador.addDateItem(days.get(posDate));
					actual = days.get(posDate);
					posDate++;
				}
				adaptador.addItem(obxetos.get(i));
			}
		}
	}
	/*
	 * ViewHolder que usamos para almacenar as vistas das repostaxes.
	 */
	private static class ViewHolderFillUp{
		TextView gasStation;
		TextView hour;
		TextView euro;
		TextView liters;
		TextView prize;
	}
	/*
	 * ViewHolder para almacenar a data da lista de repostaxes.
	 */
	private static class ViewHolderTitle{
		TextView date;
	}
	
	
	/*
	 * Adaptador que nos permite usar un ListView
	 * con dous elementos diferentes. O primeiro sería
	 * unha data e o segundo unha repostaxe.
	 * A lista mantén a orde na que se engaden os elementos.
	 */
	private class AdaptadorFillUps extends BaseAdapter{
		//Tipos de elementos.
		private static final int ITEM_FILL_UP =0;
		private static final int ITEM_DATE =1;
		/**
		 * View types must run from 0 to getViewTypeCount()-1. The list then hands back only a
		 * convertView of the same type, which keeps the tag casts below consistent.
		 */
		private static final int TYPE_MAX_COUNT = ITEM_DATE + 1;
		//Contedores para os elementos.
		private ArrayList<Object>items = new ArrayList<Object>();
		/**
		 * Indices in items that hold a date header, so getItemViewType needs no instanceof check.
		 */
		private TreeSet<Integer> dataPositions = new TreeSet<Integer>();
		//Obxeto para a construción das vistas.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public AdaptadorFillUps(){				
		}
		/**
		 * Metodo para engadir unha repostaxe ao final da listaxe.
		 * @param item
		 */
		public void addItem(final FillUp item){
			items.add(item);
			notifyDataSetChanged();
		}
		/**
		 * Metodo para engadir unha data ao final da lista, rexistrando a súa posición.
		 * @param item
		 */
		public void addDateItem(final Date item){
			items.add(item);
			// The index is taken after the add, so it is that of the new last element.
			dataPositions.add(items.size()-1);
			notifyDataSetChanged();
		}
		@Override
		public int getItemViewType(int position) {
			return dataPositions.contains(position)?ITEM_DATE : ITEM_FILL_UP;
		}
		@Override
		public int getViewTypeCount(){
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
			return position; 
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			//Recuperammos o holder se é posible.
			switch (type) {
			case ITEM_FILL_UP:{
				//Obtemos o obxeto de maneira segura e comezamos a construir a vista.				
				FillUp itemFill = (FillUp) items.get(position);
				ViewHolderFillUp holderFill;
				if (convertView == null) {//Se a vista non está creada.
					convertView = inflater.inflate(R.layout.item_list_fill_up, parent, false);
					//Instanciamos o Holder.
					holderFill= new ViewHolderFillUp();
					holderFill.gasStation= (TextView) convertView.findViewById(R.id.gasStation);
					holderFill.hour = (TextView) convertView.findViewById(R.id.hour);
					holderFill.euro = (TextView) convertView.findViewById(R.id.euro);
					holderFill.liters = (TextView) convertView.findViewById(R.id.liters);
					holderFill.prize = (TextView) convertView.findViewById(R.id.prize);
					//Gardamos o Holder como tag.
					convertView.setTag(holderFill);																		
				} else {//Se a vista já está creada, temos que recuperar o holder
					holderFill= (ViewHolderFillUp) convertView.getTag();					
				}
				String textEuro;
				String textPrize,textLiters,quantityLiters,quantityPrize;
				Double quantityValue;
				Integer quantity;
				//Nome da gasolineira.
				holderFill.gasStation.setText(itemFill.getGasStation().getName());
				//Hora da repostaxe.
				holderFill.hour.setText(itemFill.getDate()!=null? Utils.getHour(itemFill.getDate()):"none");
				//Euros en enteiro.
				quantityValue = itemFill.getQuantity();
				// Euros are truncated, not rounded. Example: 24.99 shows "24".
				quantity = quantityValue.intValue(); 
				textEuro = quantity+" "+getResources().getString(R.string.euro);
				holderFill.euro.setText(textEuro);
				//Litros cun decimal.
				quantityLiters = String.format(Locale.getDefault(),"%.1f",itemFill.getLiters());
				textLiters = quantityLiters+" LIT.";
				holderFill.liters.setText(textLiters);
				//Prezo con dous decimais.
				quantityPrize = String.format(Locale.getDefault(),"%.2f",itemFill.getPrizeFuel());
				textPrize = quantityPrize+" €/LIT.";
				holderFill.prize.setText(textPrize);
			}
				break;
			case ITEM_DATE:{
				Date item = (Date) items.get(position);
				ViewHolderTitle holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.item_list_date, parent, false);
					holder = new ViewHolderTitle();
					holder.date = (TextView) convertView.findViewById(R.id.data);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolderTitle) convertView.getTag();
				}
				//Asignamos o texto que contén o obxeto data a data.
				String textDate = Utils.dateToText(item,getActivity());
				holder.date.setText(textDate);
			}
			break;
			default:
				break;
			}
			return convertView;		}
	}
	
	
}
