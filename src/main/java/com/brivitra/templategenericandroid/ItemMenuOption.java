/*
 * Menu entry shown as a regular row: an image, a header, an optional subheader, whether the image
 * sits inside a border, and an alert count. Its four constructors cover the combinations of the
 * border flag and the count.
 */
package com.brivitra.templategenericandroid;

import android.graphics.drawable.Drawable;

public class ItemMenuOption extends MenuOption {

    Drawable mDrawable;
    String mHeader;
    String mSubheader;
    boolean mDrawableWithBorder;
    int mAlertCount;

    /**
     * Without a count, mAlertCount stays at the int default of 0, which the adapter treats as no
     * badge; the border defaults to on.
     */
    public ItemMenuOption(int id, boolean clickable, Drawable drawable, String header, String subheader){
        super(id, clickable);
        mDrawable = drawable;
        mHeader = header;
        mSubheader = subheader;
        mDrawableWithBorder = true;
    }

    public ItemMenuOption(int id, boolean clickable, Drawable drawable, String header, String subheader, int alertCount){
        super(id, clickable);
        mDrawable = drawable;
        mHeader = header;
        mSubheader = subheader;
        mDrawableWithBorder = true;
        mAlertCount = alertCount;
    }

    /**
     * Passing false for drawableWithBorder makes the adapter show the drawable in the border slot
     * and hide the inner image.
     */
    public ItemMenuOption(int id, boolean clickable, Drawable drawable, String header, String subheader, boolean drawableWithBorder){
        super(id, clickable);
        mDrawable = drawable;
        mHeader = header;
        mSubheader = subheader;
        mDrawableWithBorder = drawableWithBorder;
    }

    public ItemMenuOption(int id, boolean clickable, Drawable drawable, String header, String subheader, boolean drawableWithBorder, int alertCount){
        super(id, clickable);
        mDrawable = drawable;
        mHeader = header;
        mSubheader = subheader;
        mDrawableWithBorder = drawableWithBorder;
        mAlertCount = alertCount;
    }

    public Drawable getDrawable(){
        return mDrawable;
    }

    public String getHeader(){
        return mHeader;
    }

    public String getSubheader(){
        return mSubheader;
    }

    public boolean hasDrawableWithBorder(){
        return mDrawableWithBorder;
    }

    public int getAlertCount(){
        return mAlertCount;
    }
}
