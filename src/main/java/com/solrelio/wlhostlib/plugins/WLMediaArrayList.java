package com.solrelio.wlhostlib.plugins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * A list of media items that can tell how many of them start with each letter, for the letter index of a list.
 */
public class WLMediaArrayList<T extends MediaInfo> extends ArrayList<T> {

    public WLMediaArrayList() {
    }

    public WLMediaArrayList(Collection<? extends T> items) {
        super(items);
    }

    /**
     * The number of items per upper-cased first letter of the name; a blank name counts under ' ', which sorts first as
     * it does in the by-name order.
     */
    public HashMap<Character, Integer> getFirstLetters() {
        HashMap<Character, Integer> letters = new HashMap<Character, Integer>();
        for (T item : this) {
            String name = item.getName();
            Character letter = name == null || name.isEmpty() ? ' ' : Character.toUpperCase(name.charAt(0));
            Integer count = letters.get(letter);
            letters.put(letter, count == null ? 1 : count + 1);
        }
        return letters;
    }
}
