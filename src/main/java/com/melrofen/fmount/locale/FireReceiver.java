package com.melrofen.fmount.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melrofen.fmount.services.MountHelperService;

/**
 * The Locale plug-in's fire receiver: the host sends the Bundle LocaleActivity saved, and this
 * mounts or unmounts every folder pair through MountHelperService.
 */
public class FireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (bundle != null) {
            Intent service = new Intent(context, MountHelperService.class);
            service.setAction(bundle.getBoolean(LocaleActivity.mountAllExtra, false) ? "action_mount" : "action_umount");
            context.startService(service);
        }
    }
}
