package epic.mychart.android.library.billing;

/**
 * Whether the patient gets paper statements or is signed up for paperless billing. The ID is what
 * the server sends and is sent back as the new status.
 */
public enum PaperlessStatus {
    NotSignedUp("0"),
    SignedUp("1"),
    Declined("2");

    private final String _id;

    PaperlessStatus(String id) {
        _id = id;
    }

    public String getID() {
        return _id;
    }

    /**
     * @return The status with the given ID, or {@link #NotSignedUp} for an ID the app does not know.
     */
    static PaperlessStatus fromID(String id) {
        for (PaperlessStatus status : values()) {
            if (status._id.equals(id == null ? null : id.trim())) {
                return status;
            }
        }
        return NotSignedUp;
    }
}
