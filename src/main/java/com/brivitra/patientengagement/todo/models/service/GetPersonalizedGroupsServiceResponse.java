/*
 * Holds the personalized notification groups that Gson reads from the "PersonalizedGroups" key;
 * the list starts empty, so a reply without that key still yields an empty list.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetPersonalizedGroupsServiceResponse
{
    @SerializedName("PersonalizedGroups")
    private List<NotificationGroup> groupList = new ArrayList<>();

    public List<NotificationGroup> getGroupList()
    {
        return groupList;
    }

    public void setGroupList(List<NotificationGroup> groupList)
    {
        this.groupList = groupList;
    }
}
