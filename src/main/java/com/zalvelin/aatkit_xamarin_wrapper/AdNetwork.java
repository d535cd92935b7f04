package com.zalvelin.aatkit_xamarin_wrapper;

/**
 * Order must match com.taltator.zalvelin.AdNetwork, which is indexed by ordinal. Do not
 * reorder or insert constants.
 */
public enum AdNetwork {
    HOUSE,
    ONEBYAOL,
    INMOBI,
    ADMOB,
    EMPTY,
    APPLOVIN,
    SMARTAD,
    ADX,
    DFP,
    SMAATO,
    FACEBOOK,
    UNITYADS,
    ADCOLONY,
    LOOPME,
    AMAZON,
    MOPUB,
    OPENX,
    FLURRY,
    PERMODO,
    APPNEXUS,
    INNERACTIVE,
    APPNEXUSHBMOPUB,
    APPNEXUSHBDFP,
    OGURY,
    CRITEO,
    SPOTX,
    GENERICVAST,
    THIRDPRESENCE,
    VUNGLE,
    RUBICON;
}
