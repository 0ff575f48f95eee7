/*
 * Fills a fixed set of TextViews with the fields of a DeviceIdentity. setDeviceIdentity must run
 * before onCreateView, which reads the identity without a null check. Each view ID is paired with
 * its value in a map and all are set in one loop. The multi-language display name is first
 * narrowed to the device's language, and a value that ends up null leaves its view with the
 * layout's text.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrelio.weblink.core.authentication.DeviceIdentity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WlClientInfoFragment extends Fragment {

    private DeviceIdentity m_deviceIdentity;

    public WlClientInfoFragment() {
        // Required empty public constructor
    }

    public void setDeviceIdentity(DeviceIdentity deviceIdentity) {
        m_deviceIdentity = deviceIdentity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wl_client_info, container, false);
        // Keyed by view ID so one loop fills every field; HashMap order does not matter because
        // each entry touches only its own view.
        Map<Integer, String> valuesMap = new HashMap<Integer, String>();
        valuesMap.put(R.id.tvSystemId, m_deviceIdentity.getSystemId());
        valuesMap.put(R.id.tvDisplayNameEn, m_deviceIdentity.getDisplayNameEn());
        valuesMap.put(R.id.tvDisplayNameMl, m_deviceIdentity.getDisplayNameMultiLanguage());
        valuesMap.put(R.id.tvManufacturer, m_deviceIdentity.getManufacturer());
        valuesMap.put(R.id.tvModel, m_deviceIdentity.getModel());
        valuesMap.put(R.id.tvCountryCodes, m_deviceIdentity.getCountryCodes());
        valuesMap.put(R.id.tvSerialNumber, m_deviceIdentity.getSerialNumber());
        valuesMap.put(R.id.tvOS, m_deviceIdentity.getOs());
        valuesMap.put(R.id.tvOSVersion, m_deviceIdentity.getOsVerison());
        valuesMap.put(R.id.tvApplication, m_deviceIdentity.getApplication());
        valuesMap.put(R.id.tvApplicationVendor, m_deviceIdentity.getApplicationVendor());
        valuesMap.put(R.id.tvAppVersion, m_deviceIdentity.getAppVersion());
        valuesMap.put(R.id.tvWlSdkVersion, m_deviceIdentity.getWLSDKVersion());

        for (Map.Entry<Integer, String> entry : valuesMap.entrySet()) {
            int id = entry.getKey();
            String text = entry.getValue();
            // This value is a JSON object of names keyed by language code: with default language
            // de, {"en":"Car","de":"Auto"} shows Auto.
            if (id == R.id.tvDisplayNameMl) {
                //try to get the name in the default locale
                try {
                    JSONObject namesByLanguage = new JSONObject(text);
                    text = namesByLanguage.getString(Locale.getDefault().getLanguage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    text = null;
                }
            }
            if (text != null) {
                // Each ID must exist in the inflated layout, as the view is used without a null
                // check.
                TextView tv = (TextView) view.findViewById(id);
                tv.setText(text);
            }
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //not used
    }
}
