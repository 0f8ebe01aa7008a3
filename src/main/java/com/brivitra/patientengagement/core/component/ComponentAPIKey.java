package com.brivitra.patientengagement.core.component;

/**
 * Enum types for components that we can get API for.
 * To reference to a IComponentAPI, use this enum type. To register a IComponentAPI, use this enum type.
 */
public enum ComponentAPIKey {
    /**
     * Each key maps to at most one IComponentAPI in ComponentAPIProvider, and that mapping cannot
     * be replaced.
     */
    MyChartRef,
    ShareEverywhere,
    ToDo,
    Questionnaire,
    Education,
    Appointment,
    TrackMyHealth,
    Message,
    MyChartNow;
}
