/*
 * Turns a map of state name to web servers into the parallel lists an expandable list needs. State
 * names are sorted with a case-insensitive collator for the default locale. States with no servers
 * are dropped, so groups.get(i) always labels children.get(i). Child rows are inflated from one
 * layout and filled by WebserverCellHandler; group rows keep their title view in the tag for
 * reuse.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An adapter for presenting an expandable list of web servers grouped by state.
 *
 */
public class WebServerExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final int layoutId;
    private final WebserverCellHandler handler;
    /**
     * Parallel to groups: entry i holds the servers of group i, copied in the input list's order.
     */
    private final List<ArrayList<WebServer>> children;
    private final List<String> groups;

    /**
     * Constructor
     * @param context The application context.
     * @param input The map of WebServer objects grouped by state.
     */
    public WebServerExpandableListAdapter(final Context context, final Map<String, ? extends List<WebServer>> input) {
        children = new ArrayList<>();
        groups = new ArrayList<>();

        this.context = context;
        layoutId = R.layout.wp_web_server_list_item;
        handler = new WebserverCellHandler();

        // Put the groups in alphabetical order
        final ArrayList<String> sortedStates = new ArrayList<>(input.keySet());
        // Canonical decomposition plus SECONDARY strength ignores case but not accents, so "ohio"
        // and "Ohio" compare equal; the stable sort keeps their key-set order.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.SECONDARY); // Ignore case
        Collections.sort(sortedStates, collator);

        // Add each nonempty group with its servers
        for (final String state : sortedStates) {
            final List<WebServer> servers = input.get(state);

            // Skipping empty lists here keeps groups and children the same length and
            // index-aligned.
            if (servers.isEmpty()) {
                continue;
            }

            // Read before the add, so it is the new group's position.
            final int index = children.size();
            children.add(new ArrayList<WebServer>());
            groups.add(state);

            for (final WebServer ws : servers) {
                children.get(index).add(ws);
            }
        }
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Ids come from hashCode; hasStableIds returns false, so the list does not rely on them
        // staying stable.
        return children.get(groupPosition).get(childPosition).hashCode();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
                             View convertView, final ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when there is no recycled view to refill.
            convertView = li.inflate(layoutId, null);
        }

        handler.setView(convertView, children.get(groupPosition).get(childPosition));

        return convertView;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groups.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             final ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.wp_expandable_list_group, parent, false);
            // The title view is cached in the tag so reused group rows skip the lookup.
            convertView.setTag(convertView.findViewById(R.id.ExpandableListGroup_Title));
        }

        final TextView groupName = (TextView) convertView.getTag();
        groupName.setText(groups.get(groupPosition));

        // Right alignment is applied only when the resource flag marks a right-to-left layout.
        final boolean isRightAlign = context.getResources().getBoolean(R.bool.wp_is_right_to_left);

        if (isRightAlign) {
            groupName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }
}
