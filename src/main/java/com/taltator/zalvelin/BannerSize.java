/*
 * Fixed sizes passed to adapters; multi-size placements map onto one of them by screen width.
 */
package com.taltator.zalvelin;

/**
 * The fixed banner sizes an adapter is asked to load.
 */
public enum BannerSize {
    Banner320x53,
    Banner768x90,
    Banner300x250,
    Banner468x60
}
