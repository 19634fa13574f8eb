/*
 * Realm-stored workout routine, read and written through plain accessors. Its reference is the
 * primary key and also names the shared post at routines/<reference> when
 * ChallengeTimer.publishRoutine uploads it. ChallengeTimer.loadRoutinePost builds a routine back
 * from such a post: it uses the post's key when the reference is missing and sets firReferenceURL
 * and exercises itself. ProAccess.hasAccess reads isPremium, and LocalDataManager.deleteData reads
 * isCustom and isFavorite.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/** A workout routine: its exercise entries, done laps times; categories holds the tags and the mode (tabata, emom, hiit). */
public class Routine extends RealmObject {
    @PrimaryKey
    private String reference;
    private String name;
    private String subtitle;
    private String description;
    private String level;
    private String duration;
    private String categories;
    private String muscleGroups;
    private String publicationReference;
    /**
     * Set by loadRoutinePost to the database URL the post was read from, so a routine built
     * locally leaves it null.
     */
    private String firReferenceURL;
    /**
     * Starts at one, so a routine that never sets it is done once.
     */
    private int laps = 1;
    /**
     * Nullable, so a routine read without an interval keeps null rather than zero.
     */
    private Integer intervalDuration;
    /**
     * Nullable for the same reason; publishRoutine writes the starting count next to the post
     * itself.
     */
    private Integer voteCount;
    /**
     * LocalDataManager.deleteData deletes every stored routine that has this set.
     */
    private boolean isCustom;
    private boolean isShareable;
    /**
     * deleteData sets this to false on every stored routine instead of deleting those routines.
     */
    private boolean isFavorite;
    /**
     * A user without pro can open a stored routine only when this is false. A reference with no
     * stored routine counts as locked.
     */
    private boolean isPremium;
    private boolean isInfinite;
    private boolean needsReset;
    /**
     * Defaults to true, unlike the other flags, which start false.
     */
    private boolean includeInHistory = true;
    private Date createdAt;
    /**
     * Each entry is one exercise or a comma-joined superset. SupersetOrExercise reads its sets as
     * a number and falls back to one when the value is missing or not numeric.
     */
    private RealmList<RoutineExercise> exercises = new RealmList<>();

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

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getMuscleGroups() {
        return muscleGroups;
    }

    public void setMuscleGroups(String muscleGroups) {
        this.muscleGroups = muscleGroups;
    }

    public String getPublicationReference() {
        return publicationReference;
    }

    public void setPublicationReference(String publicationReference) {
        this.publicationReference = publicationReference;
    }

    public String getFirReferenceURL() {
        return firReferenceURL;
    }

    public void setFirReferenceURL(String firReferenceURL) {
        this.firReferenceURL = firReferenceURL;
    }

    public int getLaps() {
        return laps;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public Integer getIntervalDuration() {
        return intervalDuration;
    }

    public void setIntervalDuration(Integer intervalDuration) {
        this.intervalDuration = intervalDuration;
    }

    public Integer getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(Integer voteCount) {
        this.voteCount = voteCount;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    public boolean isShareable() {
        return isShareable;
    }

    public void setShareable(boolean isShareable) {
        this.isShareable = isShareable;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    public boolean isInfinite() {
        return isInfinite;
    }

    public void setInfinite(boolean isInfinite) {
        this.isInfinite = isInfinite;
    }

    public boolean getNeedsReset() {
        return needsReset;
    }

    public void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public boolean getIncludeInHistory() {
        return includeInHistory;
    }

    public void setIncludeInHistory(boolean includeInHistory) {
        this.includeInHistory = includeInHistory;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public RealmList<RoutineExercise> getExercises() {
        return exercises;
    }

    public void setExercises(RealmList<RoutineExercise> exercises) {
        this.exercises = exercises;
    }
}
