package com.zipoapps.ads.config;

/**
 * Stand-in for the ad SDK's banner size (see ads.AdManager): only the size the app asks for.
 */
public enum PHAdSize {
    MEDIUM_RECTANGLE
}
