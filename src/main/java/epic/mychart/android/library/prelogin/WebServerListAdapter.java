package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.ListItemAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * <p>ListAdapter class for the list of organizations, which uses WebserverCellHandler to populate each
 * list item individually.</p>
 */
public class WebServerListAdapter extends ListItemAdapter<WebServer> {
    private final ArrayList<WebServer> _webServers;
    private final ArrayList<WebServer> _displayed;
    private final WebserverCellHandler _handler;
    private final Context _context;
    private final boolean _filterable;

    /**
     * Default constructor.
     *
     * @param context    The context in which our resources exist.
     * @param webServers The ArrayList of the organizations to display.
     * @param filterable Whether or not to enable the getFilter() method.
     */
    public WebServerListAdapter(Context context, ArrayList<WebServer> webServers, boolean filterable) {
        // The same list object goes to the base adapter and to _displayed, so every clear and
        // addAll on _displayed also changes the caller's list.
        super(context, R.layout.wp_web_server_list_item, webServers);
        _displayed = webServers;
        // Unfiltered snapshot that every filter pass reads from. It is null when the adapter is
        // not filterable, so refreshBackingList must only be called on a filterable adapter.
        _webServers = filterable ? (new ArrayList<>(_displayed)) : null;
        _context = context;
        _filterable = filterable;
        _handler = new WebserverCellHandler();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If the view is null, inflate a layout describing the list item.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wp_web_server_list_item, null);
        }

        // Delegate to the handler to set up the view
        setView(position, _displayed.get(position), convertView);
        return convertView;
    }

    @Override
    public int getCount() {
        return _displayed.size();
    }

    @Override
    public Filter getFilter() {
        if (!_filterable) {
            // Callers must handle a null filter when filtering was turned off in the constructor.
            return null;
        }

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A LinkedHashSet keeps the order in which matches are added, so the tier ordering
                // below survives into the displayed list.
                final LinkedHashSet<WebServer> resultsSet = new LinkedHashSet<>();

                // A blank or whitespace-only query restores the full backing list.
                if (StringUtils.isNullOrWhiteSpace(constraint.toString())) {
                    resultsSet.addAll(_webServers);
                } else {
                    // Trimming and upper-casing with Locale.US keeps the query the same whatever
                    // the device locale is.
                    getFilteredResults(constraint.toString().trim().toUpperCase(Locale.US), resultsSet);
                }

                results.values = resultsSet;
                results.count = resultsSet.size();

                return results;
            }

            private void getFilteredResults(String constraint, LinkedHashSet<WebServer> resultsSet) {
                // Stays -1 for any non-numeric query, which sends it to the text search.
                int intParse = -1;
                try {
                    intParse = Integer.parseInt(constraint);
                } catch (NumberFormatException ignored) {
                    // IGNORED
                }

                // A positive number of 2 to 5 characters is read as a zip prefix, and its first
                // two digits index _zipArray. For example, "53703" gives index 53, "wisconsin",
                // and "02134" gives index 2. Single digits, "00", and numbers of 6 or more
                // characters use the text search instead.
                if (intParse > 0 && constraint.length() > 1 && constraint.length() < 6) {
                    filterByZip(Integer.parseInt(constraint.substring(0, 2)), resultsSet);
                } else {
                    filterByContraints(constraint, resultsSet);
                }
            }

            // Each server lands in at most one tier, and NO_MATCH servers are left out.
            private void filterByContraints(String constraint, LinkedHashSet<WebServer> resultsSet) {
                ArrayList<WebServer> exactMatches = new ArrayList<>();
                ArrayList<WebServer> fullWordMatches = new ArrayList<>();
                ArrayList<WebServer> partialMatches = new ArrayList<>();
                WebServer.CustomerSearchRank rank;

                for (WebServer webServer : _webServers) {
                    rank = webServer.searchText(constraint);
                    switch (rank) {
                        case EXACT_MATCH:
                            exactMatches.add(webServer);
                            break;
                        case FULL_WORD_MATCH:
                            fullWordMatches.add(webServer);
                            break;
                        case PARTIAL_WORD_MATCH:
                            partialMatches.add(webServer);
                            break;
                        // No match, do nothing
                        case NO_MATCH:
                        default:
                            break;
                    }
                }

                // Order matters: exact matches come first, then full-word matches, then partial
                // matches.
                resultsSet.addAll(exactMatches);
                resultsSet.addAll(fullWordMatches);
                resultsSet.addAll(partialMatches);
            }

            private void filterByZip(int index, LinkedHashSet<WebServer> resultsSet) {
                // Entries are lower-case state names separated by commas. A location matches only
                // if its whole lower-cased text equals one of these names.
                String[] zipStrings = _zipArray[index].split(",");
                boolean found;
                for (WebServer webServer : _webServers) {
                    // Servers without a locations array never match a zip query.
                    if (webServer.getLocationsArray() != null) {
                        found = false;
                        // Case-insensitive comparison
                        for (String location : webServer.getLocationsArray()) {
                            String localCaseInsensitiveString = location.toLowerCase(Locale.US);
                            for (String z : zipStrings) {
                                if (z.equals(localCaseInsensitiveString)) {
                                    resultsSet.add(webServer);
                                    found = true;
                                    break;
                                }
                            }
                            // Stop scanning this server's locations once one has matched.
                            if (found) {
                                break;
                            }
                        }
                    }
                }

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // If there are no results, the displayed list is left empty.
                _displayed.clear();
                if (results != null && results.values != null) {
                    //noinspection unchecked
                    _displayed.addAll((Collection<WebServer>) results.values);
                }
                WebServerListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void setView(int position, WebServer webServer, View convertView) {
        _handler.setView(convertView, webServer);
    }

    /**
     * Move an item in the list to another position in the list
     *
     * @param oldPosition Original position
     * @param newPosition New position
     */
    public void moveItem(int oldPosition, int newPosition) {
        // Swap items in the list using the new and old positions
        if (oldPosition < newPosition) {
            // Moves the item by adjacent swaps, which shifts the items in between by one. For
            // example, 1 to 4 swaps (1,2), (2,3) and (3,4). Equal positions do nothing.
            for (int i = 0; Math.abs(i) < Math.abs(newPosition - oldPosition); i++) {
                Collections.swap(_displayed, oldPosition + i, oldPosition + i + 1);
            }

        } else {
            // Moving up counts i down. For example, 4 to 1 swaps (4,3), (3,2) and (2,1).
            for (int i = 0; Math.abs(i) < Math.abs(newPosition - oldPosition); i--) {
                Collections.swap(_displayed, oldPosition + i, oldPosition + i - 1);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Set the edit mode of the edit menu for each of the list items.
     *
     * @param editMode The current edit mode of the edit menu for this list.
     */
    public void setEditMode(boolean editMode) {
        _handler.setEditMode(editMode);
    }

    /**
     * Set a drag indicator for an organization within the list.
     *
     * @param position The position to set a drag indicator for.
     */
    public void setDraggingPosition(int position) {
        // The dragged row is tracked by org ID rather than position, so the hidden row follows the
        // item as moveItem swaps it.
        _handler.setDragging(_displayed.get(position).getOrgId());
    }

    /**
     * Clear the drag indicator for all organizations in the list.
     */
    public void clearDragging() {
        _handler.setDragging("");
    }

    /**
     * Change the ArrayList we are using as a datasource for our list.
     *
     * @param webServers The new ArrayList to use as a data source.
     */
    public void changeDisplayed(ArrayList<WebServer> webServers) {
        // Only the displayed list changes. The filter's backing list keeps its old contents until
        // refreshBackingList is called.
        _displayed.clear();
        _displayed.addAll(webServers);
        notifyDataSetChanged();
    }

    /**
     * Refresh the backing list for the filter if applicable.
     */
    public void refreshBackingList(Collection<? extends WebServer> webServers) {
        // Refresh the backing list so the filter stays valid.
        _webServers.clear();
        // This does not change what is displayed until the next filter pass.
        _webServers.addAll(webServers);
    }

    // State names indexed by the first two digits of a zip code (00 through 99)
    private static final String[] _zipArray = {
            "territories",
            "massachusetts",
            "massachusetts,rhode island",
            "maine,new hampshire",
            "maine",
            "massachusetts,vermont",
            "connecticut,new york",
            "new jersey",
            "new jersey",
            "military",
            "new york",
            "new york",
            "new york",
            "new york",
            "new york",
            "pennsylvania",
            "pennsylvania",
            "pennsylvania",
            "pennsylvania",
            "delaware,pennsylvania",
            "washington dc,maryland,virginia",
            "maryland",
            "virginia",
            "virginia",
            "virginia,west virginia",
            "west virginia",
            "west virginia",
            "north carolina",
            "north carolina",
            "south carolina",
            "georgia",
            "georgia",
            "florida",
            "florida",
            "florida",
            "alabama",
            "alabama",
            "tennessee",
            "mississippi,tennessee",
            "georgia,mississippi",
            "kentucky",
            "kentucky",
            "kentucky",
            "ohio",
            "ohio",
            "ohio",
            "indiana",
            "indiana",
            "michigan",
            "michigan",
            "iowa",
            "iowa",
            "iowa",
            "wisconsin",
            "wisconsin",
            "minnesota",
            "minnesota",
            "south dakota",
            "north dakota",
            "montana",
            "illinois",
            "illinois",
            "illinois",
            "missouri",
            "missouri",
            "missouri",
            "kansas",
            "kansas",
            "nebraska",
            "nebraska",
            "louisiana",
            "arkansas",
            "arkansas,louisiana",
            "oklahoma,texas",
            "oklahoma",
            "texas",
            "texas",
            "texas",
            "texas",
            "texas",
            "colorado",
            "colorado",
            "wyoming",
            "idaho,wyoming",
            "utah",
            "arizona",
            "arizona",
            "new mexico",
            "nevada,new mexico,texas",
            "nevada",
            "california",
            "california",
            "california",
            "california",
            "california",
            "california",
            "california,hawaii",
            "oregon",
            "washington",
            "alaska,washington"
    };
}
