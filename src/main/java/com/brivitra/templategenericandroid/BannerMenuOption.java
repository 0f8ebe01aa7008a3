/*
 * Menu entry shown as a banner, carrying an image and a message on top of the id and clickable
 * flag from MenuOption.
 */
package com.brivitra.templategenericandroid;

import android.graphics.drawable.Drawable;

public class BannerMenuOption extends MenuOption{

    Drawable mDrawable;
    String mMessage;

    public BannerMenuOption(int id, boolean clickable, Drawable drawable, String message){
        super(id, clickable);
        mDrawable = drawable;
        mMessage = message;
    }

    public Drawable getDrawable(){
        return mDrawable;
    }

    public String getMessage(){
        return mMessage;
    }

}
