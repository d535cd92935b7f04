/*
 * Tests the consent pieces beneath the screen. consentString encodes a fixed version 1 record in
 * which only purposes 1 and 3 are allowed, and the given vendor ids form a bit field up to vendor
 * 6. bits builds the zero-padded binary fields used to hand-build a record. The decoder tests read
 * these records back, one of them range encoded. ConsentHelper.reconfigure turns a configuration
 * into per-network consent and shared preferences. The ad adapters must refuse to load while their
 * network's consent is withheld, and load again once consent is no longer required.
 */
package com.taltator.zalvelin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.taltator.zalvelin.ad.Ad;
import com.taltator.zalvelin.ad.banners.InneractiveBanner;
import com.taltator.zalvelin.ad.fullscreens.InneractiveFullscreen;
import com.taltator.zalvelin.ad.vast.ThirdpresenceVASTAd;
import com.taltator.zalvelin.consentUtil.consent.VendorConsent;
import com.taltator.zalvelin.consentUtil.consent.VendorConsentDecoder;
import com.taltator.zalvelin.consentUtil.consent.VendorConsentEncoder;
import com.taltator.zalvelin.consentUtil.consent.implementation.v1.VendorConsentBuilder;
import com.taltator.zalvelin.module.TargetingInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Every field except the vendor set is fixed, so two strings differ only in which vendors up
     * to 6 are allowed. Vendor encoding type 0 selects the bit field form.
     */
    private static String consentString(Integer... allowedVendors) {
        return VendorConsentEncoder.toBase64String(new VendorConsentBuilder()
                .withConsentRecordCreatedOn(1500000000000L)
                .withConsentRecordLastUpdatedOn(1600000000000L)
                .withCmpID(127)
                .withCmpVersion(4)
                .withConsentScreenID(1)
                .withConsentLanguage("DE")
                .withVendorListVersion(10)
                .withAllowedPurposeIds(new HashSet<>(asList(1, 3)))
                .withMaxVendorId(6)
                .withVendorEncodingType(0)
                .withBitField(new HashSet<>(asList(allowedVendors)))
                .build());
    }

    private static String bits(int value, int width) {
        // Left-pads with spaces up to width, then turns the spaces into zeros. For example,
        // bits(5, 6) turns 101 into 000101. A value wider than width is not cut, so it would shift
        // every later field.
        return String.format("%" + width + "s", Integer.toBinaryString(value)).replace(' ', '0');
    }

    @Test
    public void bitFieldConsentSurvivesTheRoundTrip() {
        // Vendors 1, 2 and 5 are allowed. The loops below also probe ids outside the record to
        // show they read as not allowed.
        VendorConsent consent = VendorConsentDecoder.fromBase64String(consentString(1, 2, 5));
        assertEquals(1500000000000L, consent.getConsentRecordCreated());
        assertEquals(6, consent.getMaxVendorId());
        // Ids 0 and 25 lie outside the purpose field and must read as false, like every id other
        // than 1 and 3.
        for (int purpose = 0; purpose <= 25; purpose++) {
            assertEquals("purpose " + purpose, purpose == 1 || purpose == 3, consent.isPurposeAllowed(purpose));
        }
        // Vendor 0, and ids 7 and 8 above max vendor 6, must read as not allowed.
        for (int vendor = 0; vendor <= 8; vendor++) {
            assertEquals("vendor " + vendor, asList(1, 2, 5).contains(vendor), consent.isVendorAllowed(vendor));
        }
    }

    @Test
    public void rangeEntriesFlipTheDefaultConsent() {
        // Version 1, an empty header up to 20 vendors, range encoded: all allowed but vendor 3
        // and vendors 10 to 12.
        String record = bits(1, 6) + bits(0, 150) + bits(20, 16) + "1" + "1" + bits(2, 12)
                + "0" + bits(3, 16) + "1" + bits(10, 16) + bits(12, 16);
        // Packs the text most significant bit first: character i sets bit 7 - i % 8 of byte i / 8.
        // For example, i = 9 ORs 0x40 into bytes[1]. The length rounds up, so the unused tail of
        // the last byte stays zero.
        byte[] bytes = new byte[(record.length() + 7) / 8];
        for (int i = 0; i < record.length(); i++) {
            if (record.charAt(i) == '1') {
                bytes[i / 8] |= 0x80 >> (i % 8);
            }
        }
        // NO_WRAP keeps the Base64 text on a single line for the decoder.
        VendorConsent consent = VendorConsentDecoder.fromBase64String(Base64.encodeToString(bytes, Base64.NO_WRAP));
        for (int vendor = 1; vendor <= 21; vendor++) {
            boolean listed = vendor == 3 || (vendor >= 10 && vendor <= 12);
            // Vendor 21 lies past max vendor 20, so it reads as not allowed even though the
            // default consent is on.
            assertEquals("vendor " + vendor, vendor <= 20 && !listed, consent.isVendorAllowed(vendor));
        }
    }

    @Test
    public void networkConsentComesFromTheStringElseFromTheSimpleConsent() {
        Context context = RuntimeEnvironment.getApplication();
        // A single configuration object is changed and reapplied through reconfigure at every
        // step. Each step therefore keeps earlier settings such as the simple consent.
        AATKitRuntimeConfiguration configuration = new AATKitRuntimeConfiguration();
        configuration.setDetailedConsent(new ConsentAutomatic());
        ConsentHelper.reconfigure(context, configuration);
        // ConsentAutomatic with no consent string stored yet gives UNKNOWN.
        assertEquals(AATKit.Consent.UNKNOWN, ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE));

        configuration.setSimpleConsent(AATKit.Consent.OBTAINED);
        configuration.setDetailedConsent(new ConsentString(consentString(1)));
        ConsentHelper.reconfigure(context, configuration);
        // Only vendor 1 is allowed, and the test expects that to allow INNERACTIVE and withhold
        // VUNGLE. ADMOB has no entry in the helper's table, so it falls back to the simple consent
        // OBTAINED.
        assertEquals(AATKit.Consent.OBTAINED, ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE));
        assertEquals(AATKit.Consent.WITHHELD, ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE));
        assertEquals("not in the table", AATKit.Consent.OBTAINED, ConsentHelper.getConsentForNetwork(AdNetwork.ADMOB));
        // An explicit ConsentString is also written under the IAB preference key, where another
        // consent screen would look for it.
        assertEquals(consentString(1), PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_ConsentString", null));

        // Another screen's answer is taken automatically.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABConsent_ConsentString", consentString(2)).commit();
        // ConsentAutomatic now reads the stored string that allows only vendor 2, and the two
        // networks swap their answers.
        configuration.setDetailedConsent(new ConsentAutomatic());
        ConsentHelper.reconfigure(context, configuration);
        assertEquals(AATKit.Consent.OBTAINED, ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE));
        assertEquals(AATKit.Consent.WITHHELD, ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE));

        // A string that cannot be decoded leaves the network on the simple consent, OBTAINED, not
        // WITHHELD.
        configuration.setDetailedConsent(new ConsentString("not a consent string"));
        ConsentHelper.reconfigure(context, configuration);
        assertEquals(AATKit.Consent.OBTAINED, ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE));
    }

    @Test
    public void adaptersRefuseToLoadWhileTheirConsentIsWithheld() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AATKitRuntimeConfiguration configuration = new AATKitRuntimeConfiguration();
        // Only vendor 2 is allowed, and the test expects this to withhold consent for both
        // INNERACTIVE and THIRDPRESENCE.
        configuration.setDetailedConsent(new ConsentString(consentString(2)));
        ConsentHelper.reconfigure(activity, configuration);
        // Collects only the error texts from onAdFailedToLoad. The other callbacks are
        // deliberately empty.
        final List<String> failures = new ArrayList<>();
        Ad.AdListener listener = new Ad.AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdFailedToLoad(Ad ad, String error) {
                failures.add(error);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onAdShown(Ad ad) {
            }

            @Override
            public void onUserEarnedIncentive(Ad ad) {
            }
        };
        // ads and networks are parallel lists, so each adapter is set up with a rule for its own
        // network.
        List<Ad> ads = asList(new InneractiveBanner(), new InneractiveFullscreen(), new ThirdpresenceVASTAd());
        List<AdNetwork> networks = asList(AdNetwork.INNERACTIVE, AdNetwork.INNERACTIVE, AdNetwork.THIRDPRESENCE);
        for (int i = 0; i < ads.size(); i++) {
            ads.get(i).setup(new AdRule("placement", networks.get(i), "a:b"), listener);
            // load must return false and report a failure through the listener, so three ads give
            // three failures.
            assertFalse(ads.get(i).load(activity, "a:b", BannerSize.Banner320x53, new TargetingInformation(null)));
        }
        assertEquals(3, failures.size());

        // With consent not required, the same configuration lets an INNERACTIVE banner load even
        // though the string still withholds that network.
        configuration.setConsentRequired(false);
        ConsentHelper.reconfigure(activity, configuration);
        Ad banner = new InneractiveBanner();
        banner.setup(new AdRule("placement", AdNetwork.INNERACTIVE, "a"), listener);
        assertTrue(banner.load(activity, "a", BannerSize.Banner320x53, new TargetingInformation(null)));
    }
}
