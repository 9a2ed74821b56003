/*
 * Lets the user pick the app language from a list and saves the choice. onCreate fills
 * LanguageAdapter from two string arrays, display names and codes, and checks the row whose code
 * matches the stored "app_language" preference. Tapping a row moves the check mark and enables the
 * confirm view only when that row differs from the one stored at start. Confirming marks the
 * language as set, applies the locale through DeviceUtils, persists the code and reports it,
 * returning RESULT_OK only if the language actually changed.
 */
package com.alnoVo.View;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.Widget.ExListView.ExListView;
import com.garrofen.utils.prefs.SharedPrefs;

public class LanguageSettingActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Codes parallel to the display names array, so one adapter position indexes both; the two
     * arrays must have the same length.
     */
    private String[] languageCodes;
    private TextView confirmView;
    /**
     * Position of the language stored when the screen opened; stays 0 when no stored code matches.
     */
    private int selectedIndex = 0;
    private LanguageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.b);

        findViewById(R.id.au).setOnClickListener(this);
        confirmView = findViewById(R.id.av);
        confirmView.setOnClickListener(this);
        // Disabled until the user picks a row other than the current language, so confirming is
        // not offered while nothing would change.
        confirmView.setEnabled(false);

        selectedIndex = 0;

        ExListView languageList = findViewById(R.id.ax);
        languageList.setPullLoadEnable(false);
        languageList.setPullRefreshEnable(false);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id equals its position, so index is the tapped row. For
                // example, with the stored language at row 2, tapping row 0 enables confirm and
                // tapping row 2 again disables it.
                final int index = (int) parent.getAdapter().getItemId(position);
                adapter.setSelectedPosition(index);
                if (index != selectedIndex) {
                    confirmView.setEnabled(true);
                } else {
                    confirmView.setEnabled(false);
                }
            }
        });

        String[] languages = getResources().getStringArray(R.array.c);
        languageCodes = getResources().getStringArray(R.array.d);
        adapter = new LanguageAdapter(languages);

        // An empty default matches no non-empty code, leaving row 0 checked and selectedIndex at
        // 0.
        String language = SharedPrefs.getString("app_language", "");

        for (int i = 0; i < languageCodes.length; i++) {
            String code = languageCodes[i];
            if (code.equals(language)) {
                adapter.setSelectedPosition(i);
                selectedIndex = i;
                break;
            }
        }

        languageList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.au:
                finish();
                break;
            case R.id.av:
                // Without setResult the caller gets the default canceled result, so RESULT_OK
                // signals only a real language change.
                if (saveSelectedLanguage()) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
                break;
        }
    }

    private boolean saveSelectedLanguage() {
        // Set on every confirm, even when the chosen language equals the stored one.
        SharedPrefs.putBoolean("app_language_set", true);
        int index = adapter.getSelectedPosition();
        String selectedLanguage = SharedPrefs.getString("app_language", "");
        // Compares against the stored code rather than selectedIndex, so the result reflects what
        // the preference actually held.
        boolean languageChanged = !selectedLanguage.equals(languageCodes[index]);
        if (languageChanged) {
            applyLanguage(languageCodes[index]);
        }
        return languageChanged;
    }

    private void applyLanguage(String language) {
        // The locale goes to the resources first, then the code is persisted, then the report
        // carries the index DeviceUtils maps the code to.
        DeviceUtils.setLocale(language, getResources());
        SharedPrefs.putString("app_language", language);
        EventTracker.reportLanguageSet(this, DeviceUtils.getLanguageIndex(language));
    }

    /**
     * Holds the display names and the single checked position; each row is drawn from both.
     */
    static class LanguageAdapter extends BaseAdapter {
        String[] languages;
        int selectedPosition = 0;

        public LanguageAdapter(String[] languages) {
            this.languages = languages;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            // Redraws the visible rows so the check mark moves to the new position.
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return this.selectedPosition;
        }

        @Override
        public int getCount() {
            return languages.length;
        }

        @Override
        public Object getItem(int position) {
            return languages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; the text and indicator are reset below for the new
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.c8, parent, false);
            }

            TextView title = convertView.findViewById(R.id.ne);
            title.setText(languages[position]);

            ImageView selected = convertView.findViewById(R.id.nf);
            if (position == selectedPosition) {
                selected.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the indicator's space in the row, so unchecked rows keep the
                // same layout as the checked one.
                selected.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }
}
