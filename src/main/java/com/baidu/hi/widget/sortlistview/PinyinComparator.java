/*
 * Orders SortModel items by sort key. "@" goes before every other key, "#" goes after every other
 * key, and the rest follow ordinary String order.
 */
package com.baidu.hi.widget.sortlistview;

import java.util.Comparator;

public class PinyinComparator implements Comparator {

    @Override
    public int compare(Object object1, Object object2) {
        SortModel model1 = (SortModel) object1;
        SortModel model2 = (SortModel) object2;
        return compareModels(model1, model2);
    }

    public int compareModels(SortModel model1, SortModel model2) {
        if (model1.getSortKey().equals(model2.getSortKey())) {
            return 0;
        } else if (model1.getSortKey().equals("@") || model2.getSortKey().equals("#")) {
            return -1;
        } else if (model1.getSortKey().equals("#") || model2.getSortKey().equals("@")) {
            return 1;
        } else {
            // Plain compareTo is case-sensitive, so "a" sorts after "Z".
            return model1.getSortKey().compareTo(model2.getSortKey());
        }
    }
}
