/*
 * Shows a single card, read from the arguments under "card", in a three-tab pager: details,
 * discounts and gas stations. Each tab is built with that same card object. Two floating buttons
 * act on the card. The first replaces the main content with FragmentAddCard in edit mode and can
 * be undone with Back. The second opens DialogDeleteCard for the card. Nothing here loads in the
 * background, so the loading layout is removed at the end of onViewCreated, once everything has
 * been built.
 */
package com.sylarix.cheappe.gasstationcards;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.utils.AdapterTabs;

/** 
 * Clase que implementa a clase FloatingActionButton para a funcion de
 * delete da entidade GasStationCard, ou a de engadir un desconto.
 *    
 */
public class FragmentDatailCard extends Fragment
{
	private ViewPager contenedor;
	private AdapterTabs adaptador;
	
	private FloatingActionButton fab;
	private FloatingActionButton fab2;
	
	private RelativeLayout layout;
	private RelativeLayout layoutCargando;
	private RelativeLayout layoutContido;
	
	/**
	 * Read from the arguments once. Both click listeners use this field when they run.
	 */
	private GasStationCard tarxeta;

	/**
	 * Callers must store the card under this key. It differs from the "tarxeta" key that
	 * FragmentAddCard2 expects.
	 */
	public static final String ARGUMENT_CARD = "card";

	public FragmentDatailCard()
	{

	}

	public static FragmentDatailCard newInstance(Bundle arguments)
	{
		FragmentDatailCard f = new FragmentDatailCard();

		if (arguments != null)
		{
			f.setArguments(arguments);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_detail_card, container, false);
		return root;
	}


	/**
	 * Coa clase FloatingActionButton realizanse os eventos onClickListener
	 * deste sistema.
	 * 
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		contenedor = (ViewPager)getView().findViewById(R.id.contenedor);
		layout = (RelativeLayout)getView().findViewById(R.id.layout);
		layoutCargando = (RelativeLayout)getView().findViewById(R.id.layout_cargando);
		layoutContido = (RelativeLayout)getView().findViewById(R.id.layout_contido);
		
		fab = (FloatingActionButton)getView().findViewById(R.id.fab);
		fab2 = (FloatingActionButton)getView().findViewById(R.id.fab2);

		// newInstance attaches no arguments when it is given null, so opening this screen without
		// a card bundle fails here.
		tarxeta = (GasStationCard)getArguments().getSerializable(ARGUMENT_CARD);

		// Uses the child manager because the tab fragments live inside this fragment's pager.
		adaptador = new AdapterTabs(getChildFragmentManager());

		Bundle arguments1 = new Bundle();
		// Every tab gets the same card under "card".
		arguments1.putSerializable(FragmentDetailViewCard.ARGUMENT_CARD, tarxeta);
		FragmentDetailViewCard fragment1 = FragmentDetailViewCard.newInstance(arguments1);
		adaptador.addItem(fragment1, getResources().getString(R.string.gsCardTabViewDetail));
		
		Bundle arguments2 = new Bundle();
		arguments2.putSerializable(FragmentListDiscountsCard.ARGUMENT_CARD, tarxeta);
		FragmentListDiscountsCard fragment2 = FragmentListDiscountsCard.newInstance(arguments2);
		adaptador.addItem(fragment2, getResources().getString(R.string.gsCardTabDiscounts));

		Bundle arguments3 = new Bundle();
		arguments3.putSerializable(FragmentListGasStationsCard.ARGUMENT_CARD, tarxeta);
		FragmentListGasStationsCard fragment3 = FragmentListGasStationsCard.newInstance(arguments3);
		adaptador.addItem(fragment3, getResources().getString(R.string.gsCardTabGasStations));

		adaptador.notifyDataSetChanged();

		// The limit keeps every page alive when switching tabs.
		contenedor.setOffscreenPageLimit(adaptador.getCount() - 1);
		contenedor.setAdapter(adaptador);
		
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle arguments = new Bundle();
				// The card is passed to FragmentAddCard to be edited.
				arguments.putSerializable(FragmentAddCard.ARGUMENT_CARD_EDIT, tarxeta);
				FragmentAddCard novaVista = FragmentAddCard.newInstance(arguments);
				// Uses the activity's manager because the edit screen replaces the whole
				// content_frame, not a page inside this pager.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, novaVista)
						.addToBackStack(null).commit();
			}
		});

		fab2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogDeleteCard dialogDeleteCard = new DialogDeleteCard();
				dialogDeleteCard.setTarxeta(tarxeta);
				// Shows the dialog through the manager this fragment belongs to. The dialog gets
				// the card through its setter, not through arguments.
				dialogDeleteCard.show(getFragmentManager(), null);
			}
		});
		
		// There is no asynchronous work here, so the content is shown right away.
		layout.removeView(layoutCargando);
		layoutContido.setVisibility(View.VISIBLE);
	}
}
