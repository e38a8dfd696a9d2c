package com.rentatix.rentatix.interfaces;

/**
 * Told, while the tracker assesses frames, how the latest frame would do as a trigger picture.
 */
public interface TrackerAssessmentListener {

    void onAssessmentChanged(TrainingAssessmentStatus status);
}
