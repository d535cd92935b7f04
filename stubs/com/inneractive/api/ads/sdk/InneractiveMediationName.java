// Stand-in for the Inneractive SDK type of this name, written from its callers.
package com.inneractive.api.ads.sdk;

public enum InneractiveMediationName {
    OTHER
}
