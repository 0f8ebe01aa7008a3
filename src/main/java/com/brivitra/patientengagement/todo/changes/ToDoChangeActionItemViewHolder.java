/*
 * Builds one row view from a fixed layout and fills it from an element of type T, with subclasses
 * supplying the title, details text and icon. The constructor inflates the row once and caches its
 * three child views. bindView then asks the three abstract hooks for content, hides the details
 * view when its text is blank, and tints the icon with the organization theme color. Callers take
 * the row from getBaseView and add it to their own container.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

public abstract class ToDoChangeActionItemViewHolder<T> {
    private View _base;
    private TextView _title;
    private TextView _details;
    private ImageView _icon;

    public ToDoChangeActionItemViewHolder(Context context) {
        // The row is inflated with no parent and is not attached, so a caller must add
        // getBaseView() to a container before it shows.
        _base = LayoutInflater.from(context).inflate(R.layout.wp_todo_change_action_item, null, false);
        _title = _base.findViewById(R.id.wp_todo_change_name);
        _details = _base.findViewById(R.id.wp_todo_change_details);
        _icon = _base.findViewById(R.id.wp_todo_change_icon);
    }

    public abstract String getTitleText(Context context, T element);

    public abstract String getDetailsText(Context context, T element);

    public abstract Drawable getIcon(Context context, T element);

    public View getBaseView() {
        return this._base;
    }

    public void bindView(T element){
        _title.setText(getTitleText(_title.getContext(),element));

        String detailsText = getDetailsText(_details.getContext(),element);
        // Blank or whitespace-only details collapse the view with GONE so it takes no space. The
        // else branch restores VISIBLE because the same holder could be bound again.
        if (StringUtils.isNullOrWhiteSpace(detailsText)){
            _details.setVisibility(View.GONE);
        }
        else{
            _details.setVisibility(View.VISIBLE);
            _details.setText(detailsText);
        }

        // The icon is set only when the global context, its organization and its theme all exist.
        // Otherwise getIcon is never called and the image view keeps its layout content.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null &&
                ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            int tintColor = ContextProvider.get().getContext().getOrganization().getTheme().getTintColor();
            _icon.setImageDrawable(ToDoUtil.UIUtil.makeTintedDrawable(getIcon(_icon.getContext(),element),tintColor));
        }
    }
}
