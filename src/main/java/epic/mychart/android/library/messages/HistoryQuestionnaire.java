package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.sharedmodel.Questionnaire;

/**
 * A history questionnaire attached to an appointment. It has the same content as a general
 * {@link Questionnaire}, parsed from a HistoryQuestionnaire element.
 */
public class HistoryQuestionnaire extends Questionnaire
{
    public HistoryQuestionnaire()
    {
        super();
    }

    public HistoryQuestionnaire(Parcel in)
    {
        super(in);
    }

    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>()
    {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel source)
        {
            return new HistoryQuestionnaire(source);
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size)
        {
            return new HistoryQuestionnaire[size];
        }
    };
}
