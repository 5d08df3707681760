/*
 * Sorts SortModel lists with PinyinComparator and checks how SortAdapter groups them by their sort
 * letter. The sort puts letters in alphabetical order and "#" after them. Because Collections.sort
 * is stable, entries with equal keys keep their input order. The adapter is then checked for
 * section lookup, header visibility per row, and a code taken from a map keyed by the entry's
 * name.
 */
package com.baidu.hi.widget.sortlistview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortAdapterTest {

    private static SortModel model(String name, String letter) {
        SortModel model = new SortModel();
        model.setName(name);
        model.setSortLetters(letter);
        return model;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void sortedCountriesAreGroupedUnderTheirLetter() {
        List<SortModel> list = new ArrayList<>();
        list.add(model("Chile", "C"));
        list.add(model("123", "#"));
        list.add(model("Brazil", "B"));
        list.add(model("Canada", "C"));
        // The input Chile, 123, Brazil, Canada comes out as Brazil(B), Chile(C), Canada(C),
        // 123(#). Chile stays ahead of Canada because the sort is stable.
        Collections.sort(list, new PinyinComparator());

        assertEquals("B", list.get(0).getSortKey());
        assertEquals("#", list.get(3).getSortKey());

        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> codes = new HashMap<>();
        codes.put("Brazil", "+55");
        SortAdapter adapter = new SortAdapter(context, list, codes);

        // 'C' first appears at index 1. A letter with no entries, such as 'Z', gives -1.
        assertEquals(1, adapter.getPositionForSection('C'));
        assertEquals(-1, adapter.getPositionForSection('Z'));

        View first = adapter.getView(0, null, null);
        // Row 0 starts section B, so its catalog header is shown. Row 2 (Canada) follows another C
        // at row 1, so its header is GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.catalog).getVisibility());
        // The code is found through the entry's name, Brazil, in the map handed to the adapter.
        assertEquals("+55", ((TextView) first.findViewById(R.id.national_code)).getText().toString());
        View secondC = adapter.getView(2, null, null);
        assertEquals(View.GONE, secondC.findViewById(R.id.catalog).getVisibility());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void entriesUnderTheSameSignKeepTheirOrder() {
        List<SortModel> list = new ArrayList<>();
        list.add(model("1", "#"));
        list.add(model("2", "#"));
        list.add(model("Chile", "C"));
        // "#" goes after every letter, and the two "#" entries keep their input order 1, 2 because
        // the sort is stable.
        Collections.sort(list, new PinyinComparator());

        assertEquals("Chile", list.get(0).getName());
        assertEquals("1", list.get(1).getName());
        assertEquals("2", list.get(2).getName());
    }
}
