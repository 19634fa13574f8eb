/*
 * Realm-stored training program with descriptive texts and progress state, kept in plain fields
 * behind getters and setters. ChallengeRepository.markPhaseCompleted advances the counters inside
 * a write transaction when a phase is done. LocalDataManager.resetProgress puts the flags back to
 * false and the counters back to zero. Changes to a managed instance go through such transactions.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/** A training program: its phases (ChallengeDay) are done in order while it runs. */
public class Program extends RealmObject {
    /**
     * Realm primary key, though ChallengeRepository.findProgram finds a program by scanning every
     * program's phases for a phase reference, not by this key.
     */
    @PrimaryKey
    private String reference;
    private String name;
    private String subtitle;
    private String description;
    private String level;
    private String category;
    private String image;
    private String colorName;
    private Date dateAdded;
    private boolean isRunning;
    private boolean isStarted;
    /**
     * markPhaseCompleted raises this and currentPhase by one each, and only for a phase not
     * already marked completed.
     */
    private int completedPhases;
    private int currentPhase;
    /**
     * Never lowered when a phase completes: it becomes the larger of itself and the new
     * currentPhase. For example, 2 unlocked with current phase 1 stays 2 after completing, while 0
     * and 0 become 1 and 1.
     */
    private int unlockedSessions;
    /**
     * Ordered phases. markPhaseCompleted finds the owning program through this list, so a phase
     * missing from every list is marked completed without moving any counters.
     */
    private RealmList<ChallengeDay> phases = new RealmList<>();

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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public int getCompletedPhases() {
        return completedPhases;
    }

    public void setCompletedPhases(int completedPhases) {
        this.completedPhases = completedPhases;
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(int currentPhase) {
        this.currentPhase = currentPhase;
    }

    public int getUnlockedSessions() {
        return unlockedSessions;
    }

    public void setUnlockedSessions(int unlockedSessions) {
        this.unlockedSessions = unlockedSessions;
    }

    public RealmList<ChallengeDay> getPhases() {
        return phases;
    }

    public void setPhases(RealmList<ChallengeDay> phases) {
        this.phases = phases;
    }
}
