/*
 * Holds a group number and group name, set once in the constructor and exposed through getters
 * only; either value may be null.
 */
package com.calvodex.erp.server.gathering.owa;

public class Attribute {

    private Integer groupNumber = null;
    private String groupName = null;

    public Attribute(Integer groupNumber, String groupName) {
        this.groupNumber = groupNumber;
        this.groupName = groupName;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the groupNumber
     */
    public Integer getGroupNumber() {
        return groupNumber;
    }

}
