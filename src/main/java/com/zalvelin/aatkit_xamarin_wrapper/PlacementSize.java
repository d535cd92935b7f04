/*
 * Converted to the SDK's PlacementSize by ordinal, so constant order matters.
 */
package com.zalvelin.aatkit_xamarin_wrapper;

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
