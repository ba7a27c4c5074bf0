/*
 * A named filter option with a selected flag that starts false; setName returns the item for
 * chaining.
 */
package app.models;

public class FilterItem {
    private String name;
    private boolean selected = false;

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public FilterItem setName(String name) {
        this.name = name;
        return this;
    }
}
