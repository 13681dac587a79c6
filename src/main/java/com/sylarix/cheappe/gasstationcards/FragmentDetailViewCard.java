/*
 * Draws a card face from the card passed in the arguments. It shows the holder's name, the number
 * and the date, all in upper case and in an OCR font from the assets. Both layouts are tinted with
 * the card's color, and a barcode image is generated from the card number. The name row is removed
 * when the user lacks either name field. The barcode view is removed when encoding fails, and the
 * rest of the card is still shown.
 */
package com.sylarix.cheappe.gasstationcards;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.utils.AutoResizeTextView;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.Utils;
import com.google.zxing.WriterException;
import com.parse.ParseUser;

import java.util.Locale;

/**
 * Clase que en base á tarxeta recibida de FragmentDatailCard
 * representa a tarxeta coas indicacions recibidas e xeranse o
 * seu codigo de barras con este mesmo numero
 * 
 * 
 */
public class FragmentDetailViewCard extends Fragment
{
	/**
	 * Same key as FragmentDatailCard.ARGUMENT_CARD, which is the screen that builds this tab.
	 */
	public static final String ARGUMENT_CARD = "card";

	private TextView labelNome;
	private AutoResizeTextView labelNumero;
	private TextView labelFecha;

	private LinearLayout layout;
	private LinearLayout layout2;

	private ImageView barcode;

	private GasStationCard tarxeta;

	public static FragmentDetailViewCard newInstance(Bundle arguments)
	{
		FragmentDetailViewCard f = new FragmentDetailViewCard();

		if (arguments != null)
		{
			f.setArguments(arguments);
		}
		return f;
	}

	public FragmentDetailViewCard()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_detail_view_card, container, false);

		return root;
	}

    /**
	 * Mostrar os datos da tarxeta pedida,
	 * todos nunha letra Typeface.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		labelNome = (TextView)getView().findViewById(R.id.nome);
		labelNumero = (AutoResizeTextView)getView().findViewById(R.id.numero);
		labelFecha = (TextView)getView().findViewById(R.id.fecha);

		layout = (LinearLayout)getView().findViewById(R.id.layout);
		layout2 = (LinearLayout)getView().findViewById(R.id.layout2);
		barcode = (ImageView)getView().findViewById(R.id.barcode);

		tarxeta = (GasStationCard)getArguments().getSerializable(ARGUMENT_CARD);

		// Loaded from the app's assets on each view creation. The same font is applied to every
		// label.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "ocraextended.ttf");

		ParseUser user = tarxeta.getUsuario();

		// Both fields are required. With only one of them present, the whole name row is removed
		// rather than shown half-filled.
		if (user.has("firstName") && user.has("lastName"))
		{
			String nome = user.getString("firstName") + " " + user.getString("lastName");
			labelNome.setText(nome.toUpperCase(Locale.getDefault()));
			labelNome.setTypeface(font);
		}
		else
		{
			layout.removeView(labelNome);
		}
		
		// Upper-casing uses the device's default locale, so letters in the number may render
		// differently across locales.
		labelNumero.setText(tarxeta.getNumero().toUpperCase(Locale.getDefault()));
		labelNumero.setTypeface(font);

		labelFecha.setText(tarxeta.getFecha().toUpperCase(Locale.getDefault()));
		labelFecha.setTypeface(font);

		((GradientDrawable)layout.getBackground()).setColor(Color.parseColor(tarxeta.getColor()));
		((GradientDrawable)layout2.getBackground()).setColor(Color.parseColor(tarxeta.getColor()));

		try
		{
			Drawable barcodeImg = Utils.getBarcode(tarxeta.getNumero(), 300, 80,
					tarxeta.getColor(), getActivity());
			barcode.setBackground(barcodeImg);
		}
		catch (WriterException e)
		{
			// Encoding failed (zxing's WriterException), so only the barcode view is dropped and
			// the card face stays visible.
			LogFile.log(e.getMessage());
			layout2.removeView(barcode);
		}
		
	}
}
