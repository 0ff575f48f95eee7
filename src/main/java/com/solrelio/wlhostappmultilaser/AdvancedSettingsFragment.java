/*
 * Builds a developer settings screen whose controls read and write the default SharedPreferences.
 * Each checkbox mirrors one boolean key and saves it on every toggle. The image buttons either
 * open another screen (a fragment in the shared container, or SettingsActivity) or show a dialog.
 * These dialogs edit a string key, confirm a cache clear or pick the display mode. Apart from
 * clearing the WebView cache, and the minimum version dialog reading its own checkbox key, the
 * screen only stores values. m_preferences is assigned first in onCreateView, and every listener
 * reads it later.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelio.wlhostlib.WLHost;

public class AdvancedSettingsFragment extends Fragment {

    private static final String TAG = "AdvancedSettingsFragment";
    /**
     * Assigned at the top of onCreateView. Every listener and setupDisplayMode depend on it, so
     * none of them may run before the view is created.
     */
    private SharedPreferences m_preferences;
    /**
     * Must be assigned before setupDisplayMode runs, because that method writes into it.
     */
    private TextView m_tvDisplayMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
        m_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        CheckBox cb = (CheckBox) rootView.findViewById(R.id.cbEnableDebugging);
        // Each checkbox reads its key with its own default. Debugging, PMT and the kill switch
        // start off; loading animation and the default minimum version URL start on.
        cb.setChecked(m_preferences.getBoolean("enable_debugging", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = m_preferences.edit();
                edit.putBoolean("enable_debugging", isChecked);
                // commit writes synchronously on the UI thread, and its boolean result is ignored
                // here and in the other checkbox listeners.
                edit.commit();
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbPMT);
        cb.setChecked(m_preferences.getBoolean("enable_pmt", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = m_preferences.edit();
                edit.putBoolean("enable_pmt", isChecked);
                edit.commit();
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbLoadingAnimation);
        cb.setChecked(m_preferences.getBoolean("enable_loading_animation", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = m_preferences.edit();
                edit.putBoolean("enable_loading_animation", isChecked);
                edit.commit();
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbAOAKillSwitch);
        cb.setChecked(m_preferences.getBoolean("enable_killswitch", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = m_preferences.edit();
                edit.putBoolean("enable_killswitch", isChecked);
                edit.commit();
            }
        });

        cb = (CheckBox) rootView.findViewById(R.id.cbUseDefaultMinimumVersion);
        // This key also decides, further down, whether the minimum version dialog is editable or
        // read-only.
        cb.setChecked(m_preferences.getBoolean("enable_default_min_version_url", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = m_preferences.edit();
                edit.putBoolean("enable_default_min_version_url", isChecked);
                edit.commit();
            }
        });

        ImageView btnClearCache = (ImageView) rootView.findViewById(R.id.btnClearCache);
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear runs only from Yes. No has a null listener, so it just dismisses the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("WEBLINK Server");
                builder.setMessage("Confirm clear cache ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCache();
                    }
                });

                builder.setNegativeButton("No", null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        ImageView btnClearLocalStorage = (ImageView) rootView.findViewById(R.id.btnClearLocalStorage);
        btnClearLocalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("WEBLINK Server");
                builder.setMessage("Confirm clear local storage ?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearLocalStorage();
                    }
                });

                builder.setNegativeButton("No", null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        ((ImageView) rootView.findViewById(R.id.btnDebugApps)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushed onto the back stack like the audio settings screen, so Back returns to
                // this one.
                DebugAppsFragment fragment = new DebugAppsFragment();
                // Insert the fragment by replacing any existing fragment
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        ((ImageView) rootView.findViewById(R.id.btnAOA)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Only the bare word in the data URI tells this launch apart from the debug
                // overrides launch below.
                intent.setData(Uri.parse("aoa_settings"));
                startActivity(intent);
            }
        });

        ((ImageView) rootView.findViewById(R.id.btnDebugOverrides)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.setData(Uri.parse("debug_settings"));
                startActivity(intent);
            }
        });

        ((ImageView) rootView.findViewById(R.id.btnAppServerURL)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = m_preferences.getString("url_wa_server", "");
                // A null or blank stored URL is replaced by the resource default and saved before
                // the editor opens, so the field always starts filled.
                if (url == null || url.trim().isEmpty()) {
                    url = getString(R.string.def_url_wa_server);
                    m_preferences.edit().putString("url_wa_server", url).commit();
                }

                final EditText input = new EditText(getActivity());
                input.setText(url);

                new AlertDialog.Builder(getActivity()).setTitle("Back-end Server URL").setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = input.getText().toString();
                        // The typed text is stored as it is, even when empty; the next open then
                        // seeds the default again.
                        m_preferences.edit().putString("url_wa_server", url).commit();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        ((ImageView) rootView.findViewById(R.id.btnMinimumVersion)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = m_preferences.getString("url_min_supp_ver", "");
                // Unlike the server URL, the default here is shown but written only if Ok is
                // pressed.
                if (url.trim().isEmpty()) {
                    url = getString(R.string.def_url_min_version);
                }

                boolean useDefault = m_preferences.getBoolean("enable_default_min_version_url", true);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Minimum version URL");

                // With the default checkbox on, the dialog shows MainActivity's current URL as
                // plain text and offers only Cancel. With it off, the stored or default URL is
                // editable.
                if (!useDefault) {
                    final EditText input = new EditText(getActivity());
                    input.setText(url);
                    builder.setView(input);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = input.getText().toString();
                            // apply saves asynchronously, unlike the commit used by the other
                            // editors on this screen.
                            m_preferences.edit().putString("url_min_supp_ver", url).apply();
                        }
                    });

                } else {
                    builder.setMessage(MainActivity.getInstance().getMinVersionUrl());
                }

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        ((ImageView) rootView.findViewById(R.id.btnVirtualConnectionIP)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = m_preferences.getString("virtual_connection_local_address", "");
                // Uses the same seeding as the server URL: a null or blank address is replaced by
                // the resource default and saved first.
                if (ip == null || ip.trim().isEmpty()) {
                    ip = getString(R.string.def_virtual_connection_local_address);
                    m_preferences.edit().putString("virtual_connection_local_address", ip).commit();
                }

                final EditText input = new EditText(getActivity());
                input.setText(ip);

                new AlertDialog.Builder(getActivity()).setTitle("Enter IPV4 Address").setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ip = input.getText().toString();
                        // The text is stored without checking that it forms an IPv4 address.
                        m_preferences.edit().putString("virtual_connection_local_address", ip).commit();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }
        });

        // Must precede setupDisplayMode, which fills this label from the stored display mode.
        m_tvDisplayMode = (TextView) rootView.findViewById(R.id.tvDisplayMode);
        setupDisplayMode();

        ((ImageView) rootView.findViewById(R.id.btnDisplayMode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 leads to an empty stored value, index 1 to "presentation".
                final String[] items = new String[]{"Standard", "Presentation"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Display Mode");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) rootView.findViewById(R.id.tvDisplayMode)).setText(items[which]);

                        // 0 = standard, 2 = presentation
                        int displayMode = 0;
                        // Example: picking Presentation on API 19 stores "presentation". On API 18
                        // a toast explains the limit, the label falls back to Standard and
                        // displayMode stays 0, so "" is stored.
                        if (which == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                displayMode = 2;
                            } else {
                                Toast.makeText(getActivity(), "Presentaton mode is only supported on Android KitKat and up!", Toast.LENGTH_LONG).show();
                                ((TextView) rootView.findViewById(R.id.tvDisplayMode)).setText(items[0]);
                            }
                        }

                        // Shown for every choice, including the fallback case, where it follows
                        // the KitKat warning.
                        Toast.makeText(getActivity(), "Display mode change will take effect during the next connection!", Toast.LENGTH_LONG).show();
                        m_preferences.edit().putString("display_mode", displayMode == 0 ? "" : "presentation").commit();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        ((ImageView) rootView.findViewById(R.id.btnAudioSettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioSettingsFragment fragment = new AudioSettingsFragment();
                // Insert the fragment by replacing any existing fragment
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        return rootView;
    }

    /**
     * A missing key shows "Presentation" and an empty value shows "Standard". Any other stored
     * text, such as "presentation", is shown unchanged.
     */
    private void setupDisplayMode() {
        String displayMode = m_preferences.getString("display_mode", "Presentation");
        if (displayMode.isEmpty()) {
            displayMode = "Standard";
        }
        m_tvDisplayMode.setText(displayMode);
    }

    private void clearCache() {
        // A throwaway WebView built on the application context is enough, because WebView's cache
        // is shared by the whole app. clearCache(true) also deletes the cached disk files.
        WebView webView = new WebView(WLHost.getInstance().getApplication());
        webView.clearCache(true);

        Toast.makeText(getActivity(), getString(R.string.success_clear_browser_cache), Toast.LENGTH_SHORT).show();
    }

    private void clearLocalStorage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("WEBLINK Server");
        builder.setMessage("Not implemented yet");
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
