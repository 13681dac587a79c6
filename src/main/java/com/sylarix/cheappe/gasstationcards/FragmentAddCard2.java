package com.sylarix.cheappe.gasstationcards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.Discount;
import com.sylarix.cheappe.obxetos.Discounts;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.TextValidators;
import com.sylarix.cheappe.utils.Utils;
import com.sylarix.cheappe.utils.UtilsConstants;
import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Clase involucrada na xestion de descontos. Permite o aniadido de descontos,
 * pudendo ser varios para unha mesma tarxeta. Ademais da alta ou modificacion de porcentaxes,
 * permite o envio de resultados ao fragmento inicial de tarxetas.
 * 
 *
 */
public class FragmentAddCard2 extends Fragment
{

	/**
	 * Key under which callers must put the GasStationCard. onViewCreated reads it back without a
	 * null check.
	 */
	public static final String ARGUMENT_CARD = "tarxeta";

	private FragmentManager fragmentManager;
	private Discounts discounts;
	private GasStationCard tarxeta;

	private AutoCompleteTextView nome;

	private EditText cantidade;

	private Button gardar;
	private Button anhadir;

	private TextView tipoDescuento;
	private RadioGroup radioGroup;

	private ListView lista;
	private AdaptadorDescontos adaptador;

	private ProgressDialog dialogoGardar;

	public FragmentAddCard2()
	{

	}

