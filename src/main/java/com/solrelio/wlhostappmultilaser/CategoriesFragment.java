/*
 * Shows four category buttons. Each click hands a category name to a new AppsFragment, which
 * replaces the current fragment in fragment_container on the back stack, so Back returns to this
 * picker. The names are the ones AppsFragment checks to choose a title and, lowercased, to filter
 * apps.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CategoriesFragment extends Fragment 
{
	protected static final String INFORMATION = "Information";
	protected static final String MEDIA = "Media";
	protected static final String NAVIGATION = "Navigation";
	protected static final String SOCIAL = "Social";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_categories, container, false);
                
                View btnBack  = view.findViewById(R.id.btnBack);
                btnBack.setVisibility(View.GONE);
    	
		view.findViewById(R.id.btnNavigation).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onCategorySelected(NAVIGATION);		
			}
		});
		view.findViewById(R.id.btnMedia).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onCategorySelected(MEDIA);					
			}
		});
		// The search button selects "Information". AppsFragment's filter lowercases it and matches
		// "safety/help" apps as well as any category that contains "information".
		view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onCategorySelected(INFORMATION);					
			}
		});
		
		view.findViewById(R.id.btnSocial).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onCategorySelected(SOCIAL);					
			}
		});
		
		return view;
	}
	
	/**
	 * A new AppsFragment is made for each selection and gets its category before it is attached,
	 * because its adapter reads the category in onCreateView.
	 */
	protected void onCategorySelected(String category)
	{
		AppsFragment appsFragment = new AppsFragment(); 
        appsFragment.setCategory(category);		
        
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, appsFragment);

		transaction.addToBackStack(null);
		transaction.commit();	
	}
}
