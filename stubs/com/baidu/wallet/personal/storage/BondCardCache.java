// Stand-in for com.baidu.wallet.personal.storage.BondCardCache, the maker's payment SDK: the bound card that a card page shows.
package com.baidu.wallet.personal.storage;

import com.baidu.wallet.base.datamodel.CardData;

public class BondCardCache {
    private static final BondCardCache INSTANCE = new BondCardCache();
    private CardData.BondCard bondCard;
    private int bondCardIndex;

    public static BondCardCache getInstance() {
        return INSTANCE;
    }

    public CardData.BondCard getBondCard() {
        return bondCard;
    }

    public int getBondCardIndex() {
        return bondCardIndex;
    }

    public void setBondCard(CardData.BondCard card, int index) {
        this.bondCard = card;
        this.bondCardIndex = index;
    }
}
