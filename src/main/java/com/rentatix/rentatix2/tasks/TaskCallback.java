package com.rentatix.rentatix2.tasks;

/**
 * Told the result of a task that loads something; P is the type of the progress it would report.
 */
public interface TaskCallback<P, R> {

    void onTaskDone(R result);
}
