// Stand-in for com.baidu.wallet.base.datamodel.CardData, the maker's payment SDK: a bank card bound to the wallet.
package com.baidu.wallet.base.datamodel;

import java.io.Serializable;

public class CardData implements Serializable {
    public static class BondCard implements Serializable {
        public String account_no;
        public String mobile;
        public int unbund_card_enabled;
        public String unbund_card_desc;
    }
}
