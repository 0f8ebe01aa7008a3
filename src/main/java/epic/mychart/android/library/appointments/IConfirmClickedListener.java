package epic.mychart.android.library.appointments;

/**
 * Told when the patient confirms an offer response dialog, before the response is posted.
 */
public interface IConfirmClickedListener
{
    void confirmClicked();
}
