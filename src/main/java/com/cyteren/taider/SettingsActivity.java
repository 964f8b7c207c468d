/*
 * Settings screen backed by the private SharedPreferences file "g_options" and laid out from
 * R.xml.settings. onCreate sets input types and hints on six text fields, attaches one click
 * listener to three trace command entries, fills the list summary and enables the trace commands.
 * onResume refreshes the text summaries and then registers for changes, and onPause unregisters
 * and calls Map.requestPrepareOptionsMenu. A change to a key rewrites that key's summary, calls
 * Assets.syncSettings for the trace, fullscreen and screen-on keys, and always re-checks whether
 * the trace commands should be enabled.
 */
package com.cyteren.taider;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.cyteren.taider.map.Map;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Both are set in onCreate and must exist before onResume, which reads spref and registers the
	 * listener on it.
	 */
	private PreferenceManager pmgr;
	private SharedPreferences spref;

	EditTextPreference us_payment_name;
	EditTextPreference us_payment_email;
	EditTextPreference us_payment_street;
	EditTextPreference us_payment_zip;
	EditTextPreference us_payment_city;
	EditTextPreference us_payment_phone;

	Preference us_trace_clear;
	Preference us_trace_export;
	Preference us_trace_export_gpx;
	CheckBoxPreference us_traceon;
	CheckBoxPreference us_sound_onclick_on;
	CheckBoxPreference us_sound_oncontrol_on;
	CheckBoxPreference us_summ_sound_oncontrol_on;
	CheckBoxPreference us_updateonstart;
	CheckBoxPreference us_fullscreen;
	ListPreference us_screen_on;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pmgr = getPreferenceManager();
		// The file name and mode are set before addPreferencesFromResource, so the preferences
		// defined in XML read from and write to "g_options".
		pmgr.setSharedPreferencesName("g_options");
		pmgr.setSharedPreferencesMode(MODE_PRIVATE);

		// теперь настройки из XML
		addPreferencesFromResource(R.xml.settings);
		// spref is taken from the inflated screen, so the summary helpers read the same file the
		// preferences write.
		spref = getPreferenceScreen().getSharedPreferences();

		// подклеиваем обработчики
		us_payment_name = (EditTextPreference) findPreference("us_payment_name");
		// Names get word capitalisation and the person-name keyboard variant. The other fields are
		// plain text, apart from email, which uses the email variant.
		us_payment_name.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		us_payment_name.getEditText().setHint(getString(R.string.us_hint_payment_name));

		us_payment_email = (EditTextPreference) findPreference("us_payment_email");
		us_payment_email.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		us_payment_email.getEditText().setHint(getString(R.string.us_hint_payment_email));

		us_payment_street = (EditTextPreference) findPreference("us_payment_street");
		us_payment_street.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		us_payment_street.getEditText().setHint(getString(R.string.us_hint_payment_street));

		us_payment_zip = (EditTextPreference) findPreference("us_payment_zip");
		us_payment_zip.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		us_payment_zip.getEditText().setHint(getString(R.string.us_hint_payment_zip));

		us_payment_city = (EditTextPreference) findPreference("us_payment_city");
		us_payment_city.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		us_payment_city.getEditText().setHint(getString(R.string.us_hint_payment_city));

		us_payment_phone = (EditTextPreference) findPreference("us_payment_phone");
		us_payment_phone.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		us_payment_phone.getEditText().setHint(getString(R.string.us_hint_payment_phone));

		us_traceon = (CheckBoxPreference) findPreference("us_traceon");

		us_trace_clear = findPreference("us_trace_clear");
		us_trace_export = findPreference("us_trace_export");
		us_trace_export_gpx = findPreference("us_trace_export_gpx");

		us_sound_onclick_on = (CheckBoxPreference) findPreference("us_sound_onclick_on");

		us_sound_oncontrol_on = (CheckBoxPreference) findPreference("us_sound_oncontrol_on");
		us_summ_sound_oncontrol_on = (CheckBoxPreference) findPreference("us_summ_sound_oncontrol_on");

		us_updateonstart = (CheckBoxPreference) findPreference("us_updateonstart");

		us_fullscreen = (CheckBoxPreference) findPreference("us_fullscreen");

		us_screen_on = (ListPreference) findPreference("us_screen_on");

		// Only these three command entries share cmdlistener. The other preferences act through
		// the change listener instead.
		us_trace_clear.setOnPreferenceClickListener(cmdlistener);
		us_trace_export.setOnPreferenceClickListener(cmdlistener);
		us_trace_export_gpx.setOnPreferenceClickListener(cmdlistener);

		// The list summary is filled once here. The six text summaries are filled in onResume
		// instead.
		setListPreferenceSummary(us_screen_on, "us_screen_on", R.array.us_screen_on_entries, R.array.us_screen_on_values);
		// конец настроек из XML

		// настроим доступность контролов для работы с треком
		setupTraceOptions();
	}

	@Override
	protected void onResume() {
		// Summaries are rebuilt on every resume, before the listener is registered, so the screen
		// shows the stored values even if they changed while it was paused.
		super.onResume();
		// сначала установим Summary
		setPreferencesSummary();
		// обработчики
		spref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here balances the registration in onResume, so no change callbacks arrive
		// while the screen is paused.
		spref.unregisterOnSharedPreferenceChangeListener(this);

		Map.requestPrepareOptionsMenu();
	}

	// слушатель событий
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each key is tested separately. A key not listed here still leads to the
		// setupTraceOptions call at the end.
		if (key.equals("us_payment_name")) {
			setEditTextPreferenceSummary(us_payment_name, key, "",
					R.string.us_summ_payment_name, R.string.us_hint_payment_name);
		}
		if (key.equals("us_payment_email")) {
			setEditTextPreferenceSummary(us_payment_email, key, "",
					R.string.us_summ_payment_email, R.string.us_hint_payment_email);
		}
		if (key.equals("us_payment_street")) {
			setEditTextPreferenceSummary(us_payment_street, key, "",
					R.string.us_summ_payment_street, R.string.us_hint_payment_street);
		}
		if (key.equals("us_payment_zip")) {
			setEditTextPreferenceSummary(us_payment_zip, key, "",
					R.string.us_summ_payment_zip, R.string.us_hint_payment_zip);
		}
		if (key.equals("us_payment_city")) {
			setEditTextPreferenceSummary(us_payment_city, key, "",
					R.string.us_summ_payment_city, R.string.us_hint_payment_city);
		}
		if (key.equals("us_payment_phone")) {
			setEditTextPreferenceSummary(us_payment_phone, key, "",
					R.string.us_summ_payment_phone, R.string.us_hint_payment_phone);
		}
		// The trace and fullscreen keys have no summary to update; they only push the settings on
		// through Assets.syncSettings.
		if (key.equals("us_traceon")) {
			// ой, а Map не обновит просто так
			Assets.syncSettings();
		}
		if (key.equals("us_fullscreen")) {
			// ой, а Map не обновит просто так
			Assets.syncSettings();
		}
		if (key.equals("us_screen_on")) {
			// The summary is refreshed before the settings sync.
			setListPreferenceSummary(us_screen_on, key, R.array.us_screen_on_entries, R.array.us_screen_on_values);
			Assets.syncSettings();
		}

		// обновим доступность контролов для работы с треком
		setupTraceOptions();
	}

	/**
	 * Covers only the six text fields, and each gets the same template and hint pair that
	 * onSharedPreferenceChanged uses.
	 */
	private void setPreferencesSummary() {
		// имя пользователя
		setEditTextPreferenceSummary(us_payment_name, "us_payment_name", "",
				R.string.us_summ_payment_name, R.string.us_hint_payment_name);

		setEditTextPreferenceSummary(us_payment_email, "us_payment_email", "",
				R.string.us_summ_payment_email, R.string.us_hint_payment_email);

		setEditTextPreferenceSummary(us_payment_street, "us_payment_street", "",
				R.string.us_summ_payment_street, R.string.us_hint_payment_street);

		setEditTextPreferenceSummary(us_payment_zip, "us_payment_zip", "",
				R.string.us_summ_payment_zip, R.string.us_hint_payment_zip);

		setEditTextPreferenceSummary(us_payment_city, "us_payment_city", "",
				R.string.us_summ_payment_city, R.string.us_hint_payment_city);

		setEditTextPreferenceSummary(us_payment_phone, "us_payment_phone", "",
				R.string.us_summ_payment_phone, R.string.us_hint_payment_phone);
	}

	/**
	 * An empty stored value shows the hint. Otherwise the value goes through the template: with
	 * "Name: %1$s" and "abc" the summary is "Name: abc". A template without "%1$" shows the raw
	 * value.
	 */
	private void setEditTextPreferenceSummary(EditTextPreference preference, String _np_name, String _np_default_value,
															int templateId, int hintId) {
		// A key that was never stored reads as the given default, "" here, and so shows the hint.
		String np_value_string = spref.getString(_np_name, _np_default_value);
		if (np_value_string.equals("")) {
			np_value_string = getString(hintId);
		} else {
			// 1. делаем шаблон
			String s = getString(templateId);
			// 2. делаем список параметров
			if (s.indexOf("%1$") >= 0) {
				np_value_string = String.format(s, np_value_string);
			}
		}
		preference.setSummary(np_value_string);
	}

	/**
	 * entriesId holds the display entries and valuesId the stored values, matched by index, so both
	 * arrays must be the same length.
	 */
	private void setListPreferenceSummary(ListPreference preference, String _np_name,
													  int entriesId, int valuesId) {
		String[] s1 = getResources().getStringArray(entriesId);
		String[] s2 = getResources().getStringArray(valuesId);
		String np_value_string = "";
		// берем ключ
		String key = spref.getString(_np_name, "");
		// An empty stored value leaves the summary empty. A value that is not in valuesId is shown
		// as it is.
		if (!key.equals("")) {
			// если полное название не найдется, покажем сам ключ
			np_value_string = key;
			// ..., найдем полное название
			for (int i = 0, len = s2.length; i < len; i++) {
				// The values and entries arrays are matched by index. For example, with values
				// {"a","b"} and entries {"A","B"}, a stored "b" finds index 1 and shows "B".
				if (key.equals(s2[i])) {
					np_value_string = s1[i];
					break;
				}
			}
		}
		// вносим полученное имя в summary
		preference.setSummary(np_value_string);
	}

	// обработчики
	Preference.OnPreferenceClickListener cmdlistener = new Preference.OnPreferenceClickListener() {
		// The preference is matched by identity against the fields. Returning true marks the click
		// as handled, and any other preference returns false. After each command the trace entries
		// are re-enabled or disabled, because the trace may no longer exist.
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference == us_trace_clear) {
				Map.TraceClear();
				// обновим ситуацию с кнопками - скорее всего траектория очистится и придется поотключать :)
				setupTraceOptions();
				return true;
			}
			if (preference == us_trace_export) {
				Map.TraceExport(1);
				// обновим ситуацию с кнопками - скорее всего траектория удалится и придется поотключать :)
				setupTraceOptions();
				return true;
			}
			if (preference == us_trace_export_gpx) {
				// The two export entries differ only in the mode number passed to Map.TraceExport:
				// 1 or 2.
				Map.TraceExport(2);
				// обновим ситуацию с кнопками - скорее всего траектория удалится и придется поотключать :)
				setupTraceOptions();
				return true;
			}

			return false;
		}
	};

	/**
	 * The three trace commands are all enabled or all disabled together, based on
	 * Map.LocTraceExists(). This runs after onCreate, after every preference change and after
	 * every trace command.
	 */
	private void setupTraceOptions() {
		boolean flg = Map.LocTraceExists();
		us_trace_clear.setEnabled(flg);
		us_trace_export.setEnabled(flg);
		us_trace_export_gpx.setEnabled(flg);
	}
}
