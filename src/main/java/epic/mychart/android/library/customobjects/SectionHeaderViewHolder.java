package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * A RecyclerView cell that shows a section header. Its layout holds a TextView with the id wp_section_header_title.
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder
{
    private final TextView _titleView;

    public SectionHeaderViewHolder(View itemView)
    {
        super(itemView);
        _titleView = (TextView) itemView.findViewById(R.id.wp_section_header_title);
    }

    /**
     * Shows the title in the header colours.
     * @param title The title of the section.
     * @param context The context.
     */
    public void bindHeader(String title, Context context)
    {
        _titleView.setText(title);
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            _titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        UiUtil.setListHeaderColors(_titleView);
    }
}
