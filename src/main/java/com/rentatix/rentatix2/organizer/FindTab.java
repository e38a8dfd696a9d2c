package com.rentatix.rentatix2.organizer;

/**
 * Tab to launch the Find screen
 */
public class FindTab extends BaseTab
{
   /**
    * The class returned here is the screen this tab launches.
    */
   @Override
   protected final Class<?> getActivityClass()
   {
      return FindActivity.class;
   }
}
