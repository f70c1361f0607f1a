/*
 * Mutable holder for an item's id, color text, duration, transition and sequence id; ids default
 * to -1, color to empty, and duration and transition to zero.
 */
package com.valvito.luxiumApp.database;

public class SequenceItem {

    public int sequenceItemId;
    public String sequenceItemColor;
    public double sequenceItemDuration;
    public int sequenceItemTransition;
    public int sequenceItemSequenceId;

    public SequenceItem() {
        this.sequenceItemId = -1;
        this.sequenceItemColor = "";
        this.sequenceItemDuration = 0.0;
        sequenceItemTransition = 0;
        this.sequenceItemSequenceId = -1;
    }
}
