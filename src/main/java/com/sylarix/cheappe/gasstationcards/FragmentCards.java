/*
 * Loads the current user's gas station cards in the background and shows them in a pager with two
 * tabs, bank first and loyalty second. For each group, the tab holds a card list when the group
 * has cards, or a no-card screen that is told the card type when it is empty. The query callback
 * fills the adapter, attaches it to the pager and then swaps the loading layout for the content.
 * Views are looked up in onViewCreated before the query starts, so they exist when the callback
 * runs. The query runs again every time a new instance is shown, for example after
 * FragmentAddCard2 saves a card.
 */
package com.sylarix.cheappe.gasstationcards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.GasStationCards;
import com.sylarix.cheappe.utils.AdapterTabs;
import com.sylarix.cheappe.utils.LogFile;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/** 
 * Clase que se encarga de mostrar a pestana
 * onde a escoller entre as tarxetas de fidelizacion
 * e as bancarias
 * 
 */
public class FragmentCards extends Fragment
{
	/**
	 * The pager gets its adapter only inside the success branch of the query callback. On failure
	 * it stays without pages.
	 */
	private ViewPager contenedor;
	private AdapterTabs adaptador;
	
	private RelativeLayout layout;
	private RelativeLayout layoutCargando;
	private LinearLayout layoutContido;
	
	/**
	 * The full result of the query. It is split into bank and loyalty groups by GasStationCards,
	 * and those groups are passed on to the tabs.
	 */
	private GasStationCards tarxetas;
	
	public static FragmentCards newInstance(Bundle arguments)
	{
		FragmentCards f = new FragmentCards();

		if (arguments != null)
		{
			f.setArguments(arguments);
		}
		return f;
	}

	public FragmentCards()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_cards, container, false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		contenedor = (ViewPager)getView().findViewById(R.id.contenedor);
		layout = (RelativeLayout)getView().findViewById(R.id.layout);
		layoutCargando = (RelativeLayout)getView().findViewById(R.id.layout_cargando);
		layoutContido = (LinearLayout)getView().findViewById(R.id.layout_contido);
		
		adaptador = new AdapterTabs(getChildFragmentManager());

		// Filters the cards by the user who is currently logged in. Results arrive later in done,
		// not on return from findInBackground.
		ParseQuery<GasStationCard> query = GasStationCard.queryByUser(ParseUser.getCurrentUser());
		
		query.findInBackground(new FindCallback<GasStationCard>()
		{
			@Override
			public void done(List<GasStationCard> obxetos, ParseException e)
			{
				// The user may have left this screen before the answer came: there is nothing to fill.
				if (!isAdded())
				{
					return;
				}
				if (e == null)
				{
					tarxetas = new GasStationCards(obxetos);
					
					GasStationCards tarxetasBancarias = tarxetas.getBankCards();
					GasStationCards tarxetasFidelizacion = tarxetas.getLoyaltyCards();
					
					
					// Both branches add one tab under the same title, so the bank tab is always
					// first, whether or not the user has bank cards.
					if (tarxetasBancarias.haveCards())
					{
						Bundle arguments = new Bundle();
						arguments.putSerializable(FragmentListCards.ARGUMENT_CARDS, tarxetasBancarias);
						FragmentListCards fragment = FragmentListCards.newInstance(arguments);
						adaptador.addItem(fragment,
								getResources().getString(R.string.gsCardTabBank));
					}
					else
					{
						Bundle arguments = new Bundle();
						// BANK and LOYALTY are the same tipo values FragmentAddCard2 checks
						// when choosing which discount types to show.
						arguments.putString(FragmentNoCard.ARGUMENT_TYPE_CARD, GasStationCard.BANK);
						FragmentNoCard fragment = FragmentNoCard.newInstance(arguments);
						adaptador.addItem(fragment,
								getResources().getString(R.string.gsCardTabBank));
					}
					
					
					if (tarxetasFidelizacion.haveCards())
					{
						Bundle arguments = new Bundle();
						arguments.putSerializable(FragmentListCards.ARGUMENT_CARDS, tarxetasFidelizacion);
						FragmentListCards fragment = FragmentListCards.newInstance(arguments);
						adaptador.addItem(fragment,
								getResources().getString(R.string.gsCardTabLoyalty));
					}
					else
					{
						Bundle arguments = new Bundle();
						arguments.putString(FragmentNoCard.ARGUMENT_TYPE_CARD, GasStationCard.LOYALTY);
						FragmentNoCard fragment = FragmentNoCard.newInstance(arguments);
						adaptador.addItem(fragment,
								getResources().getString(R.string.gsCardTabLoyalty));
					}
					
					// The adapter is notified before it is handed to the pager, so the pager reads
					// the final count of tabs.
					adaptador.notifyDataSetChanged();
					
					// Keeps every page other than the visible one in memory. If each addItem adds
					// one page, the two tabs give a limit of 1.
					contenedor.setOffscreenPageLimit(adaptador.getCount() -1);
					contenedor.setAdapter(adaptador);
					// The loading layout is removed from its parent rather than hidden. Both
					// branches do this, so the spinner never stays on screen.
					layout.removeView(layoutCargando);
					layoutContido.setVisibility(LinearLayout.VISIBLE);
				}
				else
				{
					// Only the message is logged. The content area is still shown, but it is empty
					// because no adapter was attached.
					LogFile.log(e.getMessage());
					layout.removeView(layoutCargando);
					layoutContido.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});
	}
}
