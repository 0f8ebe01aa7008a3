/*
 * Base menu entry holding an id, reported on click, and whether the row responds to clicks.
 */
package com.brivitra.templategenericandroid;

public class MenuOption {
    int mId;
    boolean mClickable;

    public MenuOption(int id, boolean clickable){
        mId = id;
        mClickable = clickable;
    }

    public int getId(){
        return mId;
    }

    public boolean isClickable(){
        return mClickable;
    }
}
