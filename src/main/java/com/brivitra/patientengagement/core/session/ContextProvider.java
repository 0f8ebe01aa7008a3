/*
 * Holds one selected organization plus maps from organization to users, user to patients and
 * patient to encounters, and builds context objects from entries that match by identifier. The
 * update methods fill these maps from the top down, and each needs its parent already resolvable,
 * so updateOrganization must run before updateUser, then updatePatients, then updateEncounters.
 * Every getContext and getContexts call re-resolves each level by identifier through the
 * package-private getters, so a context is built only when the whole chain is currently stored.
 * clearContext empties every level, and the plain HashMaps are read and written without
 * synchronization.
 */
package com.brivitra.patientengagement.core.session;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton class that keeps track of the active organization, its users, patients and encounters,
 * and builds contexts from them.
 */
public class ContextProvider {
    /**
     * Created eagerly when the class loads; with the private constructor below, this is the only
     * instance.
     */
    private static final ContextProvider sContextProvider = new ContextProvider();

    /**
     * Returns the singleton instance of ContextProvider.
     *
     * @return The singleton instance of ContextProvider.
     */
    public static ContextProvider get() {
        return sContextProvider;
    }

    /**
     * The single organization that lookups can resolve: getOrganization compares identifiers only
     * against this object, so any other organization identifier resolves to null.
     */
    private IPEOrganization _organization;
    /**
     * The three maps are keyed by the stored objects themselves, so lookups depend on those
     * objects' equals and hashCode; the code always looks up with the instance pulled from the
     * parent level, for example the _organization object returned by getOrganization.
     */
    private HashMap<IPEOrganization, List<IPEUser>> _users = new HashMap<>();
    private HashMap<IPEUser, List<IPEPatient>> _patients = new HashMap<>();
    private HashMap<IPEPatient, List<IPEEncounter>> _encounters = new HashMap<>();

    private ContextProvider() {
    }

    // Build a context based on if there is an organization selected.
    @Nullable
    public OrganizationContext getContext() {
        // Creates a new OrganizationContext on each call, carrying only the identifier; null while
        // no organization is selected.
        if (_organization != null) {
            return new OrganizationContext(_organization.getIdentifier());
        }
        return null;
    }

    // Build a Context list based on users.
    @Nullable
    public List<UserContext> getContexts(@NonNull IPEOrganization organization) {
        if (organization == null) {
            return null;
        }

        // Re-resolving by identifier lets a different object with the same identifier reach the
        // stored key. Returns null when the organization is unknown or no user list is stored; a
        // stored empty list gives an empty result.
        IPEOrganization pulledOrg = getOrganization(organization.getIdentifier());
        if (pulledOrg != null && _users.containsKey(pulledOrg) && _users.get(pulledOrg) != null) {
            List<UserContext> contexts = new ArrayList<>(_users.get(pulledOrg).size());
            for (IPEUser user : _users.get(pulledOrg)) {
                // Each user is looked up again by identifier, so a listed user whose identifier is
                // null is dropped, because getUser returns null for a null user identifier.
                UserContext context = getContext(pulledOrg, user);
                if (context != null) {
                    contexts.add(context);
                }
            }
            return contexts;
        }
        return null;
    }

    // Build a UserContext based on Org and User.
    @Nullable
    public UserContext getContext(@NonNull IPEOrganization organization, @NonNull IPEUser user) {
        UserContext context = null;
        if (organization != null && user != null) {
            // The context takes its identifiers from the stored objects, not from the arguments.
            IPEOrganization pulledOrg = getOrganization(organization.getIdentifier());
            if (pulledOrg != null) {
                IPEUser pulledUser = getUser(pulledOrg.getIdentifier(), user.getIdentifier());
                if (pulledUser != null) {
                    context = new UserContext(pulledOrg.getIdentifier(), pulledUser.getIdentifier());
                }
            }
        }
        return context;
    }

    // Build a PatientContext based on Org, User, Patient.
    @Nullable
    public PatientContext getContext(@Nullable IPEOrganization organization, @Nullable IPEUser user, @Nullable IPEPatient patient) {
        PatientContext context = null;
        // Any null argument, or any level whose identifier is not stored, yields null.
        if (organization != null && user != null && patient != null) {
            IPEOrganization pulledOrg = getOrganization(organization.getIdentifier());
            if (pulledOrg != null) {
                IPEUser pulledUser = getUser(pulledOrg.getIdentifier(), user.getIdentifier());
                if (pulledUser != null) {
                    IPEPatient pulledPatient = getPatient(pulledOrg.getIdentifier(), pulledUser.getIdentifier(), patient.getIdentifier());
                    if (pulledPatient != null) {
                        context = new PatientContext(pulledOrg.getIdentifier(), pulledUser.getIdentifier(), pulledPatient.getIdentifier());
                    }
                }
            }
        }
        return context;
    }

