package epic.mychart.android.library.sharedmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class to pass back data and failedOrgs from web service
 */

public class WebServiceResponse {
    private String _data = "";
    private List<OrganizationInfo> _failedOrgs = new ArrayList<>();

    public void setData(String value) {
        _data = value;
    }

    /**
     * Stores the given list itself. A null replaces the empty default, and getFailedOrgs() then
     * returns null.
     */
    public void setFailedOrgs(List<OrganizationInfo> orgs) {
        _failedOrgs = orgs;
    }

    public String getData() {
        return _data;
    }


    /**
     * Gets the list of orgs that failed to return data.
     *
     *
     */
    public List<OrganizationInfo> getFailedOrgs() {
        return _failedOrgs;
    }
}
