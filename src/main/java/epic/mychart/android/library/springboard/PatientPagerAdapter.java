package epic.mychart.android.library.springboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import epic.mychart.android.library.utilities.Session;

/**
 * An adapter class used the view all patients in their own fragments
 */
public class PatientPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Amount of patients currently active
	 */
	private int _patientCount;

	/**
	 * Standard constructor
	 *
	 * @param patientCount Amount of patients used to build the fragments
	 * @param fm The fragment manager that will interact with this adapter
	 */
	public PatientPagerAdapter(int patientCount, FragmentManager fm) {
		super(fm);
		// getCount always returns this value; the adapter does not follow later changes to the
		// session's patients.
		_patientCount = patientCount;
	}

	@Override
	public Fragment getItem(int position) {
		// The position is used directly as the session patient index, so it must be below the
		// count given to the constructor.
		return PatientFragment.newInstance(Session.getPatientAtIndex(position));
	}

	@Override
	public int getCount() {
		return _patientCount;
	}
}
