package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetupAndLoginTest extends AppTestBase {

    @Test
    public void firstRunWritesConfigKeyAndDefaultAlbums() {
        Intent next = setUpVault(PIN, EMAIL);
        assertEquals(PhotoLocker.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(ROOT, ".config").isFile());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("SECRET_KEY", null));
        String[] albums = app.getResources().getStringArray(R.array.default_folders);
        assertEquals(albums.length, database.DbAdapter.getSingleInstance().getFolderArrays().size());
        for (String a : albums) assertTrue(new File(ROOT, a + "/.thumbs").isDirectory());
    }
}
