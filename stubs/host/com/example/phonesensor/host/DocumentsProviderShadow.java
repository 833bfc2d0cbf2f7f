// Part of the stand-in for Android's document storage (see FolderDocumentsProvider): Robolectric's
// ContentResolver asks a provider in the pre-O query form, which DocumentsProvider refuses; a device's
// resolver asks in the newer form, so the query is answered in that one.
package com.example.phonesensor.host;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class DocumentsProviderShadow {
    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }
}
