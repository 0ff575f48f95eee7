/*
 * A ListPreference whose choices are strings the user typed earlier, kept as a string set under
 * the preference key plus "_list". Each showDialog rebuilds the entries from that set and appends
 * an "<enter new value>" item whose value is NEW_VAL. Choosing that item, or opening the
 * preference with no stored entries, opens a text prompt. Its Ok button adds the text to the set
 * and makes it the value. onPreferenceChange rejects NEW_VAL, so the marker itself is never stored
 * as the value.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

public class CustomListPreference extends ListPreference
implements Preference.OnPreferenceChangeListener {

    private static final String NEW_VAL = "@new_val";

    public CustomListPreference(Context context) {
        this(context, null);
    }

    public CustomListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Registers itself so that choosing the marker item is caught here; another listener set
        // on this preference would replace it.
        setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void showDialog(Bundle state) {

        final String entriesStorageKey = getKey() + "_list";
        Set<String> entries = 
                getSharedPreferences().getStringSet(entriesStorageKey,
                        new HashSet<String>());

        // Both arrays are one longer than the set so the last slot can hold the marker. toArray
        // fills the leading slots from the same set, so labels and values match in order.
        CharSequence[] entryValues = new CharSequence[entries.size() + 1];
        CharSequence[] entryCharSequences = new CharSequence[entries.size() + 1];
        entries.toArray(entryValues);
        entries.toArray(entryCharSequences);
        entryCharSequences[entryCharSequences.length - 1] = "<enter new value>";
        entryValues[entryValues.length - 1] = NEW_VAL;
        this.setEntries(entryCharSequences);
        this.setEntryValues(entryValues);
        // With no stored entries, the list dialog is skipped and the text prompt opens directly.
        if(entries.size() == 0)
        {
            this.onPreferenceChange(this, NEW_VAL);
        }
        else
        {
            super.showDialog(state);
        }
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue.equals(NEW_VAL))
        {
            final EditText input = new EditText(getContext());
            new AlertDialog.Builder(getContext())
                    .setTitle(getTitle())
                    .setView(input)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newEntry = input.getText().toString();
                            String entriesStorageKey = getKey() + "_list";
                            SharedPreferences sharedPrefs = getSharedPreferences();
                            // The stored set is copied before adding, because Android forbids
                            // modifying the set that getStringSet returns.
                            Set<String> storedEntries = new HashSet<String>(
                                    sharedPrefs.getStringSet(entriesStorageKey,
                                    new HashSet<String>()));
                            storedEntries.add(newEntry);
                            sharedPrefs.edit().putStringSet(entriesStorageKey,
                                    storedEntries).commit();
                            // Sets the value directly; the change listener is not consulted for
                            // the typed text.
                            setValue(newEntry);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();

            // Returning false cancels the pending change; the real value arrives later through the
            // Ok button, and Cancel leaves the old value in place.
            return false;
        }
        return true;
    }
}
