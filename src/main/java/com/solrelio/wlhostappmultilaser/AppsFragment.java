/*
 * Lists the host's apps in a ListView, optionally narrowed to one category and sorted by name,
 * with either an enable checkbox or an install link on each row. The fragment holds the category,
 * which is set through setCategory before its view is created. Each onCreateView builds a
 * CustomAdapter that copies the category, loads and filters the app list from WLHost's app
 * manager, and registers for that manager's notifications. Later notifications reload the list and
 * tell every registered DataSetObserver to redraw, until onDestroyView unregisters the adapter.
 * The filter label either opens CategoriesFragment on the back stack or asks MainActivity to
 * activate the apps tab again.
 */
package com.solrelio.wlhostappmultilaser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;
import com.solrelio.wlhostlib.ShortAppInfo;
import com.solrelio.wlhostlib.WLHost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsFragment extends Fragment 
{
	private static final String TAG = "AppsFragment";
	/**
	 * Holds null, "" or one of CategoriesFragment's names; the constructor's "" means no filter.
	 * setCategory must run before onCreateView because the adapter copies this value when it is
	 * built.
	 */
	private String m_category;
	private ListView m_listView;
	private CustomAdapter m_adapter = null;
	
	public AppsFragment()
	{
		m_category = "";
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_apps, container, 
				false);
        
                
        m_listView = (ListView) view.findViewById(R.id.listView);    
        // Building the adapter loads the filtered list at once, so the list has rows before any
        // app manager notification arrives.
        m_adapter = new CustomAdapter(getActivity(), m_category);
        m_listView.setAdapter(m_adapter); 
        
        TextView tvFilter = (TextView) view.findViewById(R.id.tvFilter);
        tvFilter.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View view) 
            {
                // Only a null category, set through setCategory(null), opens the category picker.
                // The default "" and any chosen category take the else branch, which asks
                // MainActivity to activate the apps tab.
                if (m_category == null)
                {
                	CategoriesFragment categories = new CategoriesFragment();
            		
            		// The transaction goes on the back stack so Back returns to this list.
            		getFragmentManager()
            		.beginTransaction()
            		.replace(R.id.fragment_container, categories)
            		.addToBackStack(null)
            		.commit();
                }
                else
                {
	                MainActivity ma = (MainActivity)getActivity();
	                ma.activateTab(MainActivity.APPS_TAB_NO, true);
                }
            }
        });
        
        // the back button stays hidden; with a category, the filter shows "ALL"
        // and the title shows the category name
        if(m_category == null)
        {
        	View btnBack  = view.findViewById(R.id.btnBack);
        	btnBack.setVisibility(View.GONE);
        }
        else
        {
        	// The default "" also lands here, which shows "ALL" with an empty title.
        	tvFilter.setText(getString(R.string.all));
        	String title = "";
        	// Only the four names that CategoriesFragment passes get a title; any other value
        	// leaves it empty.
        	if(m_category.equals("Navigation"))
        	{
        		title = getString(R.string.navigation);
        	}
        	else if(m_category.equals("Media"))
        	{
        		title = getString(R.string.media);
        	}
        	else if(m_category.equals("Social"))
        	{
        		title = getString(R.string.social);
        	}
        	else if(m_category.equals("Information"))
        	{
        		title = getString(R.string.information);
        	}
        	
        	TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
        	tvTitle.setText(title);
            
            View btnBack  = view.findViewById(R.id.btnBack);
            btnBack.setVisibility(View.GONE);
        }
        
        return view;
    }
	
	/**
	 * Unregistering the adapter stops app manager callbacks from reaching a destroyed view (each
	 * onCreateView makes a new adapter); nulling it makes a second call a no-op.
	 */
	public void onDestroyView()
	{
		super.onDestroyView();
		if (m_adapter != null)
		{
			m_adapter.onDestroy();
			m_adapter = null;
		}
	}
	
	/**
	 * Set the category to filter apps by
	 * @param category the app category to filter apps by 
	 */
	public void setCategory(String category)
	{
		// Null and "" both turn off the adapter's filter, but they differ in onCreateView: only
		// null keeps the filter label that opens the category picker.
		m_category = category;
	}
	
	/**
	 * Implementation of the ListAdapter
	 */
	private class CustomAdapter implements ListAdapter,
										   IWLAppManagerNotification
	{
		private Activity m_activity;
		LayoutInflater m_inflater = null;
		/**
		 * Replaced as a whole inside reloadApps while the adapter's lock is held.
		 */
		private List<ShortAppInfo> m_apps; 
                /**
                 * Guarded by the adapter's monitor; reloadApps notifies a copy of this list.
                 */
                private ArrayList<DataSetObserver> m_observers = new ArrayList<DataSetObserver>();
		private final String m_category;
		
		/**
		 * Creates an instance of this object
		 * @param activity activity the reference to the main activity
		 * @param category category the category to filter by
		 */
		public CustomAdapter(Activity activity, String category) 
		{
			m_activity = activity;
            m_inflater = 
            	(LayoutInflater)m_activity.getSystemService(
            			Context.LAYOUT_INFLATER_SERVICE);
            // Normalized once to trimmed lowercase so isFilterOK can compare it with the app's
            // category normalized the same way. Null becomes "", which matches every app.
            m_category = category == null ? "" : category.trim().toLowerCase();
            // The list is loaded before registering, so a notification can only replace a list
            // that already exists.
            reloadApps();
            WLHost.getInstance().getAppManager().registerNotification(this);
		}
		
		private void reloadApps()
		{
                    // Fetched outside the lock; only the filtering, the sorting and the observer
                    // copy are guarded.
                    List<ShortAppInfo> apps = WLHost.getInstance().getAppManager().getAppInfos();
                    ArrayList<DataSetObserver> observers;
                    synchronized(this)
                    {
                        m_apps = new ArrayList<ShortAppInfo>();
                        for(ShortAppInfo app : apps)
                        {
                    		if (isFilterOK(app.getAppCategory()))
                                    m_apps.add(app);
                        }
                        // Sorts by name ignoring case, with null names treated as "" so they sort
                        // first: null, "b", "A" become null, "A", "b".
                        Collections.sort(m_apps, new Comparator<ShortAppInfo>(){

                            @Override
                            public int compare(ShortAppInfo lhs, ShortAppInfo rhs) {
                                String n0 = lhs.getAppName() != null ? lhs.getAppName() : "";
                                String n1 = rhs.getAppName() != null ? rhs.getAppName() : "";
                                return n0.compareToIgnoreCase(n1);
                            }
                        });
                        // Observers are called on a copy after the lock is released. An observer
                        // can therefore unregister during onChanged without changing the list
                        // being iterated.
                        observers = (ArrayList<DataSetObserver>)m_observers.clone();
                    }
                    for (DataSetObserver observer : observers)
                    {
                        observer.onChanged();
                    }
		}
		
		/**
		 * Matches by substring on normalized values: the filter "media" matches
		 * "media/entertainment" and "navigation" matches "map/navigation". "information" is not
		 * part of "safety/help", so an explicit case matches that category to the "information",
		 * "search" and "find" filters.
		 */
		private boolean isFilterOK(String category)
		{
			category = category == null ? "" : category.trim().toLowerCase();
			boolean isMatch = false;
			if (m_category.isEmpty())
				isMatch = true;
			else if (category.contains(m_category))
				isMatch = true;
			else if (category.equals("safety/help") && 
					(m_category.equals("search") || m_category.equals("find") || m_category.equals("information")))
				isMatch = true;
			
			return isMatch;		
		}
		
		@Override
		public synchronized void registerDataSetObserver(DataSetObserver observer) 
		{
			m_observers.add(observer);
		}

		@Override
		public synchronized void unregisterDataSetObserver(DataSetObserver observer) 
		{
			m_observers.remove(observer);
		}

		@Override
		public int getCount() 
		{
			return m_apps.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Returns the boxed position, not the ShortAppInfo; getView reads m_apps directly.
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) 
		{
			// Out-of-range positions yield null. In range, a new row is inflated on every call and
			// convertView is never reused.
			if (position >=0 && position < m_apps.size())
			{
				View rowView = m_inflater.inflate(R.layout.apps_list_item, null);
				
	            try
	            {
	            	final ShortAppInfo info = m_apps.get(position);
	            	TextView label = (TextView) rowView.findViewById(R.id.app_name); // title
	            	label.setText(info.getAppName());
	            	
	            	TextView category = (TextView) rowView.findViewById(R.id.app_category); // category
	            	String cat = info.getAppCategory() != null ? info.getAppCategory() : "";
	                // These are exact, case-sensitive matches on the raw category, unlike the
	                // substring filter. Unknown or null categories get a blank label.
	                if(cat.equals("social"))
	                	category.setText(getString( R.string.social));
	                else if(cat.equals("media/entertainment"))
	                	category.setText(getString( R.string.media));
	                else if(cat.equals("map/navigation"))
	                	category.setText(getString( R.string.navigation));
	                else if(cat.equals("safety/help"))
	                	category.setText(getString( R.string.information));
	                else
	                	category.setText("");             
	              
	                String version = info.getVersion();
	                if (version != null)
	                {
	                	TextView versionLabel = (TextView) rowView.findViewById(R.id.app_version); // version
	                	versionLabel.setText(version);
	                }
	                else
	                {
	                	// Without a version, the whole version line is removed from its parent
	                	// instead of being left blank.
	                	View versionLine = rowView.findViewById(R.id.version_line);
	                	ViewManager versionParent = (ViewManager)versionLine.getParent();
	                	versionParent.removeView(versionLine);
	                }
	                	String imgPath = info.getAppIconLocal();
	                	if (imgPath != null)
	                	{
	                		final String url = imgPath.trim();
	                		if (url.length() > 0)
	                		{
		        				ImageView image = (ImageView) rowView.findViewById(R.id.app_icon); //icon
		                		Bitmap bmp = BitmapFactory.decodeFile(url);
		                		if (bmp == null)
		                		{
		                			imgPath = url.replace("file:///android_asset/", "");
		                			InputStream ims = m_activity.getAssets().open(imgPath);
		                			try
		                			{
		                				bmp = BitmapFactory.decodeStream(ims);
		                			}
		                			finally
		                			{
		                				// Closed in finally so the stream is released even if
		                				// decoding throws.
		                				ims.close();
		                			}
		                		}
		                		image.setImageBitmap(bmp);
	                		}
	                	}
                	
	                CheckBox chbox  = (CheckBox) rowView.findViewById(R.id.cbEnabled);
	                TextView tvInstall = (TextView) rowView.findViewById(R.id.tvInstall); 
	                // Non-native apps, and native apps that can activate, get the enable checkbox;
	                // other native apps get the install link instead.
	                if (!info.isNativeApp() || info.canActivate())
	                {
	                	tvInstall.setVisibility(View.GONE);
	                	// The checked state is set before the listener is attached, so the initial
	                	// value does not call info.setIsEnabled or the MainActivity callback.
	                	chbox.setChecked(info.getIsEnabled());
	                	chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	                	{
			                	@Override
			                	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			                	{
			                		info.setIsEnabled(isChecked);
			                		MainActivity ma = (MainActivity)getActivity();
			                		ma.onAppDisabilityChanged();
			                	}
			                });
	                }
	                else
	                {
	                	chbox.setVisibility(View.GONE);
	                	String location = info.getInstallLocation();
	                	location = location != null ? location.trim() : "";
	                	// A blank install location leaves the install text visible but with no
	                	// click handler.
	                	if (location.length() > 0)
	                	{
		                	final String url = location;
		                	tvInstall.setOnClickListener(new View.OnClickListener() 
		                	{
				                	@Override
				                	public void onClick(View v) 
				                	{
				                		final Intent intent = new Intent(Intent.ACTION_VIEW);
				                		intent.setData(Uri.parse(url));
				                		AppsFragment.this.startActivity(intent);
				                	}
				            });
	                	}
	                }
	            }
	            catch(Exception e)
	            {
	            	// Any failure while filling the row is logged, and the partly filled row is
	            	// still returned.
	            	MCSLogger.log(MCSLogger.eError, TAG, "Error", e);
	            }
	            
	            return rowView;
			}
			return null;
		}

		@Override
		public int getItemViewType(int position) 
		{
			return 0;
		}

		@Override
		public int getViewTypeCount() 
		{
			return 1;
		}

		@Override
		public boolean hasStableIds() 
		{
			// Ids are positions, and every reload refilters and re-sorts the list.
			return false;
		}

		@Override
		public boolean isEmpty() 
		{
			return m_apps.size() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() 
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position) 
		{
			return true;
		}

		@Override
		public void onAppsAvaialble() 
		{
			// onAppsChanged and onAppsFailedLoading also route here, so a failed load still
			// refreshes the list from whatever getAppInfos returns.
			reloadApps();
		}

		@Override
		public void onAppsChanged(boolean needHomeRestart) 
		{
			onAppsAvaialble();
		}

		@Override
		public void onAppsFailedLoading(EBackendError error) 
		{
			onAppsAvaialble();
		}

		/**
		 * Loading-progress and pending-change notifications need no list update.
		 */
		@Override
		public void onAppsFinishedLoading() 
		{
		}

		@Override
		public void onAppsStartedLoading() 
		{
		}

		@Override
		public void onAppsWillChange(boolean needHomeRestart) 
		{
		}

		@Override
		public void onAppDownloadProgress(double percent, int completed,
				int total) 
		{
		}

		@Override
		public void onUninstalledNativeAppLaunchRequested(String appId,
				String appName, String installLocation) 
		{
		}
		
		public void onDestroy()
		{
			// Paired with the registration in the constructor; onDestroyView calls this once per
			// adapter.
			WLHost.getInstance().getAppManager().unregisterNotification(this);
		}
	}
}
