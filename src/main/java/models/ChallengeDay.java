/*
 * Realm persists these fields as they stand, and setters on a managed instance need an open write
 * transaction. routines links to Routine objects stored in their own right, so one routine can sit
 * in several days, and a change made through a managed day's list changes the stored routine.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** A program's phase or a challenge's day, with the routines to do in it. */
public class ChallengeDay extends RealmObject {
    @PrimaryKey
    private String reference;
    private String name;
    private String description;
    private String duration;
    private String goal;
    private String content;
    /**
     * completed starts false and holds whatever was last set; nothing in this class derives it
     * from the routines.
     */
    private boolean completed;
    /**
     * Starts as an empty list, so an unmanaged day can collect routines before it is copied into
     * Realm; the list keeps the order in which routines were added.
     */
    private RealmList<Routine> routines = new RealmList<>();

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public RealmList<Routine> getRoutines() {
        return routines;
    }

    public void setRoutines(RealmList<Routine> routines) {
        this.routines = routines;
    }
}
