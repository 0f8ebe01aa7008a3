package epic.mychart.android.library.testresults;

//
// How far a Test component's value is out of its reference range, from its flag ("A" abnormal,
// "AA" panic, anything else normal).
//
public enum TestComponentFlagType
{
	Normal,
	Abnormal,
	Panic
}
