/*
 * Feeds a RecyclerView with a list of menu options, choosing a banner layout or an item layout for
 * each entry. getItemViewType maps each option to a ViewType int, onCreateViewHolder turns that
 * int back into the matching holder, and onBindViewHolder fills the holder and, for clickable
 * options, reports the option's id to the listener. The list is held by reference and replaced
 * wholesale by updateOptions, which redraws every row.
 */
package com.brivitra.templategenericandroid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ClickableViewHolder>{

    List<MenuOption> mMenuOptions;
    Context mContext;
    MenuOptionListener mMenuOptionListener;

    public interface MenuOptionListener{
        void onMenuOptionClicked(int id);
    }

    /**
     * The option list starts null, so getItemCount reports zero until updateOptions is called.
     */
    public MenuAdapter(Context context, MenuOptionListener menuOptionListener){
        mMenuOptionListener = menuOptionListener;
        mContext = context;
    }

    /**
     * The list is not copied, and the adapter is not told of later changes to it unless this
     * method is called again.
     */
    public void updateOptions(List<MenuOption> menuOptions){
        mMenuOptions = menuOptions;
        notifyDataSetChanged();
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ClickableViewHolder viewHolder;

        // The int came from getItemViewType, so Banner (0) gets the image banner layout and Item
        // (1) the menu option layout.
        switch(ViewType.fromInt(viewType)){
            case Banner:
                viewHolder = new ImageBannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_image, parent, false));
                break;
            case Item:
            default:
                viewHolder = new MenuOptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_option, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ClickableViewHolder holder, int position) {

        final MenuOption menuOption = mMenuOptions.get(position);

        // Holders are recycled, so the old click listener is cleared first; otherwise a
        // non-clickable option could keep the listener of the option the holder last showed.
        holder.setOnClickListener(null);

        // The cast to ImageBannerViewHolder holds because getItemViewType gives every
        // BannerMenuOption the Banner type.
        if(menuOption instanceof BannerMenuOption) {
            BannerMenuOption bannerMenuOption = (BannerMenuOption)menuOption;
            ((ImageBannerViewHolder)holder).setUpBanner(bannerMenuOption);
        }
        else if(menuOption instanceof ItemMenuOption){
            ((MenuOptionViewHolder)holder).setUpMenuOption((ItemMenuOption)menuOption);
        }

        // The listener captures the final menuOption, so a click reports the id of the option
        // bound here; a null MenuOptionListener makes clicks do nothing.
        if(menuOption.isClickable()){
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMenuOptionListener != null) {
                        mMenuOptionListener.onMenuOptionClicked(menuOption.getId());
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Anything that is not a BannerMenuOption, including a plain MenuOption, gets the Item
        // type; onBindViewHolder then sets no content for a plain MenuOption.
        MenuOption menuOption = mMenuOptions.get(position);
        if(menuOption instanceof BannerMenuOption){
            viewType = ViewType.Banner.getValue();
        }
        else{
            viewType = ViewType.Item.getValue();
        }
        return viewType;
    }


    @Override
    public int getItemCount() {
        int itemCount = 0;
        if(mMenuOptions != null){
            itemCount = mMenuOptions.size();
        }
        return itemCount;
    }

    public enum ViewType{
        Banner(0), Item(1);

        private final int mValue;
        ViewType(int value){
            mValue = value;
        }

        public int getValue(){
            return mValue;
        }

        /**
         * Linear search over the two values; for example 1 returns Item, while 5 matches nothing
         * and returns Banner.
         */
        public static ViewType fromInt(int viewType){
            for (ViewType vT : values()) {
                if (vT.getValue() == viewType) {
                    return vT;
                }
            }

            //Return banner if a view type isn't found
            return Banner;
        }
    }

    public abstract class ClickableViewHolder extends RecyclerView.ViewHolder{

        View view;

        public ClickableViewHolder(View view) {
            super(view);
            this.view = view;
        }

        public void setOnClickListener(View.OnClickListener listener){
            view.setOnClickListener(listener);
        }
    }

    private class ImageBannerViewHolder extends ClickableViewHolder {

        ImageView bannerImage;
        TextView bannerTextView;

        public ImageBannerViewHolder(View view) {
            super(view);
            bannerImage = (ImageView) view.findViewById(R.id.bannerImage);
            bannerTextView = (TextView) view.findViewById(R.id.bannerTextView);
        }

        public void setUpBanner(BannerMenuOption menuOption){
            bannerImage.setImageDrawable(menuOption.getDrawable());
            bannerTextView.setText(menuOption.getMessage());
        }
    }

    private class MenuOptionViewHolder extends ClickableViewHolder{

        ImageView itemBorder;
        ImageView itemImage;
        TextView itemHeaderTextView;
        TextView itemSubheaderTextView;
        FrameLayout alertFrame;
        TextView tvAlertCount;

        public MenuOptionViewHolder(View view) {
            super(view);
            itemBorder = (ImageView) view.findViewById(R.id.itemBorder);
            itemImage = (ImageView) view.findViewById(R.id.itemImage);
            itemHeaderTextView = (TextView) view.findViewById(R.id.itemHeaderTextView);
            itemSubheaderTextView = (TextView) view.findViewById(R.id.itemSubheaderTextView);
            alertFrame = (FrameLayout) view.findViewById(R.id.alertFrame);
            tvAlertCount = (TextView) view.findViewById(R.id.tvAlertCount);
        }

        public void setUpMenuOption(ItemMenuOption menuOption){

            // Setting the item's border and image drawable
            if(menuOption.hasDrawableWithBorder()) {
                // theme_circle goes in the border view with the option's drawable inside it; in
                // the else branch the drawable takes the border view's place and the inner image
                // is set to GONE so it takes no space.
                itemBorder.setImageDrawable(itemBorder.getContext().getResources().getDrawable(R.drawable.theme_circle));
                itemImage.setImageDrawable(menuOption.getDrawable());
                itemImage.setVisibility(View.VISIBLE);
            }
            else{
                itemBorder.setImageDrawable(menuOption.getDrawable());
                itemImage.setVisibility(View.GONE);
            }

            // Setting the headers
            itemHeaderTextView.setText(menuOption.getHeader());

            // The subheader is hidden only when null, so an empty string still leaves the view
            // visible; clearing the text on hide keeps a recycled row from holding an old
            // subheader.
            if(menuOption.getSubheader() != null){
                itemSubheaderTextView.setVisibility(View.VISIBLE);
                itemSubheaderTextView.setText(menuOption.getSubheader());
            }
            else{
                itemSubheaderTextView.setVisibility(View.GONE);
                itemSubheaderTextView.setText("");
            }
            //Setting the alert count
            if(menuOption.getAlertCount() > 0) {
                // Counts of zero or below hide the badge; for example 3 shows the text "3".
                alertFrame.setVisibility(View.VISIBLE);
                tvAlertCount.setText(""+menuOption.getAlertCount());
            }
            else{
                alertFrame.setVisibility(View.GONE);
            }
        }
    }
}
