/*
 * Reads phone-number rows from the device contacts provider and turns them into Contact objects of
 * type 1, each holding one name and one normalized number. Every method needs a non-null context
 * and the contacts permission, and otherwise returns an empty list or null. Each query scans the
 * whole phone table with no selection. findContact also keeps a cache keyed by normalized number.
 */
package com.baidu.hi.voice.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.WorkerThread;

import com.baidu.hi.cache.TwoLevelCache;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.utils.permission.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public class PhoneContacts {
    private static final TwoLevelCache<String, Contact> contactCache = new TwoLevelCache<>(1500);

    @WorkerThread
    public static List<Contact> readPhoneContacts(Context context) {
        // Builds one Contact per phone row, so a person with several numbers appears several
        // times.
        List<Contact> list = new ArrayList<>();
        if (context != null && PermissionRequester.hasContactsPermission(context)) {
            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            Cursor cursor = context
                    .getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Contact contact = new Contact();
                        contact.setType(1);
                        contact.setName(cursor.getString(0));
                        contact.setCellphone(new String[]{normalizePhone(cursor.getString(1))});
                        list.add(contact);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @WorkerThread
    public static Contact findContact(Context context, String phoneNumber) {
        // For a top manager, the phone book is skipped while VoipConfig.voipTopmgrShowPhoneBook is
        // 0.
        if (CorpLogic.getInstance().isTopManager()
                && VoipConfig.voipTopmgrShowPhoneBook == 0) {
            return null;
        }
        if (context != null && PermissionRequester.hasContactsPermission(context)) {
            if (phoneNumber != null && phoneNumber.length() > 0) {
                String phone = normalizePhone(phoneNumber);
                // The cache is checked before any query, and a lookup that matched nothing is also
                // stored below, as null.
                if (contactCache.containsKey(phone)) {
                    return contactCache.get(phone);
                }

                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                };
                Cursor cursor = context
                        .getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
                // Stays null if no row matches. The comparison is exact on normalized numbers, and
                // the first matching row wins. For example, "(010) 1234-5678" and "010-1234-5678"
                // both become "01012345678" and match. A leading "+" is dropped, though, so a
                // number with a country code does not equal the same number without it.
                Contact contact = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String number = normalizePhone(cursor.getString(1));
                            if (number.equals(phone)) {
                                String name = cursor.getString(0);
                                contact = new Contact();
                                contact.setType(1);
                                contact.setName(name);
                                contact.setCellphone(new String[]{number});
                                break;
                            }
                        } while (cursor.moveToNext());
                    }

                }
                if (cursor != null) {
                    cursor.close();
                }
                contactCache.put(phone, contact);
                return contact;
            }
        }
        return null;
    }

    @WorkerThread
    public static List<Contact> searchContacts(Context context, String phoneNumber) {
        List<Contact> list = new ArrayList<>();
        if (context != null && PermissionRequester.hasContactsPermission(context)) {
            // A null or empty argument normalizes to "", which every number contains, so in that
            // case all phone rows are returned.
            String phone = normalizePhone(phoneNumber);
            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            Cursor cursor = context
                    .getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String number = normalizePhone(cursor.getString(1));
                        // Uses a substring match on normalized numbers, so "1234" finds
                        // "01012345678".
                        if (number.contains(phone)) {
                            String name = cursor.getString(0);
                            Contact contact = new Contact();
                            contact.setType(1);
                            contact.setName(name);
                            contact.setCellphone(new String[]{number});
                            list.add(contact);
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Keeps digits, '*' and '#' and drops everything else, including spaces, dashes, brackets and
     * '+'. Character.isDigit also accepts non-ASCII digits, which are kept as they are. Null or
     * empty input gives "".
     */
    private static String normalizePhone(String phone) {
        if (phone == null || phone.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int len = phone.length();
        for (int i = 0; i < len; i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c) || c == '*'  || c == '#') {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
