/*
 * Holds one followable category as an id, a label and an activated flag. User keeps a list of
 * these, and User.getCategoryIds reads only the ids.
 */
package com.samsung.samsungupick.models;

/**
 * An offer category the user can follow; stored with the user.
 */
public class Category {

    private int id;

    private String label;

    private boolean activated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
