package com.app.earneo.models;

/**
 * The user's level, experience points and the points needed for the next level.
 */
public class UserExperience {

    /**
     * All three values are strings and must be parsed before experience is compared with levelUp.
     */
    private String level;
    private String experience;
    private String levelUp;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getLevelUp() {
        return levelUp;
    }

    public void setLevelUp(String levelUp) {
        this.levelUp = levelUp;
    }
}
