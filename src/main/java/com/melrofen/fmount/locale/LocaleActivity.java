package com.melrofen.fmount.locale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.plugin.ui.TitleHelper;
import com.melrofen.fmount.R;

/**
 * This is the "Edit" activity for a Locale Plug-in.
 *
 * When the settings are saved, this Activity returns a Bundle with the
 * updated configuration.
 */
public class LocaleActivity extends FragmentActivity
{

    /**
     * Set only by the "don't save" menu item. finish() reads it to choose between RESULT_CANCELED
     * and returning the checkbox state.
     */
    private boolean discardChanges = false;
    private CheckBox mountAllCheckbox;
    /**
     * The same key names the value stored in the result Bundle in finish() and read back from that
     * Bundle in onCreate, so both sides must use this one string.
     */
    static public String mountAllExtra = "com.melrofen.fmount.IS_MOUNT_ALL";

    /**
     * The checkbox text follows its state: checked shows the attach-all string, unchecked the
     * detach-all string. The blurb in finish() uses the same pairing.
     */
    private void updateLabel(boolean status) {
    	if(status) {
    		mountAllCheckbox.setText(R.string.menu_attach_all);
    	}
    	else {
    		mountAllCheckbox.setText(R.string.menu_detach_all);
    	}
    }


    /**
     * Called when the Activity finishes.
     */
    @Override
    public void finish()
    {
        if (discardChanges)
        {
            /*
             * If the user chose not to save the settings, don't do any extra processing
             */
            setResult(RESULT_CANCELED);
        }
        else
        {
            /*
             * Create a new Intent to hold the plug-in's settings as extras
             */
            final Intent returnIntent = new Intent();

            /*
             * This extra is the data to ourselves: either for the Activity or the BroadcastReceiver.
             * Note that anything placed in this Bundle must be available to Locale's class loader.
             */
            final Bundle storeAndForwardExtras = new Bundle();

            // Only the checkbox state is stored. onCreate reads it back under the same key,
            // defaulting to false.
            storeAndForwardExtras.putBoolean(LocaleActivity.mountAllExtra, mountAllCheckbox.isChecked());

            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);

            /*
             * This is the blurb shown in the plug-in list in Locale. It doesn't affect the functionality
             * of the plug-in itself, so update it based on the current settings
             */
             returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                    mountAllCheckbox.isChecked() ?
                    this.getString(R.string.menu_attach_all) : this.getString(R.string.menu_detach_all)
                    );

            /*
             * Save the result and quit
             */
            this.setResult(RESULT_OK, returnIntent);
        }

        // Runs on both branches, so whichever result was set above is delivered.
        super.finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_locale);
        mountAllCheckbox = (CheckBox) this.findViewById(R.id.mount_all_checkbox);
        mountAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateLabel(isChecked);
			}
		});

        final Intent intent = this.getIntent();

        this.setTitle(TitleHelper.buildTitle(getApplicationContext(), this.getIntent(), getString(R.string.app_name)));


        // On recreation the checkbox restores its own checked state, so the extra is applied only
        // on a fresh start.
        if (null == savedInstanceState)
        {
            // The host hands the saved settings back in the same Bundle extra finish() returns.
            final Bundle savedSettings = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            boolean mountAllChecked  = savedSettings != null && savedSettings.getBoolean(LocaleActivity.mountAllExtra, false);
            // Called directly because setChecked(true) below fires the listener only on a change.
            // An unchecked start would otherwise keep the layout's text.
            updateLabel(mountAllChecked);
            if (mountAllChecked) {
            	mountAllCheckbox.setChecked(true);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.activity_locale_menu, menu);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.menu_dontsave:
            {
                discardChanges = true;
                finish();
                break;
            }
            case R.id.menu_save:
            {
                // The flag stays false here, so finish() builds the result. Leaving by back also
                // finishes and takes this saving path.
                finish();
                break;
            }
            default:
            {
                result = super.onMenuItemSelected(featureId, item);
            }
        }

        return result;
    }
}
