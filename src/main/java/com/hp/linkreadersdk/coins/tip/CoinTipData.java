/*
 * Describes an immutable tip: an optional title and description, an x/y position and a horizontal
 * alignment. Tips are created through the Builder and passed between Android components as a
 * Parcelable. The parcel format is a five-element string array, so the numbers and the alignment
 * are turned into text on write and parsed back on read, slot by slot. equals and hashCode compare
 * all five fields.
 */
package com.hp.linkreadersdk.coins.tip;

import android.os.Parcel;
import android.os.Parcelable;

public class CoinTipData implements Parcelable {
    public enum Align {
        LEFT, CENTER, RIGHT
    }

    public final String title;
    public final String description;
    public final int positionX;
    public final int positionY;
    public final Align align;

    private CoinTipData(String title, String description, int positionX, int positionY, Align align) {
        this.title = title;
        this.description = description;
        this.positionX = positionX;
        this.positionY = positionY;
        this.align = align;
    }

    /**
     * Slots are read by position: 0 title, 1 description, 2 x, 3 y, 4 alignment name. The array
     * must have the five slots that writeToParcel writes. Integer.valueOf and Align.valueOf throw
     * if a slot is not a number or not an Align name.
     */
    public CoinTipData(Parcel in)   {
        String [] data = new String[5];
        in.readStringArray(data);

        this.title = data[0];
        this.description = data[1];
        this.positionX = Integer.valueOf(data[2]);
        this.positionY = Integer.valueOf(data[3]);
        this.align = Align.valueOf(data[4]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // align.toString() yields the enum name (LEFT, CENTER or RIGHT), which Align.valueOf reads
        // back. A position of -5 is stored as "-5".
        dest.writeStringArray(new String [] { title, description, String.valueOf(positionX), String.valueOf(positionY), align.toString() });
    }

    public static final Creator<CoinTipData> CREATOR = new Creator<CoinTipData>() {
        @Override
        public CoinTipData createFromParcel(Parcel source) {
            return new CoinTipData(source);
        }

        @Override
        public CoinTipData[] newArray(int size) {
            return new CoinTipData[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses instanceof rather than a class comparison; CoinTipData is not final, so an instance
        // of a subclass can compare equal.
        if (o == null || !(o instanceof CoinTipData)) {
            return false;
        }

        CoinTipData that = (CoinTipData) o;

        if (positionX != that.positionX) {
            return false;
        }
        if (positionY != that.positionY) {
            return false;
        }
        if (description != null ? !description.equals(that.description) : that.description != null) {
            return false;
        }
        if (align != that.align) {
            return false;
        }
        return title != null ? title.equals(that.title) : that.title == null;

    }

    @Override
    public int hashCode() {
        // Uses the same multiplier-31 scheme over title, description, x, y and align, so tips that
        // are equal under equals produce the same hash.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + positionX;
        result = 31 * result + positionY;
        result = 31 * result + (align != null ? align.hashCode() : 0);
        return result;
    }

    /**
     * The only public way to create a tip. Position and alignment are fixed by createCoinTipAt;
     * title and description are optional and stay null unless set.
     */
    public static final class Builder {
        private String title;
        private String description;
        private int x;
        private int y;
        private Align align;

        private Builder() {
        }

        public static Builder createCoinTipAt(int x, int y, Align position) {
            Builder builder = new Builder();
            builder.x = x;
            builder.y = y;
            builder.align = position;
            return builder;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Each call creates a new CoinTipData from the builder's current values, so one builder
         * can produce several tips.
         */
        public CoinTipData build() {
            return new CoinTipData(title, description, x, y, align);
        }
    }
}
