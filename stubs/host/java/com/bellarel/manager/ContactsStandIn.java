package com.bellarel.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part under Robolectric: the phone's contacts provider (Robolectric has none). It holds
 * the contacts a test adds and answers queries on ContactsContract's e-mail table: one row per
 * contact that has an e-mail, with the asked columns (the name both as the contact's display_name
 * and as Email.DISPLAY_NAME; no photo), optionally filtered by "data1 = ?".
 */
public class ContactsStandIn extends ContentProvider {
    private final List<Object[]> contacts = new ArrayList<>();

    /** Registers a new, empty provider under the contacts authority and returns it. */
    public static ContactsStandIn install() {
        ContactsStandIn provider = new ContactsStandIn();
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
        return provider;
    }

    /** A contact; email may be null (such a contact has no row in the e-mail table). */
    public ContactsStandIn add(String name, String email) {
        contacts.add(new Object[]{(long) contacts.size() + 1, name, email});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[]{Email.CONTACT_ID, Email.DISPLAY_NAME, Email.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] contact : contacts) {
            if (contact[2] == null) continue;
            if (selection != null && !contact[2].equals(selectionArgs[0])) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(Email.CONTACT_ID)) row[i] = contact[0];
                else if (columns[i].equals(Email.DISPLAY_NAME) || columns[i].equals(ContactsContract.Contacts.DISPLAY_NAME)) row[i] = contact[1];
                else if (columns[i].equals(Email.DATA)) row[i] = contact[2];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
