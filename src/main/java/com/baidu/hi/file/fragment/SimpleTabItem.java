/*
 * Immutable tab item that returns its title as the label, its selectedIcon value as the corner
 * radius and its unselectedIcon value as the stroke color.
 */
package com.baidu.hi.file.fragment;

public class SimpleTabItem implements RoundTextConfig{
    private final String title;
    private final int selectedIcon;
    private final int unselectedIcon;
    
    public SimpleTabItem(String title, int selectedIcon, int unselectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unselectedIcon = unselectedIcon;
    }


    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public int getCornerRadius() {
        return selectedIcon;
    }


    @Override
    public int getStrokeColor() {
        return unselectedIcon;
    }
}
