/*
 * Enumerates the placement kinds an app can request: fixed banner sizes, fullscreen, native,
 * multi-size banner and rewarded.
 */
package com.taltator.zalvelin;

/**
 * Placement kinds. The Xamarin wrapper maps its own enum onto this one by ordinal, so the order
 * must stay the same as there.
 */
public enum PlacementSize {
    Banner320x53,
    Banner768x90,
    Banner300x250,
    Fullscreen,
    Banner468x60,
    Native,
    MultiSizeBanner,
    Rewarded;
}
