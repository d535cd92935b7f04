/*
 * Shows a consent screen where the user switches purposes on or off, and the vendors under each
 * purpose, then encodes the choices into a consent string for a static listener. The constructor
 * picks the display language, attachBaseContext switches the locale to it, and onCreate downloads
 * the vendor list. The vendor list then falls back from server to cache to the bundled asset. For
 * a non-English language, translated purpose texts are fetched next, with a cache fallback, before
 * any earlier consent string presets the switches and the list is shown. The save button builds
 * the consent, finishes the activity and passes the string and two bit substrings to the listener.
 * The static listener and language list are shared across instances and must be set before the
 * activity is created.
 */
package com.taltator.zalvelin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.taltator.zalvelin.consentUtil.consent.VendorConsent;
import com.taltator.zalvelin.consentUtil.consent.VendorConsentDecoder;
import com.taltator.zalvelin.consentUtil.consent.VendorConsentEncoder;
import com.taltator.zalvelin.consentUtil.consent.implementation.v1.VendorConsentBuilder;
import com.taltator.zalvelin.http.GetRequest;
import com.taltator.zalvelin.module.Logger;
import com.taltator.zalvelin.module.SharedPreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentActivity extends Activity {

    /**
     * Holds the raw JSON of the last vendor list that parsed, whichever source it came from.
     */
    private static final String VENDORLIST_PREFERENCES_KEY = "aatkit_vendorlist_json";
    private static final String VENDORLIST_URL = "https://vendorlist.consensu.org/vendorlist.json";
    /**
     * Passed as both timeout arguments of every GetRequest made here.
     */
    private static final int CONNECTION_TIMEOUT = 2000; // 2s
    private static final String TRANSLATED_PURPOSES_PREFERENCES_KEY = "aatkit_translated_purposes_json";
    private static final String TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY = "aatkit_translated_purposes_language";
    /**
     * The version number and language fill the placeholders: version 150 with language "de" gives
     * ".../v-150/purposes-de.json"; Locale.US keeps the digits ASCII.
     */
    private static final String TRANSLATED_PURPOSES_URL_FORMAT = "https://vendorlist.consensu.org/v-%d/purposes-%s.json";

    /**
     * The listener is static, so it is set once before launch and outlives the instance; it is
     * nulled after it is called and when no vendor list parses.
     */
    static void setOnCloseListener(OnCloseListener listener) {
        ConsentActivity.listener = listener;
    }

    /**
     * Must be called before the activity is constructed, because the constructor reads this list;
     * finish() resets it to null, so it applies to one showing only.
     */
    public static void setUserSetSupportedLanguages(List<ManagedConsent.Language> languages) {
        ConsentActivity.userSetSupportedLanguages = languages;
    }

    private static OnCloseListener listener;
    private static List<ManagedConsent.Language> userSetSupportedLanguages;
    /**
     * This list is handed directly to PurposesListAdapter, so in-place changes to its Purpose
     * objects appear in the rows.
     */
    private final List<Purpose> purposes = new ArrayList<>();
    private final List<Vendor> vendors = new ArrayList<>();
    /**
     * Lowercase primary language subtag such as "de", fixed at construction.
     */
    private String selectedLanguage;
    /**
     * Stays "EN" unless translated purposes parse, so a failed translation encodes "EN" even when
     * the device language differs.
     */
    private String consentLanguage;
    /**
     * Stays 0 unless an earlier consent string decodes; saving then takes the current time as the
     * creation time.
     */
    private long consentCreatedOn;
    /**
     * Set by parseVendorsJSON and used for the translation URL, the translation version check and
     * the encoded consent.
     */
    private int vendorListVersion;
    /**
     * Non-null only when attachBaseContext changed the default locale; finish() uses it to restore
     * that locale.
     */
    private Locale originalLocale;

    /**
     * The language must be chosen here because attachBaseContext runs after construction but
     * before onCreate and needs it.
     */
    public ConsentActivity() {
        selectedLanguage = this.selectLanguage();
        consentLanguage = "EN";
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Present this activity in the selected language, remembering the original locale for finish()
        if (!selectedLanguage.equals(Locale.getDefault().getLanguage().toLowerCase())) {
            originalLocale = Locale.getDefault();
            final Locale selectedLocale = new Locale(selectedLanguage);
            // Changes the default locale for the whole process until finish() puts the old one
            // back.
            Locale.setDefault(selectedLocale);

            Resources res = newBase.getResources();
            Configuration conf = new Configuration(res.getConfiguration());
            // From API 17 a new context carries the locale and newBase's resources are left alone;
            // older versions change the shared Resources in place, which is why finish() resets
            // the configuration only below API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLocale(selectedLocale);
                newBase = newBase.createConfigurationContext(conf);
            } else {
                conf.locale = selectedLocale;
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        }

        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        setTitle(R.string.consent_label);
        setContentView(R.layout.activity_consent);

        // Download latest vendorlist JSON and parse its contents
        new GetRequest(VENDORLIST_URL, null,
                new GetRequest.GetRequestListener() {
                    @Override
                    public void onGetRequestResponse(String jsonFromServer) {
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            Logger.v(ConsentActivity.this, "Downloaded latest vendorlist JSON.");
                        }
                        processVendorlistAndTranslationsJsonWaterfall(jsonFromServer);
                    }

                    @Override
                    public void onGetRequestError() {
                        if (Logger.isLoggable(Log.VERBOSE)) {
                            Logger.v(ConsentActivity.this, "Failed to download latest vendorlist JSON.");
                        }
                        processVendorlistAndTranslationsJsonWaterfall(null);
                    }
                },
                CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
    }

    /**
     * Vendors must parse before translations because the translation URL and version check need
     * vendorListVersion, and every successful path ends in parseOldConsentStringAndPresentList.
     */
    private void processVendorlistAndTranslationsJsonWaterfall(String jsonFromServer) {

        // Vendor list parsing
        if (!parseVendorsJSON(jsonFromServer, "server")) {
            String jsonFromCache = SharedPreferencesHelper.read(VENDORLIST_PREFERENCES_KEY, null);
            // The && short-circuits, so the bundled asset is read only when the cache also fails;
            // each successful parse rewrites the cache.
            if (!parseVendorsJSON(jsonFromCache, "cache") && !parseVendorsJSON(getBundledVendorsJson(), "AATKit bundle")) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "All sources of vendorlist.json failed to parse.");
                }
                // The listener is cleared before finishing, so closing without a vendor list never
                // calls it.
                listener = null;
                finish();
                return;
            }
        }

        // Purposes translation parsing
        if (!selectedLanguage.equals("en")) {

            String url = String.format(Locale.US, TRANSLATED_PURPOSES_URL_FORMAT, vendorListVersion, selectedLanguage);

            new GetRequest(url, null,
                    new GetRequest.GetRequestListener() {
                        @Override
                        public void onGetRequestResponse(String jsonFromServer) {
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                Logger.v(ConsentActivity.this, "Downloaded latest translated purposes JSON for language " + selectedLanguage);
                            }
                            // A cached translation with a different vendorListVersion is rejected
                            // by parseTranslatedPurposes. Untranslated purposes keep the English
                            // text from the vendor list.
                            // The cache is used only if it was stored for the same language.
                            if (!parseTranslatedPurposes(jsonFromServer, "server")
                                    && selectedLanguage.equals(SharedPreferencesHelper.read(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, null))) {
                                String jsonFromCache = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_PREFERENCES_KEY, null);
                                parseTranslatedPurposes(jsonFromCache, "cache");
                            }
                            // Called whether or not a translation parsed, so the list always
                            // appears.
                            parseOldConsentStringAndPresentList();
                        }

                        @Override
                        public void onGetRequestError() {
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                Logger.v(ConsentActivity.this, "Failed to download latest translated purposes JSON for language " + selectedLanguage);
                            }
                            // After a network failure only a cache stored for the same language is
                            // used; a cache for another language is ignored and the English texts
                            // remain.
                            String jsonFromCache = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_PREFERENCES_KEY, null);
                            String cachedLanguage = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, null);
                            if (cachedLanguage != null) {
                                if (selectedLanguage.equals(cachedLanguage)) {
                                    parseTranslatedPurposes(jsonFromCache, "cache");
                                } else if (Logger.isLoggable(Log.VERBOSE)) {
                                    Logger.v(ConsentActivity.this, "Failed to parse cached translated purposes for language "
                                        + selectedLanguage
                                        + ". Cached translations are for different language (" + cachedLanguage + ").");
                                }
                            } else if (Logger.isLoggable(Log.VERBOSE)) {
                                Logger.v(ConsentActivity.this, "No cached translated purposes available.");
                            }
                            parseOldConsentStringAndPresentList();
                        }
                    },
                    CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        }
        else {
            parseOldConsentStringAndPresentList();
        }
    }

    /**
     * Returns the first device language found among the supported codes. For example, device
     * languages [fr, de] with German supported but French not give "de". With no match it gives
     * "en".
     */
    private String selectLanguage() {

        // This method returns the primary language subtag of the selected language
        ManagedConsent.Language[] supportedLanguages;
        // A null or empty user list falls back to every enum value.
        if (userSetSupportedLanguages != null && !userSetSupportedLanguages.isEmpty()) {
            supportedLanguages = userSetSupportedLanguages.toArray(new ManagedConsent.Language[0]);
        } else {
            supportedLanguages = ManagedConsent.Language.values();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // The first of the device's preferred languages that is supported is returned.
            // In case of no match, we default to 'en'.

            LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
            for (int i = 0; i < localeList.size(); ++i) {
                String language = localeList.get(i).getLanguage().toLowerCase();
                for (ManagedConsent.Language supportedLanguage : supportedLanguages) {
                    if (supportedLanguage.getLanguageCode().equals(language)) {
                        return supportedLanguage.getLanguageCode();
                    }
                }
            }

        } else {

            // Before API 24 only the single default locale is checked.
            String currentLanguage = Locale.getDefault().getLanguage().toLowerCase();
            for (ManagedConsent.Language supportedLanguage : supportedLanguages) {
                if (supportedLanguage.getLanguageCode().equals(currentLanguage)) {
                    return supportedLanguage.getLanguageCode();
                }
            }
        }
        return "en";
    }

    /**
     * Left empty so the save button is the only way to leave the screen.
     */
    @Override
    public void onBackPressed() {
        // Consent screen can't be cancelled by back button
    }

    private void parseOldConsentStringAndPresentList() {

        // With no stored string every switch keeps its default of enabled.
        String previousConsentString = ConsentHelper.getConsentString();
        if (previousConsentString != null) {
            parseAvailableConsentString(previousConsentString);
        }
        fillPurposesListView();
    }

    /**
     * Joins the lines without line breaks, which is harmless for JSON; on an IOException it
     * returns null, which parseVendorsJSON counts as a failure.
     */
    private String getBundledVendorsJson() {
        String json = null;
        try (InputStream is = getAssets().open("vendorlist.json");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            StringBuilder jsonStrBuilder = new StringBuilder();
            String inputStr;
            while ((inputStr = bufferedReader.readLine()) != null) {
                jsonStrBuilder.append(inputStr);
            }
            json = jsonStrBuilder.toString();
        } catch (IOException e) {
            // Too bad, nothing to do.
        }
        return json;
    }

    /**
     * Appends to purposes and vendors and sets vendorListVersion and maxVendorId. Null array
     * entries are skipped. A missing required key throws JSONException and yields false, with the
     * lists and maxVendorId emptied again. On success the raw JSON, from any source, overwrites
     * the cached copy.
     */
    private boolean parseVendorsJSON(String jsonString, String source) {
        if (jsonString == null) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Failed to parse vendorlist JSON from " + source + ", it is null.");
            }
            return false;
        }
        try {
            JSONObject vendorlist = new JSONObject(jsonString);
            // getInt and getJSONArray throw JSONException when a key is missing, which sends
            // control to the catch that empties the lists.
            vendorListVersion = vendorlist.getInt("vendorListVersion");
            JSONArray purposesJSONArray = vendorlist.getJSONArray("purposes");
            JSONArray vendorsJSONArray = vendorlist.getJSONArray("vendors");
            for (int i = 0; i < purposesJSONArray.length(); ++i) {
                if (!purposesJSONArray.isNull(i)) {
                    JSONObject purposeObject = purposesJSONArray.getJSONObject(i);
                    purposes.add(new Purpose(purposeObject.getInt("id"), purposeObject.getString("name"), purposeObject.getString("description")));
                }
            }
            for (int i = 0; i < vendorsJSONArray.length(); ++i) {
                if (!vendorsJSONArray.isNull(i)) {
                    JSONObject vendorObject = vendorsJSONArray.getJSONObject(i);
                    final int vendorId = vendorObject.getInt("id");
                    final String vendorName = vendorObject.getString("name");

                    // Vendors whose "deletedDate" has already passed are skipped
                    final String deletedDate = vendorObject.optString("deletedDate", null);
                    if (deletedDate != null) {
                        try {
                            // The 'Z' is matched as a literal, so the zone comes from setTimeZone:
                            // "2018-05-01T00:00:00Z" is read as midnight UTC.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            format.setTimeZone(TimeZone.getTimeZone("Zulu"));
                            Date deletedDateTimestamp = format.parse(deletedDate);
                            Date now = new Date();
                            if (now.after(deletedDateTimestamp)) {
                                if (Logger.isLoggable(Log.VERBOSE)) {
                                    Logger.v(this, "Vendor " + vendorName + " is deleted.");
                                }
                                continue;
                            }
                        } catch (ParseException e) {
                            if (Logger.isLoggable(Log.ERROR)) {
                                Logger.e(this, "Failed to parse deletedDate for vendor", e);
                            }
                        }
                    }

                    // A vendor without "purposeIds" throws JSONException and fails the whole
                    // parse, not just that vendor.
                    vendors.add(new Vendor(vendorId, vendorName, vendorObject.getJSONArray("purposeIds")));
                    if (vendorId > maxVendorId) {
                        maxVendorId = vendorId;
                    }
                }
            }
            // Sorting by name changes only the display order; maxVendorId is tracked separately,
            // so the bitfield length does not depend on order.
            Collections.sort(vendors);
            SharedPreferencesHelper.write(VENDORLIST_PREFERENCES_KEY, jsonString);
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Successfully parsed vendorlist JSON from " + source + ", version: " + vendorListVersion);
            }
            return true;
        } catch (JSONException e) {
            purposes.clear();
            vendors.clear();
            maxVendorId = 0;
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this,"Failed to parse vendorlist JSON from " + source, e);
            }
        }
        return false;
    }

    /**
     * Overwrites the name and description of each purpose whose id matches, in place; unknown ids
     * are ignored. A JSONException part way through leaves earlier purposes already translated. On
     * success the JSON and language are cached and consentLanguage becomes the uppercased
     * language, such as "DE".
     */
    private boolean parseTranslatedPurposes(String jsonString, String source) {
        if (jsonString == null) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Failed to parse translated purposes JSON from " + source + " for language " + selectedLanguage + ", it is null.");
            }
            return false;
        }
        try {
            JSONObject purposeTranslations = new JSONObject(jsonString);
            int version = purposeTranslations.getInt("vendorListVersion");
            // For example, a cached translation for version 149 is rejected while the vendor list
            // is at 150.
            if (version != vendorListVersion) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    Logger.v(this, "Failed to parse translated purposes JSON from " + source + " for language " + selectedLanguage + ", version does not match vendorlist version.");
                }
                return false;
            }
            JSONArray purposesJSONArray = purposeTranslations.getJSONArray("purposes");
            for (int i = 0; i < purposesJSONArray.length(); ++i) {
                if (!purposesJSONArray.isNull(i)) {
                    JSONObject purposeObject = purposesJSONArray.getJSONObject(i);
                    int id = purposeObject.getInt("id");
                    for (Purpose purpose : purposes) {
                        if (purpose.id == id) {
                            purpose.name = purposeObject.getString("name");
                            purpose.description = purposeObject.getString("description");
                            break;
                        }
                    }

                }
            }
            SharedPreferencesHelper.write(TRANSLATED_PURPOSES_PREFERENCES_KEY, jsonString);
            SharedPreferencesHelper.write(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, selectedLanguage);
            consentLanguage = selectedLanguage.toUpperCase();
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Successfully parsed translated purposes JSON from " + source + ", language: " + selectedLanguage);
            }
            return true;
        } catch (JSONException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this,"Failed to parse translated purposes JSON from " + source + " for language " + selectedLanguage, e);
            }
        }

        return false;
    }

    /**
     * Copies the purpose and vendor choices from an earlier Base64 consent string into the
     * switches. Any exception is logged and leaves the defaults, with every switch enabled and
     * consentCreatedOn at 0.
     */
    private void parseAvailableConsentString(String base64String) {

        try {
            VendorConsent consent = VendorConsentDecoder.fromBase64String(base64String);
            for (Purpose purpose : this.purposes) {
                purpose.enabled = consent.isPurposeAllowed(purpose.id);
            }
            for (Vendor vendor : this.vendors) {
                // Vendors with ids above the string's maximum keep their default of enabled: if
                // the string covers ids up to 500, vendor 612 stays on.
                if (vendor.id <= consent.getMaxVendorId()) {
                    vendor.enabled = consent.isVendorAllowed(vendor.id);
                }
            }
            this.consentCreatedOn = consent.getConsentRecordCreated();
        }
        catch(Exception e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Error parsing old consent string.", e);
            }
        }
    }

    private void fillPurposesListView() {
        // runOnUiThread makes the view changes run on the UI thread, whichever thread the request
        // callback used.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ListView listView = findViewById(R.id.purposesListView);
                listView.setAdapter(new PurposesListAdapter(ConsentActivity.this));
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.saveConsentSettingsButton).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Highest id among the vendors that were kept; it sets the bitfield length and the length of
     * the vendor substring.
     */
    private int maxVendorId;

    /**
     * Collects the enabled purpose and vendor ids, builds and encodes the consent, finishes, and
     * then calls the listener once.
     */
    public void onSaveConsentSettingsButtonClick(View v) {

        long now = System.currentTimeMillis();
        // An earlier creation time is kept; only a new consent uses the current time.
        if (consentCreatedOn <= 0) {
            consentCreatedOn = now;
        }

        Set<Integer> allowedPurposeIds = new HashSet<>();
        for (Purpose purpose : purposes) {
            if (purpose.enabled) {
                allowedPurposeIds.add(purpose.id);
            }
        }

        Set<Integer> allowedVendors = new HashSet<>();
        for (Vendor vendor : vendors) {
            if (vendor.enabled) {
                allowedVendors.add(vendor.id);
            }
        }

        VendorConsent consent = new VendorConsentBuilder()
                .withConsentRecordCreatedOn(consentCreatedOn)
                .withConsentRecordLastUpdatedOn(now)
                .withCmpID(127)
                .withCmpVersion(4)
                .withConsentScreenID(1)
                .withConsentLanguage(consentLanguage)
                .withVendorListVersion(vendorListVersion)
                .withAllowedPurposeIds(allowedPurposeIds)
                .withMaxVendorId(this.maxVendorId)
                .withVendorEncodingType(0) // 0 = bitfield encoded consents
                .withBitField(allowedVendors)
                .build();

        // Each byte becomes eight characters, most significant bit first, so character n is bit n
        // of the encoded consent.
        final StringBuilder bitStr = convertByteArrayToBinary(consent.toByteArray());
        // Takes the 24 characters at indices 132 to 155.
        final String purposeSubstr = bitStr.substring(132, 156);
        // Takes maxVendorId characters from index 173: with maxVendorId 10 that is indices 173 to
        // 182, and with 0 it is empty.
        final String vendorSubstr = bitStr.substring(173, 173 + this.maxVendorId);

        final String base64String = VendorConsentEncoder.toBase64String(consent);

        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Prepared consent string: \n" + base64String);
        }

        // finish() runs first, so the original locale is back in place before the listener runs.
        finish();
        if (listener != null) {
            listener.onClosed(base64String, purposeSubstr, vendorSubstr);
        }
        // Cleared so a later save cannot call the same listener again.
        listener = null;
    }

    /**
     * Masking with 0x80 reads the top bit, then shifting moves the next bit up: 0xA0 gives
     * "10100000". Negative bytes work too, because only the low eight bits are ever tested.
     */
    private StringBuilder convertByteArrayToBinary(byte[] array) {

        StringBuilder bitStr = new StringBuilder();
        for (byte value : array) {
            for (int bit = 0; bit < 8; bit++) {
                bitStr.append((value & 0x80) == 0 ? 0 : 1);
                value <<= 1;
            }
        }
        return bitStr;
    }

    @Override
    public void finish() {

        if (this.originalLocale != null) {
            Locale.setDefault(this.originalLocale);

            // Only below API 17 did attachBaseContext change the shared Resources, so only there
            // must the configuration be reset.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Configuration conf = new Configuration(getResources().getConfiguration());
                conf.locale = this.originalLocale;
                getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
            }
        }

        // Reset so the next showing uses all languages unless the list is set again.
        userSetSupportedLanguages = null;

        super.finish();
    }

    /**
     * Rows are backed by the activity's purposes list; switching a row writes straight into
     * Purpose.enabled, which the save button reads.
     */
    private class PurposesListAdapter extends ArrayAdapter<Purpose> {

        private final Activity activity;
        private AlertDialog detailsDialog;

        private PurposesListAdapter(@NonNull Activity activity) {

            // The -1 resource id is never used for inflation because getView inflates its own
            // layout.
            super(activity, -1, purposes);
            this.activity = activity;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View rowView;

            final Purpose purpose = getItem(position);
            if (purpose == null) {
                Logger.e(this, "Purpose is null!");
                rowView = new View(getContext());
            } else {
                if (convertView == null) {

                    LayoutInflater inflater = getLayoutInflater();
                    rowView = inflater.inflate(R.layout.purpose_view, parent, false);
                } else {
                    rowView = convertView;
                }

                TextView purposeTitleView = rowView.findViewById(R.id.purposeTitleView);
                Switch purposeSwitch = rowView.findViewById(R.id.purposeSwitch);
                TextView purposeDescriptionView = rowView.findViewById(R.id.purposeDescriptionView);
                Button purposeDetailsButton = rowView.findViewById(R.id.purposeDetailsButton);

                purposeTitleView.setText(purpose.name);
                // The old listener is removed before setChecked, so a reused row cannot write this
                // purpose's state into the purpose it showed before.
                purposeSwitch.setOnCheckedChangeListener(null);
                purposeSwitch.setChecked(purpose.enabled);
                purposeDescriptionView.setText(purpose.description);

                purposeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        purpose.enabled = isChecked;
                    }
                });
                purposeDetailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetailsDialog(activity, purpose.id);
                    }
                });
            }

            return rowView;
        }

        /**
         * Lists only vendors that declare the given purpose id; their switches change the same
         * Vendor objects the save button reads.
         */
        private void showDetailsDialog(final Activity activity, int purposeId) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            View customView = getLayoutInflater().inflate(R.layout.cmp_details_dialog, null);

            final List<Vendor> vendorList = new ArrayList<>();
            for (Vendor v : vendors) {
                if (v.purposeIds.contains(purposeId)) {
                    vendorList.add(v);
                }
            }
            final VendorsListAdapter adapter = new VendorsListAdapter(activity, vendorList);
            final ListView listView = customView.findViewById(R.id.cmp_list_view);
            listView.setAdapter(adapter);

            builder.setView(customView);
            builder.setTitle(getString(R.string.purpose_details_button_label))
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            detailsDialog = builder.create();            // Create the AlertDialog
            detailsDialog.setCancelable(true);
            // The reference is dropped when the dialog is cancelled, including by the OK button,
            // which calls cancel().
            detailsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    detailsDialog = null;
                }
            });
            detailsDialog.show();
        }
    }

    private class VendorsListAdapter extends ArrayAdapter<Vendor> {

        private VendorsListAdapter(@NonNull Context context, List<Vendor> vendorList) {
            super(context, -1, vendorList);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View rowView;

            final Vendor item = getItem(position);
            if (item == null) {
                Logger.e(this, "Vendor is null!");
                rowView = new View(getContext());
            } else {
                if (convertView == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    rowView = inflater.inflate(R.layout.vendors_view, parent, false);
                } else {
                    rowView = convertView;
                }

                TextView vendorTitleView = rowView.findViewById(R.id.vendors_text_view);
                Switch vendorSwitch = rowView.findViewById(R.id.vendors_switch);

                vendorTitleView.setText(item.name);
                // As in the purposes list, the listener is removed before setChecked so a reused
                // row does not change the vendor it showed before.
                vendorSwitch.setOnCheckedChangeListener(null);
                vendorSwitch.setChecked(item.enabled);

                vendorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.enabled = isChecked;
                    }
                });
            }

            return rowView;
        }
    }

    /**
     * Purposes start enabled; name and description can be replaced later by a translation.
     */
    private class Purpose {

        private final int id;
        private String name;
        private String description;
        private boolean enabled = true;

        private Purpose(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Null purpose ids are skipped, and a non-integer entry throws JSONException, which fails the
     * whole vendor-list parse.
     */
    private class Vendor implements Comparable<Vendor> {

        private final int id;
        private final String name;
        private final Set<Integer> purposeIds = new HashSet<>();
        private boolean enabled = true;

        private Vendor(int id, String name, JSONArray purposeIds) throws JSONException {
            this.id = id;
            this.name = name;
            for (int i = 0; i < purposeIds.length(); ++i) {
                if (!purposeIds.isNull(i)) {
                    this.purposeIds.add(purposeIds.getInt(i));
                }
            }
        }

        /**
         * Compares names ignoring case, so vendors with equal names compare as equal and their
         * order is left to the sort.
         */
        @Override
        public int compareTo(@NonNull Vendor o) {
            return name.compareToIgnoreCase(o.name);
        }
    }

    interface OnCloseListener extends Serializable {
        /**
         * Receives the Base64 consent string, then the purpose and vendor bit substrings cut from
         * the encoded bytes.
         */
        void onClosed(String encodedString, String purposeSubstr, String vendorSubstr);
    }
}
