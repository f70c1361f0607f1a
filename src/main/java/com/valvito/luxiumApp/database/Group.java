/*
 * Mutable holder for one GroupTable row; the id defaults to -1 and the name to empty.
 */
package com.valvito.luxiumApp.database;

public class Group {

    public int groupId;
    public String groupName;

    public Group() {
        this.groupId = -1;
        this.groupName = "";
    }
}
