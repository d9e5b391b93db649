package com.zentevo.services.recipedb;

import java.util.Date;

/**
 * Hears what the actors of the recipe database report: their errors, their recoveries and the
 * updates they have done.
 */
public interface ErrorListener
{
    /**
     * An actor failed: error is the code raised, comment the message.
     */
    void errorOccured(int error, String comment);

    /**
     * The actor succeeded again after an error.
     */
    void resetError(DBActor actor);

    void lastDBUpdateDone(Date date, String actorName, String comment);
}
