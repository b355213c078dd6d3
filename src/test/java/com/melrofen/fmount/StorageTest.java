package com.melrofen.fmount;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.melrofen.fmount.activities.FolderPairSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.melrofen.fmount.TestSupport.*;
import static org.junit.Assert.*;

/** Jobs 7, 8, 9, 10, 11 and 14: folders, the SD card, moving files, the analyzer and partitions. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    File storage;

    @Before
    public void setUp() throws Exception {
        reset();
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        unmountAll();
    }

    private FolderPairSettings pairSettings(Intent intent) {
        return Robolectric.buildActivity(FolderPairSettings.class, intent).setup().get();
    }

    @Test
    public void populatingTheDestinationCreatesTheSourcesPathOnTheSdCard() throws Exception {
        String sd = SdDocumentsProvider.insertSdCard();
        SdDocumentsProvider.grantSdTree();
        String src = folder(storage, "Android/data/com.game");
        FolderPairSettings settings = pairSettings(new Intent(app(), FolderPairSettings.class)
                .putExtra("com.melrofen.foldermount.name", "Game data")
                .putExtra("com.melrofen.foldermount.src", src)
                .putExtra("com.melrofen.fmount.dest_populator", true));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        EditText destination = (EditText) settings.findViewById(R.id.textview_destination);
        waitFor(() -> destination.length() > 0);
        assertEquals(sd + "/Android/data/com.game", destination.getText().toString());
        assertTrue(new File(sd, "Android/data/com.game").isDirectory());

        pairSettings(new Intent(app(), FolderPairSettings.class)
                .putExtra("com.melrofen.foldermount.src", "/data/local/tmp")
                .putExtra("com.melrofen.fmount.dest_populator", true));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.error_source_sdcard), ShadowToast.getTextOfLatestToast());
    }
}
