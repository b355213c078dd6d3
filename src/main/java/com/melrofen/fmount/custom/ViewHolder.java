/*
 * Caches a folder-pair row's title and switch views so getView does not look them up again.
 */
package com.melrofen.fmount.custom;

import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

public class ViewHolder {
        public TextView title;
        public SwitchCompat toggle;
    }
