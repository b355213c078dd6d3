/*
 * Stand-in for the Locale plug-in helper library (not served by any registry): builds the title of
 * a plug-in's edit screen from the host's breadcrumb.
 */
package com.plugin.ui;

import android.content.Context;
import android.content.Intent;

public class TitleHelper {
    public static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";
    public static final String SEPARATOR = " > ";

    /** The host's breadcrumb, the separator and the name; the name alone without a breadcrumb. */
    public static String buildTitle(Context context, Intent intent, String name) {
        String breadcrumb = intent.getStringExtra(EXTRA_BREADCRUMB);
        if (breadcrumb == null || breadcrumb.length() == 0) {
            return name;
        }
        return breadcrumb + SEPARATOR + name;
    }
}
