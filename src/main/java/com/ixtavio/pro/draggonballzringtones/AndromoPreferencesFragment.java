/*
 * Preference fragment whose onCreatePreferences is empty, so it adds no preferences.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    /**
     * Being final, this method cannot be overridden, and both rootKey and the saved state are
     * ignored.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
