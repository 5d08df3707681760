package com.baidu.hi.voice.request;

/**
 * A phone number to call or to look up (id_alloc): the number, whether the server should append
 * it to the member's numbers, whether to call the member's bound phone instead, and whether it
 * matched none of the user's contacts.
 */
public class ContactItem {

    private final String phone;

    private boolean needAppend;

    private boolean useBoundPhone;

    private boolean unmatched;

    public ContactItem(String phone) {
        this.phone = phone;
    }

    public ContactItem(String phone, boolean useBoundPhone) {
        this.phone = phone;
        this.useBoundPhone = useBoundPhone;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isNeedAppend() {
        return needAppend;
    }

    public void setNeedAppend(boolean needAppend) {
        this.needAppend = needAppend;
    }

    public boolean isUseBoundPhone() {
        return useBoundPhone;
    }

    public void setUseBoundPhone(boolean useBoundPhone) {
        this.useBoundPhone = useBoundPhone;
    }

    public boolean isUnmatched() {
        return unmatched;
    }

    public void setUnmatched(boolean unmatched) {
        this.unmatched = unmatched;
    }

    /**
     * One item a number; blank numbers are left out; null gives an empty list.
     */
    public static java.util.List<ContactItem> fromPhones(java.util.List<String> phones) {
        java.util.List<ContactItem> items = new java.util.ArrayList<>();
        if (phones != null) {
            for (String phone : phones) {
                if (phone != null && phone.trim().length() > 0) {
                    items.add(new ContactItem(phone));
                }
            }
        }
        return items;
    }

    @Override
    public String toString() {
        return String.valueOf(phone);
    }
}
