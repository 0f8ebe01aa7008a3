package epic.mychart.android.library.appointments;

/**
 * The way the patient can schedule appointments: in the app's own screens, through the web
 * scheduling pages, or not at all.
 */
public enum SchedulingType
{
    NATIVE,
    WEB,
    UNALLOWED
}
