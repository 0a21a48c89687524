/*
 * Holds a recipe's list of named times, each a name paired with a free-text value; the factory
 * fills it with the four standard names in a fixed order.
 */
package com.teltevio.commons.items;

import java.util.ArrayList;
import java.util.List;

/** The times of a recipe (preparation, cooking...), each a name and a free-text duration. */
public class TimesList {
    public static final String PREPARATION = "preparation", COOKING = "cooking", MARINADE = "marinade", COOLING = "cooling";

    public static class RecipeTime {
        private String _name;
        private String _value;

        public RecipeTime(String name, String value) {
            _name = name;
            _value = value;
        }

        public String getValue() {
            return _value;
        }
    }

    private List<RecipeTime> _times = new ArrayList<>();

    /**
     * Always adds exactly four entries, in the order preparation, cooking, marinade, cooling.
     * Values are stored as given, so a null argument still yields an entry, with a null value.
     */
    public static TimesList withStandardTimeFields(String preparation, String cooking, String marinade, String cooling) {
        TimesList list = new TimesList();
        list._times.add(new RecipeTime(PREPARATION, preparation));
        list._times.add(new RecipeTime(COOKING, cooking));
        list._times.add(new RecipeTime(MARINADE, marinade));
        list._times.add(new RecipeTime(COOLING, cooling));
        return list;
    }

    /**
     * Returns the live list, so changes made by the caller alter this object.
     */
    public List<RecipeTime> getTimes() {
        return _times;
    }
}
