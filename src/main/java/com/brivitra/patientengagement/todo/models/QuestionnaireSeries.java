package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 *  The QuestionnaireSeries group holds the series answer ID and the questionnaire IDs of a questionnaire series.
 */
public class QuestionnaireSeries implements Parcelable {

    @SerializedName("SeriesAnswerID")
    private String seriesAnswerID;
    @SerializedName("QuestionnaireIDs")
    private List<String> questionnaireIDs;

    /**
     * No-arg constructor used when the object is built from JSON; questionnaireIDs stays null if
     * the JSON has no QuestionnaireIDs.
     */
    public QuestionnaireSeries() {
    }

    /**
     * Read order must mirror writeToParcel: series answer ID, then the ID list.
     */
    public QuestionnaireSeries(Parcel in){
        seriesAnswerID = in.readString();
        questionnaireIDs = new ArrayList<>();
        in.readStringList(questionnaireIDs);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(seriesAnswerID);
        parcel.writeStringList(questionnaireIDs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // This gets the series answer ID, or an empty string if there is none
    public String getSeriesAnswerID(){
        return seriesAnswerID != null ? seriesAnswerID : "";
    }

    // The questionnaire IDs included in this group
    public List<String> getQuestionnaireIDs(){
        return questionnaireIDs;
    }

    public static final Creator<QuestionnaireSeries> CREATOR = new Creator<QuestionnaireSeries>() {
        @Override
        public QuestionnaireSeries createFromParcel(Parcel in) {
            return new QuestionnaireSeries(in);
        }

        @Override
        public QuestionnaireSeries[] newArray(int size) {
            return new QuestionnaireSeries[size];
        }
    };
}
