/*
 * Holds a type, data and icon, filled by JSON reading through the no-argument constructor or built
 * from type and data, with the icon set later. equals and hashCode cover all three fields, and a
 * null counts as equal to a null. ActionData compares its eight strings as one array, so actions
 * with the same values are equal however they were built. toString shows only the type.
 */
package com.hp.linkreadersdk.coins.payoff;

import com.hp.linkreadersdk.coins.icon.Icon;

import java.io.Serializable;

/**
 * One action (coin) of a rich payoff, as read from its layout JSON. Equal actions are one cache
 * key, so equality covers every field.
 */
public class PayoffAction implements Serializable {
    private String type;
    private ActionData data;
    private Icon icon;

    /**
     * For JSON reading: every field stays null until the reader fills it.
     */
    public PayoffAction() {
    }

    public PayoffAction(String type, ActionData data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public ActionData getData() {
        return data;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * The icon is part of equals and hashCode, so setting it changes the hash. Don't change it
     * while the action is a key in a hash map or an element of a hash set.
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PayoffAction that = (PayoffAction) o;
        // Null-safe: two null types are equal, but a null and a non-null type are not.
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        return icon != null ? icon.equals(that.icon) : that.icon == null;
    }

    @Override
    public int hashCode() {
        // Null fields add 0; for example, an action whose three fields are all null hashes to
        // 31*(31*0+0)+0 = 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PayoffAction{type=" + type + "}";
    }

    /**
     * The fields an action may carry; which ones are set depends on the action type.
     */
    public static class ActionData implements Serializable {
        private String URL;
        private String to;
        private String subject;
        private String message;
        private String number;
        private String text;
        private String vCard;
        private String vCalendar;

        public String getURL() {
            return URL;
        }

        public String getTo() {
            return to;
        }

        public String getSubject() {
            return subject;
        }

        public String getMessage() {
            return message;
        }

        public String getNumber() {
            return number;
        }

        public String getText() {
            return text;
        }

        public String getvCard() {
            return vCard;
        }

        public String getvCalendar() {
            return vCalendar;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ActionData that = (ActionData) o;
            // Arrays.equals compares element by element with null-safe equals, so two ActionData
            // with the same eight values, nulls included, are equal.
            return java.util.Arrays.equals(fields(), that.fields());
        }

        @Override
        public int hashCode() {
            return java.util.Arrays.hashCode(fields());
        }

        /**
         * equals and hashCode both use this fixed order. A field left out of this array is ignored
         * by both.
         */
        private Object[] fields() {
            return new Object[]{URL, to, subject, message, number, text, vCard, vCalendar};
        }
    }
}
