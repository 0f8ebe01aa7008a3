package epic.mychart.android.library.general;

/**
 * Which legal text, if any, the user must accept after logging in. The server sends the name in
 * the ShowTerms element of the authenticate response.
 */
public enum TermsConditionsEnum {
    /**
     * Nothing to accept.
     */
    NONE,
    /**
     * The user has never accepted the terms and conditions.
     */
    NEWTERMS,
    /**
     * The terms and conditions changed since the user last accepted them.
     */
    UPDATEDTERMS,
    /**
     * Only the proxy disclaimer must be accepted.
     */
    PROXYDISCLAIMERONLY
}
