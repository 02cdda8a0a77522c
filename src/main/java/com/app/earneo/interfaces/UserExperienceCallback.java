package com.app.earneo.interfaces;

import com.app.earneo.models.UserExperience;

/**
 * Receives the user's level and experience once they have been fetched.
 */
public interface UserExperienceCallback {
    /**
     * Called once the values are fetched; despite the name, it returns nothing.
     */
    void getValues(UserExperience userExperience);
}
