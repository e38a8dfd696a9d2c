/*
 * Holds the layout's version and Data. PayoffData equality covers the version and the Data; Data
 * equality covers the content and the action list in order, down to PayoffAction's field-by-field
 * equality. So two layouts are equal only when every action matches in the same position.
 */
package com.hp.linkreadersdk.coins.payoff;

import java.util.List;

/**
 * The decoded layout of a rich payoff: its version, content and actions.
 */
public class PayoffData {
    private int version;
    private Data data;

    public int getVersion() {
        return version;
    }

    public Data getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PayoffData that = (PayoffData) o;
        return version == that.version && (data != null ? data.equals(that.data) : that.data == null);
    }

    @Override
    public int hashCode() {
        // For example, version 2 with null data hashes to 31*2+0 = 62.
        return 31 * version + (data != null ? data.hashCode() : 0);
    }

    public static class Data implements java.io.Serializable {
        private PayoffDataContent content;
        private List<PayoffAction> actions;

        public PayoffDataContent getContent() {
            return content;
        }

        public List<PayoffAction> getActions() {
            return actions;
        }

        /**
         * List.remove takes out the first element that equals the argument by PayoffAction.equals,
         * not by identity, and does nothing when actions is null. Removing an action changes this
         * Data's equality and hash.
         */
        public void removeAction(PayoffAction action) {
            if (actions != null) {
                actions.remove(action);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Data that = (Data) o;
            if (content != null ? !content.equals(that.content) : that.content != null) return false;
            // List.equals depends on order, so the same actions in a different order are not
            // equal.
            return actions != null ? actions.equals(that.actions) : that.actions == null;
        }

        @Override
        public int hashCode() {
            return 31 * (content != null ? content.hashCode() : 0) + (actions != null ? actions.hashCode() : 0);
        }
    }
}
