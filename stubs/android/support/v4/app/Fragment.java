/*
 * Stand-in for the old Android support library's Fragment (com.android.support:support-fragment, not served).
 * AndPermission 2.0.0-rc12 names it in its with(...) overloads; this app never passes one, so the type alone is enough.
 */
package android.support.v4.app;

public class Fragment {
}
