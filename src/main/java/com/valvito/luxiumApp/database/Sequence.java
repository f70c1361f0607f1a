/*
 * Mutable holder for a sequence id and name, which default to -1 and an empty string.
 */
package com.valvito.luxiumApp.database;

public class Sequence {

    public int sequenceId;
    public String sequenceName;

    public Sequence() {
        this.sequenceId = -1;
        this.sequenceName = "";
    }
}
