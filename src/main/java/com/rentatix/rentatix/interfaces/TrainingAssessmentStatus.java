package com.rentatix.rentatix.interfaces;

/**
 * How well a frame would do as a trigger picture: red fails, amber and green pass.
 */
public enum TrainingAssessmentStatus {
    kTrainingRed,
    kTrainingAmber,
    kTrainingGreen
}