    // Build a list of PatientContext's based on Org and User.
    @Nullable
    public List<PatientContext> getContexts(IPEOrganization organization, IPEUser user) {
        List<PatientContext> patientContexts = null;
        if (organization != null && user != null) {
            IPEOrganization pulledOrg = getOrganization(organization.getIdentifier());
            if (pulledOrg != null) {
                IPEUser pulledUser = getUser(pulledOrg.getIdentifier(), user.getIdentifier());
                // A null result means the organization or user is unknown or no list is stored,
                // which callers can tell apart from an empty list.
                if (pulledUser != null && _patients.containsKey(pulledUser) && _patients.get(pulledUser) != null) {
                    patientContexts = new ArrayList<>(_patients.get(pulledUser).size());
                    for (IPEPatient patient : _patients.get(pulledUser)) {
                        // Each patient is resolved again by identifier; if two listed patients
                        // share an identifier, getPatient returns the first, and both produce
                        // contexts with the same identifiers.
                        PatientContext pc = getContext(pulledOrg, pulledUser, patient);
                        if (pc != null) {
                            patientContexts.add(pc);
                        }
                    }
                }
            }
        }
        return patientContexts;
    }

    // Build a BedsideContext based on Org, User, Patient, Encounter.
    public BedsideContext getContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        BedsideContext context = null;
        if (organization != null && user != null && patient != null && encounter != null) {
            IPEOrganization pulledOrg = getOrganization(organization.getIdentifier());
            if (pulledOrg != null) {
                IPEUser pulledUser = getUser(pulledOrg.getIdentifier(), user.getIdentifier());
                if (pulledUser != null) {
                    IPEPatient pulledPatient = getPatient(pulledOrg.getIdentifier(), pulledUser.getIdentifier(), patient.getIdentifier());
                    if (pulledPatient != null) {
                        // getEncounter rebuilds the whole chain from identifiers, so it repeats
                        // the organization, user and patient lookups done just above.
                        IPEEncounter pulledEncounter = getEncounter(pulledOrg.getIdentifier(), pulledUser.getIdentifier(), pulledPatient.getIdentifier(), encounter.getIdentifier());
                        if (pulledEncounter != null) {
                            context = new BedsideContext(pulledOrg.getIdentifier(), pulledUser.getIdentifier(), pulledPatient.getIdentifier(), pulledEncounter.getIdentifier());
                        }
                    }
                }
            }
        }
        return context;
    }

    // Build a list of BedsideContext's given org, user, and patient.
    public List<BedsideContext> getContexts(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        List<BedsideContext> bc = null;
        if (organization != null && user != null && patient != null) {
            IPEOrganization pulledOrg = getOrganization(organization.getIdentifier());
            if (pulledOrg != null) {
                IPEUser pulledUser = getUser(pulledOrg.getIdentifier(), user.getIdentifier());
                if (pulledUser != null) {
                    IPEPatient pulledPatient = getPatient(pulledOrg.getIdentifier(), pulledUser.getIdentifier(), patient.getIdentifier());
                    // Only a patient with a stored encounter list gets a list back; otherwise the
                    // result stays null.
                    if (pulledPatient != null && _encounters.containsKey(pulledPatient) && _encounters.get(pulledPatient) != null) {
                        bc = new ArrayList<>(_encounters.get(pulledPatient).size());
                        for (IPEEncounter encounter : _encounters.get(pulledPatient)) {
                            BedsideContext context = getContext(pulledOrg, pulledUser, pulledPatient, encounter);
                            if (context != null) {
                                bc.add(context);
                            }
                        }
                    }
                }
            }
        }
        return bc;
    }

    /**
     * Replacing the organization leaves the map entries of a previous one in place; they stay
     * reachable only if the new object matches them as a map key.
     */
    public void updateOrganization(IPEOrganization organization) {
        _organization = organization;
    }

    /**
     * Does nothing unless the organization matches the selected one. The remove matters when users
     * is null: the organization is then left with no user list at all, rather than keeping the old
     * one.
     */
    public void updateUser(@NonNull IPEOrganization organization, @Nullable List<IPEUser> users) {
        if (organization == null) {
            return;
        }
        IPEOrganization pulledOrg = getOrganization(organization.getIdentifier());
        if (pulledOrg != null) {
            if (_users.containsKey(pulledOrg)) {
                _users.remove(pulledOrg);
            }
            if (users != null) {
                _users.put(pulledOrg, users);
            }
        }
    }

    /**
     * The given list is stored as-is, so later changes the caller makes to it show up in lookups;
     * passing null removes the user's patients.
     */
    public void updatePatients(IPEOrganization organization, IPEUser user, List<IPEPatient> patients) {
        if (organization != null && user != null && getOrganization(organization.getIdentifier()) != null) {
            IPEUser pulledUser = getUser(organization.getIdentifier(), user.getIdentifier());
            if (pulledUser != null) {
                if (_patients.containsKey(pulledUser)) {
                    _patients.remove(pulledUser);
                }
                if (patients != null) {
                    _patients.put(pulledUser, patients);
                }
            }
        }
    }

    /**
     * Both the organization and the user must already resolve; a null encounters list removes the
     * patient's stored encounters.
     */
    public void updateEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient, List<IPEEncounter> encounters) {
        if (organization != null && user != null && patient != null
                && getOrganization(organization.getIdentifier()) != null
                && getUser(organization.getIdentifier(), user.getIdentifier()) != null) {
            IPEPatient pulledPatient = getPatient(organization.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
            if (pulledPatient != null) {
                if (_encounters.containsKey(pulledPatient)) {
                    _encounters.remove(pulledPatient);
                }
                if (encounters != null) {
                    _encounters.put(pulledPatient, encounters);
                }
            }
        }
    }

    /**
     * Existing context objects keep their identifiers but resolve to null until the maps are
     * filled again.
     */
    public void clearContext() {
        _organization = null;
        _users.clear();
        _patients.clear();
        _encounters.clear();
    }

    @Nullable
    IPEOrganization getOrganization(@Nullable String organizationIdentifier) {
        // The identifier is compared only against the one selected organization.
        if (_organization != null && StringUtils.isEqual(organizationIdentifier, _organization.getIdentifier())) {
            return _organization;
        }
        return null;
    }

    @Nullable
    IPEUser getUser(@Nullable String organizationIdentifier, @Nullable String userIdentifier) {
        IPEOrganization organization = getOrganization(organizationIdentifier);
        if (organization != null) {
            // A null user identifier returns null without scanning; otherwise the first user with
            // a matching identifier wins.
            if (userIdentifier != null && _users.containsKey(organization) && _users.get(organization) != null) {
                for (IPEUser user : _users.get(organization)) {
                    if (StringUtils.isEqual(user.getIdentifier(), userIdentifier)) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    List<IPEUser> getUsers(@Nullable IPEOrganization organization) {
        if (organization == null) {
            return null;
        }
        // Swapping the parameter for the stored instance makes the map lookup use the exact key
        // that updateUser stored.
        organization = getOrganization(organization.getIdentifier());
        if (organization != null) {
            return _users.get(organization);
        }
        return null;
    }

    @Nullable
    List<IPEPatient> getPatients(@Nullable IPEOrganization organization, @Nullable IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }
        organization = getOrganization(organization.getIdentifier());
        if (organization != null) {
            user = getUser(organization.getIdentifier(), user.getIdentifier());
            if (user != null) {
                return _patients.get(user);
            }
        }
        return null;
    }

    @Nullable
    IPEPatient getPatient(@Nullable String organizationIdentifier, @Nullable String userIdentifier, @Nullable String patientIdentifier) {
        // getPatients returns null if either the organization or the user fails to resolve; then a
        // linear scan returns the first patient with a matching identifier.
        List<IPEPatient> patients = getPatients(getOrganization(organizationIdentifier), getUser(organizationIdentifier, userIdentifier));
        if (patients != null) {
            for (IPEPatient patient : patients) {
                if (StringUtils.isEqual(patient.getIdentifier(), patientIdentifier)) {
                    return patient;
                }
            }
        }
        return null;
    }

    @Nullable
    List<IPEEncounter> getEncounters(@Nullable IPEOrganization organization, @Nullable IPEUser user, @Nullable IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }
        organization = getOrganization(organization.getIdentifier());
        if (organization != null) {
            if (getUser(organization.getIdentifier(), user.getIdentifier()) != null) {
                patient = getPatient(organization.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
                if (patient != null) {
                    return _encounters.get(patient);
                }
            }
        }
        return null;
    }

    @Nullable
    IPEEncounter getEncounter(@Nullable String orgID, @Nullable String userID, @Nullable String patientID, @Nullable String encounterID) {
        // Composes three lookups that each re-resolve from identifiers, so one call repeats
        // several linear scans over the stored lists.
        List<IPEEncounter> encounters = getEncounters(getOrganization(orgID), getUser(orgID, userID), getPatient(orgID, userID, patientID));
        if (encounters != null) {
            for (IPEEncounter encounter : encounters) {
                if (StringUtils.isEqual(encounter.getIdentifier(), encounterID)) {
                    return encounter;
                }
            }
        }

        return null;
    }
}
