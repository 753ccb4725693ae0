/*
 * Tracks which list positions are checked, keeping each position at most once and in the order it
 * was checked.
 */
package com.obtazo.nmh.streamingapp.common;

import java.util.ArrayList;

public class CheckedItemManager {
    ArrayList<Integer> listItems;

    public CheckedItemManager() {
        listItems = new ArrayList<Integer>();
    }

    public void setItemCheckState(int position, boolean isChecked) {
        if(isChecked) {
            add(position);
        } else {
            delete(position);
        }
    }

    public boolean isItemChecked(int position) {
        return listItems.contains(position);
    }

    public void clearCheckedState() {
        listItems.clear();
    }

    public int getCheckedItemCount() {
        return listItems.size();
    }

    public boolean isExistCheckedItem() {
        return getCheckedItemCount() > 0;
    }

    public int[] getSortedPositionsAsArray() {
        ArrayList<Integer> positions = getSortedPositions();
        if(positions != null && positions.size() > 0) {
            int len = positions.size();
            int[] iaPostion = new int[len];
            for(int i = 0; i < len; ++i) {
                iaPostion[i] = positions.get(i);
            }
            return iaPostion;
        }

        // Null, not an empty array, when nothing is checked.
        return null;
    }

    /**
     * Positions come back in check order, not sorted: a shallow copy when any are checked,
     * otherwise the internal empty list itself.
     */
    public ArrayList<Integer> getSortedPositions() {
        ArrayList<Integer> temp = listItems;
        if(listItems != null && listItems.size() > 0) {// Return a copy so callers can't change the list
            temp = (ArrayList<Integer>)listItems.clone();
        }
        return temp;
    }

    /**
     * Returns the live list, so changes made by the caller alter the checked state.
     */
    public ArrayList<Integer> getPositions() {
        return listItems;
    }

    private void add(int position) {
        if(!listItems.contains(position)) {
            listItems.add(position);
        }
    }

    private void delete(int position) {
        // Removes by index with remove(int), and get(i) == position unboxes and compares values.
        // add keeps positions unique, so one match is enough; e.g. checking 3, 1, 3 gives [3, 1]
        // and unchecking 3 leaves [1].
        for(int i = listItems.size() - 1; i >= 0; --i) {
            if(listItems.get(i) == position) {
                listItems.remove(i);
                break;
            }
        }
    }
}