	public static FragmentAddCard2 newInstance(Bundle arguments)
	{
		FragmentAddCard2 f = new FragmentAddCard2();

		if (arguments != null)
		{
			f.setArguments(arguments);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_add_card2, container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// newInstance skips setArguments when given null, so a fragment built that way fails here.
		// The Bundle must hold a card under ARGUMENT_CARD.
		tarxeta = (GasStationCard) getArguments().getSerializable(ARGUMENT_CARD);

		nome = (AutoCompleteTextView) getView().findViewById(R.id.gasStation);
		cantidade = (EditText) getView().findViewById(R.id.discount);
		gardar = (Button) getView().findViewById(R.id.save);
		tipoDescuento = (TextView) getView().findViewById(R.id.textDiscountType);
		radioGroup = (RadioGroup) getView().findViewById(R.id.radioTypeDiscount);
		anhadir = (Button) getView().findViewById(R.id.botonAdd);
		lista = (ListView) getView().findViewById(R.id.listDiscounts);
		fragmentManager = getFragmentManager();

		// Fresh list that the adapter wraps. The card's own discount list is left untouched until
		// save() replaces it.
		discounts = new Discounts();

		//Se a tarxeta xa ten descontos establecidos, estes aniadiranse aos anteriores
		if (tarxeta.hasDiscounts())
		{
			Discounts aux = tarxeta.getDiscounts();

			// Existing discounts are copied one by one so they show and can be deleted alongside
			// new ones.
			for (int i = 0; i < aux.size(); i++)
			{
				discounts.add(aux.get(i));
			}
		}

		//Establese a autocompleccion no formulario
		nome.setAdapter(Utils.getAutocompleteAdapter(getActivity(),
				UtilsConstants.GAS_STATIONS_NAMES));

		//Oculta os tipos de descontos que non se van utilizar
		mostrarTipoDescontos();

		// The adapter is backed by the discounts list itself. Its add and remove change exactly
		// what save() will store.
		adaptador = new AdaptadorDescontos(getActivity());
		lista.setAdapter(adaptador);

		//Boton para insertar un desconto
		anhadir.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				insertDiscount();
			}
		});

		//Cambia o concepto do desconto consonte o tipo
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Same value as checkedId. With no button checked (-1), no case matches and the
				// label keeps its previous text.
				int id = radioGroup.getCheckedRadioButtonId();

				switch (id)
				{
					case R.id.r_porcentaje:
						tipoDescuento.setText(R.string.gsCardTypeDiscountPorcentage);
						break;
					case R.id.r_penny:
						tipoDescuento.setText(R.string.gsCardTypeDiscountPenny);
						break;
					case R.id.r_coupon:
						tipoDescuento.setText(R.string.gsCardTypeDiscountCoupon);
						break;
				}
			}
		});

		//Gardar / Actualizar a tarxeta
		gardar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
	}

	/**
	 * Insertar un desconto validando previamente
	 * os datos insertados
	 */
	private void insertDiscount()
	{
		InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// The keyboard is hidden, whether it was shown or not.
		keyboard.hideSoftInputFromWindow(cantidade.getWindowToken(), 0);

		boolean fallo = false;

		if (TextValidators.isEmpty(cantidade))
		{
			cantidade.setError(getResources().getString(R.string.gsCardAddDiscountEmpty));
			fallo = true;
		}
		if (TextValidators.isEmpty(nome))
		{
			nome.setError(getResources().getString(R.string.gsCardAddGasStationEmpty));
			fallo = true;
		}

		if (!fallo)
		{
			String nomeT = nome.getText().toString();
			// Only emptiness is checked above. Text that is not a number, such as a lone decimal
			// separator, gets the same error as an empty amount.
			if (!TextValidators.isNumber(cantidade))
			{
				cantidade.setError(getResources().getString(R.string.gsCardAddDiscountEmpty));
				return;
			}
			Double valor = Double.valueOf(cantidade.getText().toString());

			// Tipos de desconto: 0 centimos, 1 porcentaxe, 2 cupon
			int type;
			int id = radioGroup.getCheckedRadioButtonId();
			switch (id)
			{
				case R.id.r_porcentaje:
					type = Discount.PORCENTAXE;
					break;
				case R.id.r_penny:
					type = Discount.CENTIMO;
					break;
				case R.id.r_coupon:
					type = Discount.CUPON;
					break;
				// No button checked (-1) is stored as a percentage, type 1. These codes must match
				// the switch in AdaptadorDescontos.getView.
				default:
					type = Discount.PORCENTAXE;
					break;
			}

			Discount dis = new Discount(type, valor, nomeT);

			// Appends to the discounts list and refreshes the ListView.
			adaptador.add(dis);

			// The fields are cleared only after a valid insert, so invalid input stays visible
			// next to its error.
			nome.setText("");
			cantidade.setText("");
		}

	}

	/**
	 * Garda ou actualiza a tarxeta cos descontos.
	 * Despois mostra o fragmento inicial de tarxetas
	 * cos datos ben.
	 * 
	 */
	private void save()
	{
		dialogoGardar = new ProgressDialog(getActivity());
		dialogoGardar.setTitle(R.string.gsCardAddSaving);
		dialogoGardar.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_launcher,
				null));
		dialogoGardar.setMessage(getResources().getString(R.string.gsCardAddSaving));
		dialogoGardar.setIndeterminate(false);
		// Not cancelable: the dialog stays up until the save callback dismisses it.
		dialogoGardar.setCancelable(false);
		dialogoGardar.show();

		// The card's discounts are replaced by the edited list, so removals are saved as well as
		// additions.
		tarxeta.setDescontos(discounts);

		tarxeta.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException e)
			{
				if (e == null)
				{
					// The dialog is dismissed on both branches. On failure the error is logged and
					// shown, and the user stays on this form.
					dialogoGardar.dismiss();
					
					// Refresh arbitrario
					Bundle arguments = new Bundle();
					// A new FragmentCards queries the user's cards again when its view is created,
					// so the list shows the saved data. The back stack entry lets Back return to
					// this form.
					FragmentCards vista = FragmentCards.newInstance(arguments);
					fragmentManager.beginTransaction()
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
							.replace(R.id.content_frame, vista).addToBackStack(null).commit();

				}
				else
				{
					dialogoGardar.dismiss();
					LogFile.log(e.getMessage());
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder
	{
		TextView gasStation;
		TextView discount;
		ImageButton delete;
	}

	/**
	 * Clase para mostrar o tipo de un desconto,
	 * xa que este depende da cadea de gasolineiras
	 * 
	 * 
	 *
	 */
	private class AdaptadorDescontos extends ArrayAdapter<Discount>
	{
		AdaptadorDescontos(Activity context)
		{
			super(context, R.layout.item_list_add_discount, discounts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_list_add_discount, parent, false);
				holder = new ViewHolder();

				holder.gasStation = (TextView) convertView.findViewById(R.id.gasStationItem);
				holder.discount = (TextView) convertView.findViewById(R.id.discountItem);
				holder.delete = (ImageButton) convertView.findViewById(R.id.deleteItem);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Same object as getItem(position), since the adapter is backed by discounts.
			Discount item = discounts.get(position);
			holder.gasStation.setText(item.getGasStation());

			int tipo = item.getDiscountType();
			// Value, a space, then the type label. A type other than 0, 1 or 2 leaves only the
			// value and the space.
			String textDiscount = item.getDiscount() + " ";
			switch (tipo)
			{
				case Discount.CENTIMO:
					textDiscount += getResources().getString(R.string.gsCardTypeDiscountPenny);
					break;
				case Discount.PORCENTAXE:
					textDiscount += getResources().getString(R.string.gsCardTypeDiscountPorcentage);
					break;
				case Discount.CUPON:
					textDiscount += getResources().getString(R.string.gsCardTypeDiscountCoupon);
					break;
			}
			holder.discount.setText(textDiscount);

			// Rows are recycled, so the tag and listener are reset on every bind. Delete then
			// removes the item now shown, not the one first bound.
			holder.delete.setTag(item);
			holder.delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					adaptador.remove((Discount) v.getTag());
				}
			});

			return convertView;
		}
	}

	/**
	 * Bank and loyalty cards lose the coupon option. Every other type loses the penny option. A
	 * removed button can never be checked, so its switch cases go unused.
	 */
	private void mostrarTipoDescontos()
	{
		if (GasStationCard.BANK.equals(tarxeta.getTipo())
				|| GasStationCard.LOYALTY.equals(tarxeta.getTipo()))
		{
			radioGroup.removeView(getView().findViewById(R.id.r_coupon));
		}
		else
		{
			radioGroup.removeView(getView().findViewById(R.id.r_penny));
		}
	}
}
