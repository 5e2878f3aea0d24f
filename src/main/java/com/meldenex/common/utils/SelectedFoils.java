/*
 * Holds a fixed row of five ColourCard slots, any of which may be empty (null), and converts the
 * row to and from a comma-separated id string. readFromString loads each id through the Dao and
 * builds the card's thumbnail. writeToString writes 0 for every empty slot, so its output always
 * has five fields, and readFromString turns a 0 back into an empty slot.
 */
package com.meldenex.common.utils;

import android.content.Context;

import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.dao.Dao;

import java.util.ArrayList;
import java.util.List;

public class SelectedFoils {

    /**
     * Slot count used by the array length, size() and validatePosition.
     */
    private static final int COUNT = 5;

    private final ColourCard[] selected;
    private final Dao dao;

    public SelectedFoils(Dao dao) {
        this.dao = dao;
        selected = new ColourCard[COUNT];
    }

    public int size() {
        return COUNT;
    }

    public ColourCard get(int pos) {
        validatePosition(pos);
        return selected[pos];
    }

    public void set(int pos, ColourCard mat) {
        validatePosition(pos);
        selected[pos] = mat;
    }

    public boolean contains(long id) {
        for (ColourCard mat : selected) {
            if (mat != null && mat.id == id) {
                return true;
            }
        }
        return false;
    }

    public int getPositionById(long id) {
        for (int i = 0; i < selected.length; i++) {
            ColourCard foil = selected[i];
            if (foil != null && foil.id == id) {
                return i;
            }
        }
        // Returns 0 when no slot holds the id, which is also the index of the first slot, so call
        // contains first to tell the two cases apart.
        return 0;
    }

    public List<ColourCard> getFoils() {
        List<ColourCard> foils = new ArrayList<>();
        for (ColourCard sel : selected) {
            if (sel != null) {
                foils.add(sel);
            }
        }

        return foils;
    }

    /**
     * Precondition: ids is not null. An empty string returns with every slot unchanged. Fields
     * after the fifth are ignored, and a non-numeric field makes Long.parseLong throw
     * NumberFormatException after earlier slots have already been replaced.
     */
    public void readFromString(Context context, String ids) {
        if (ids.isEmpty()) {
            return;
        }

        String[] splitted = ids.split(",");
        for (int i = 0; i < splitted.length && i < selected.length; i++) {
            long id = Long.parseLong(splitted[i]);
            // An id of 0 means an empty slot; the slot is also empty when the foil DAO returns
            // null for the id.
            selected[i] = id == 0 ? null : dao.getFoilDao().getFoil(id, false);
            if (selected[i] != null) {
                selected[i].createThumbnail(context);
            }
        }

        // Clears the slots past the last given id; for example "7,9" fills slots 0 and 1 in the
        // loop above, and this loop empties slots 2, 3 and 4.
        for (int i = splitted.length; i < selected.length; i++) {
            selected[i] = null;
        }
    }

    public String writeToString() {
        // Example: slots {card 7, null, card 9, null, null} give "7,0,9,0,0".
        StringBuilder idString = new StringBuilder(Long.toString(selected[0] == null ? 0 : selected[0].id));
        for (int i = 1; i < selected.length; i++) {
            idString.append(',').append(Long.toString(selected[i] == null ? 0 : selected[i].id));
        }

        return idString.toString();
    }

    private static void validatePosition(int pos) {
        if (pos < 0 || pos >= COUNT) {
            throw new IllegalArgumentException("Position must be equal or greater than 0 and less than " + COUNT);
        }
    }
}
