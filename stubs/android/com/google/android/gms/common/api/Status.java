// Stand-in for Status of Google Play services (com.google.android.gms, not served by any registry
// reachable here). Written from the app's callers (ProfileActivity, which only receives one).
package com.google.android.gms.common.api;

/**
 * The outcome of a call such as sign-out. The stand-in's calls always succeed, and no caller reads
 * anything from it, so it carries nothing.
 */
public final class Status {
}
