package com.zentetix.miacore.core;

/**
 * The locations to filter by, as the backend sends them (read with Gson): filters, each with its
 * data entries.
 */
public class LocationFilterItem {
    private Filter[] filters;

    public LocationFilterItem(Filter[] filters) {
        this.filters = filters;
    }

    public Filter[] getFilters() {
        return filters;
    }

    public static class Filter {
        private Data[] data;

        public Data[] getData() {
            return data;
        }
    }

    public static class Data {
        private String name;
        private String address;
        private String uniqueid;

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getUniqueid() {
            return uniqueid;
        }
    }
}
