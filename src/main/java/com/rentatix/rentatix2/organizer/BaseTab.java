package com.rentatix.rentatix2.organizer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.rentatix.rentatix2.base.TabGroupActivity;

/**
 * A tab of the organizer that shows one screen: it starts the screen (getActivityClass) inside itself with
 * the extras it was given (the TabFrom that picks the screen's filter) and shows the screen's window.
 */
public abstract class BaseTab extends TabGroupActivity {

    protected abstract Class<?> getActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent screen = new Intent(this, getActivityClass());
        if (getIntent().getExtras() != null) {
            screen.putExtras(getIntent().getExtras());
        }
        Window window = getLocalActivityManager().startActivity(getActivityClass().getName(), screen);
        setContentView(window.getDecorView());
    }
}
