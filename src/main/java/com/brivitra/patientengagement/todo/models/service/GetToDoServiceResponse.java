/*
 * Carries the to-do reply that Gson fills from the JSON keys for appointments, health advisories,
 * tasks and the notification flag. Upcoming orders have no serialized name, so they are filled
 * only through their setter.
 */
package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Order;
import com.brivitra.patientengagement.todo.models.Task;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetToDoServiceResponse
{
    @SerializedName("Appointments")
    private List<Appointment> _appointments = new ArrayList<>();

    @SerializedName("HealthAdvisories")
    private List<HealthAdvisory> _healthAdvisories = new ArrayList<>();

    @SerializedName("Tasks")
    private List<Task> _tasks = new ArrayList<>();

    /**
     * Defaults to true, so the getter reports notifications as on when the reply omits IsNotifOn.
     */
    @SerializedName("IsNotifOn")
    private boolean _isNotifOn = true;

    private List<Order> _upcomingOrders = new ArrayList<>();

    /**
     * Outside code cannot construct this type directly. A reflective reader such as Gson can still
     * call this constructor, so the empty-list and true defaults above apply to each decoded
     * instance.
     */
    private GetToDoServiceResponse(){}

    public List<Appointment> getAppointments()
    {
        return _appointments;
    }

    public void setAppointments(List<Appointment> appointments)
    {
        this._appointments = appointments;
    }

    public List<HealthAdvisory> getHealthAdvisories()
    {
        return _healthAdvisories;
    }

    public void setHealthAdvisories(List<HealthAdvisory> healthAdvisories)
    {
        this._healthAdvisories = healthAdvisories;
    }

    public List<Order> getUpcomingOrders()
    {
        return _upcomingOrders;
    }

    /**
     * Each setter replaces the whole list reference; passing null makes the matching getter return
     * null.
     */
    public void setUpcomingOrders(List<Order> upcomingOrders)
    {
        this._upcomingOrders = upcomingOrders;
    }

    public List<Task> getTasks()
    {
        return _tasks;
    }

    public void setTasks(List<Task> tasks)
    {
        this._tasks = tasks;
    }

    public boolean getIsNotifOn()
    {
        return _isNotifOn;
    }
}
