/*
 * Lists every network name a rule line may use. Rule text is parsed with valueOf, so a rule must
 * spell the constant exactly, in upper case.
 */
package com.taltator.zalvelin;

/**
 * The networks AATKit mediates. The Xamarin wrapper maps its own enum onto this one by ordinal,
 * so the order must stay the same as there.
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
