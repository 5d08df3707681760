/*
 * A FrameLayout counterpart of the header avatar for phone-number entries. It holds one
 * ContactsSelectSort and, when tapped, removes itself from the container given to setContainer.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.hi.entity.ContactsSelectSort;

public class ContactsSelectPhoneNumHeaderWrapper extends FrameLayout {

    ContactsSelectSort contactsSelectSort;
    LinearLayout container;


    public ContactsSelectPhoneNumHeaderWrapper(@NonNull Context context) {
        this(context, null);
    }

    public ContactsSelectPhoneNumHeaderWrapper(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactsSelectPhoneNumHeaderWrapper(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The fields are read at click time, so both setters may run after construction; until
        // both are set, or while the sort is fixed, taps do nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != container && null != contactsSelectSort && !contactsSelectSort.isFixed()) {
                    container.removeView(v);
                }
            }
        });
    }

    public ContactsSelectSort getContactsSelectSort() {
        return contactsSelectSort;
    }

    public void setContactsSelectSort(ContactsSelectSort contactsSelectSort) {
        this.contactsSelectSort = contactsSelectSort;
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }
}
