/*
 * Carries a group name and an integer weight, set once by the constructor and read through two
 * getters. Java serialization goes through the private writeObject and readObject hooks, which
 * write the group as an object and then the weight as an int.
 */
package com.rentatix.aurasmasdk;

import com.rentatix.aurasmasdk.util.JacksonConstructable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class TrackingInfo extends JacksonConstructable implements Serializable {

    public static final long serialVersionUID = 9837535000007L;

    private String group;
    private int weight;

    protected TrackingInfo(String group, Integer weight) {

        this.group = group;
        // A null weight defaults to 1, so new TrackingInfo("g", null) reports getWeight() == 1.
        this.weight = (weight == null) ? 1 : weight;
    }

    public String getGroup() {

        return this.group;
    }

    public int getWeight() {

        return this.weight;
    }

    /**
     * Custom serialisation writing the group and weight.
     *
     * @param output
     * @throws java.io.IOException
     */
    private void writeObject(ObjectOutputStream output) throws IOException {

        output.writeObject(this.group);
        output.writeInt(this.weight);
    }

    /**
     * Custom deserialisation reading the group and weight.
     *
     * @param input
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {

        // Reads must mirror the order used in writeObject, group then weight, or the stream is
        // misread.
        this.group = (String) input.readObject();
        this.weight = input.readInt();
    }

    @Override
    public String toString() {

        return this.getClass().toString() + " {\n" +
                " group: " + this.group + "\n" +
                " weight: " + this.weight + "\n" +
                "}";
    }
}
