/*
 * Lists the accounts known to the host's account manager, sorted by service name. Each row has a
 * checkbox that logs that account in or out, and a header action logs every signed-in account out.
 * CustomAdapter holds the current list and its own observers. reloadAccounts fetches a fresh list,
 * swaps it in under the adapter's lock and notifies the ListView; it runs on construction, on each
 * onResume and after logging all out. Row views are built under the same lock, so a reload cannot
 * change the list while a row is being filled.
 */
package com.solrelio.wlhostappmultilaser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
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
import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;
import com.solrelio.wlhostlib.WLHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AccountsFragment extends Fragment {

    public static final String TAG = "AccountsFragment";
    private ListView m_listView = null;
    private CustomAdapter m_adapter;

    /**
     * Applied to the filter label only when the default locale's language code is "es"; other
     * languages keep the layout's size.
     */
    private int localized_spanish_text_size = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_apps, container, false);

        m_listView = (ListView) rootView.findViewById(R.id.listView);

        m_adapter = new CustomAdapter(getActivity());
        m_listView.setAdapter(m_adapter);

        TextView tvFilter = (TextView) rootView.findViewById(R.id.tvFilter);
        String language = Locale.getDefault().getLanguage();
        tvFilter.setText(R.string.all_off);

        if (language.equalsIgnoreCase("es"))
        {
            tvFilter.setTextSize(localized_spanish_text_size);
        }


        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter logs out and then reloads, so the checkboxes show the new state
                // without leaving the screen.
                m_adapter.logOffAll();
            }
        });

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.accounts));

        rootView.findViewById(R.id.btnBack).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null until onCreateView has run; after that, each return to the foreground refetches, so
        // logins finished on another screen show up.
        if (m_adapter != null) {
            m_adapter.reloadAccounts();
        }
    }

    /**
     * A minimal adapter with its own observer list. reloadAccounts replaces the whole list and
     * notifies every observer.
     */
    class CustomAdapter implements ListAdapter {

        LayoutInflater m_inflater = null;
        private List<IAccountInfo> m_accounts;
        private Activity m_activity;
        /**
         * Guarded by the adapter's monitor: register and unregister are synchronized, and
         * reloadAccounts copies the list inside a synchronized block.
         */
        private ArrayList<DataSetObserver> m_observers = new ArrayList<>();
        /**
         * Raised only around the programmatic setChecked(false) in a row's listener, so the
         * listener ignores the change it caused itself and does not call logOut. One flag is
         * shared by all rows.
         */
        protected boolean m_isInternalCheckChanged;

        public CustomAdapter(Activity activity) {

            m_activity = activity;
            m_inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Runs before the adapter is handed to the ListView, so m_accounts is non-null by the
            // first getCount call. No observer is registered yet, so nothing is notified.
            reloadAccounts();
        }

        public void logOffAll() {
            // Only accounts that report being logged in are sent logOut; the others are left
            // alone.
            for (IAccountInfo accountInfo : m_accounts) {
                if (accountInfo.isLoggedIn()) {
                    accountInfo.logOut();
                }
            }

            reloadAccounts();
        }

        void reloadAccounts() {
            final List<IAccountInfo> accounts = WLHost.getInstance().getAccountManager().getAvailableAccounts();
            // Sorts the returned list in place, ignoring case, e.g. "gmail", then "Spotify", then
            // "twitter".
            Collections.sort(accounts, new Comparator<IAccountInfo>() {
                @Override
                public int compare(IAccountInfo lhs, IAccountInfo rhs) {
                    return lhs.getServiceName().compareToIgnoreCase(rhs.getServiceName());
                }
            });

            ArrayList<DataSetObserver> observers = null;

            synchronized (this) {
                m_accounts = accounts;
                // The copy lets observers run outside the lock. An observer that registers or
                // unregisters during onChanged then neither changes the list being iterated nor
                // waits on this monitor.
                observers = (ArrayList<DataSetObserver>) m_observers.clone();
            }

            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }

        @Override
        public synchronized void registerDataSetObserver(DataSetObserver observer) {
            m_observers.add(observer);
        }

        @Override
        public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
            m_observers.remove(observer);
        }

        @Override
        public int getCount() {
            // Relies on m_accounts having been set by the constructor's reload.
            return m_accounts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself as an Integer, not the account at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Synchronized with the swap in reloadAccounts. convertView is ignored and a fresh row is
         * inflated every time. A position outside the list returns null.
         */
        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public synchronized View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;

            // A position outside the list skips all row building and returns null.
            if (position >= 0 && position < m_accounts.size()) {
                rowView = m_inflater.inflate(R.layout.apps_list_item, null);

                try {
                    final IAccountInfo info = m_accounts.get(position);

                    final View installInfo = rowView.findViewById(R.id.tvInstall);
                    // The install label from the shared row layout is hidden for accounts.
                    installInfo.setVisibility(View.GONE);

                    TextView tvServiceName = (TextView) rowView.findViewById(R.id.app_name);
                    tvServiceName.setText(info.getServiceName());

                    final TextView tvUserName = (TextView) rowView.findViewById(R.id.app_category);
                    // The layout's category slot holds the user name in this list.
                    tvUserName.setText(info.getUserName());

                    final ImageView iconView = (ImageView) rowView.findViewById(R.id.app_icon);

                    // A bundled drawable takes priority, and the URL is read only when no resource
                    // id is given. A null or blank URL leaves the layout's default icon.
                    Integer icon = info.getImageResourceID();

                    if (icon != null) {
                        iconView.setImageResource(icon);
                    } else {
                        String imageURL = info.getImageURL();
                        if (imageURL != null) {
                            imageURL = imageURL.trim();

                            if (imageURL.length() > 0) {
                                // A cache hit sets the bitmap at once. A miss starts a download
                                // whose callback can arrive off the UI thread, so the view is
                                // updated through runOnUiThread.
                                Bitmap bitmap = IconManager.getBitmap(imageURL);

                                if (bitmap == null) {
                                    IconManager.downloadBitmap(imageURL, new IconManager.IBitmapNotification() {
                                        @Override
                                        public void onIconDownloaded(String url, final Bitmap bitmap) {
                                            m_activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    iconView.setImageBitmap(bitmap);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    iconView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }

                    final CheckBox cb = (CheckBox) rowView.findViewById(R.id.cbEnabled);
                    // Set before the listener is attached, so the initial state calls neither
                    // logIn nor logOut.
                    cb.setChecked(info.isLoggedIn());

                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The box is unticked again without logging out; it shows the state on the next reload.
                            if (m_isInternalCheckChanged) {
                                return;
                            }
                            if (isChecked) {
                                m_isInternalCheckChanged = true;
                                cb.setChecked(false);
                                m_isInternalCheckChanged = false;
                                info.logIn();
                            } else {
                                info.logOut();
                                // Clears the shown user name at once rather than waiting for the
                                // next reload.
                                tvUserName.setText("");
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while filling the row is logged, and the partly filled row is
                    // still returned.
                    MCSLogger.log(MCSLogger.eError, "AccountsFragment", "Error", e);
                }

                //Do not show version info in apps list
                View versionLine = rowView.findViewById(R.id.version_line);
                // The version row is removed from its parent in this freshly inflated row only.
                if (versionLine != null) {
                    ((ViewManager) versionLine.getParent()).removeView(versionLine);
                }
            }

            return rowView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return m_accounts.size() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

}
