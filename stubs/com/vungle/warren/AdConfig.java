// Stand-in for the Vungle SDK's play settings, written from its callers.
package com.vungle.warren;

public class AdConfig {
}
