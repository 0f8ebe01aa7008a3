/*
 * Pairs the Department and Provider read from one slot option. The constructor sets both
 * references once, and the getters return them as they are.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * The provider and department an appointment slot is booked with.
 */
public class Resource
{
    private final Department _department;
    private final Provider _provider;

    public Resource(Department department, Provider provider)
    {
        _department = department;
        _provider = provider;
    }

    public Department getDepartment()
    {
        return _department;
    }

    public Provider getProvider()
    {
        return _provider;
    }
}
