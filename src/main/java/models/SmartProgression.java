/*
 * Realm-stored smart progression that pairs one test routine with the routines its result leads
 * to, through plain accessors. ChallengeRepository.findSmartProgression returns the first
 * progression whose test routine, or any of its listed routines, has the given routine's
 * reference.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** A smart progression: a test routine, then the routines its result sets. */
public class SmartProgression extends RealmObject {
    @PrimaryKey
    private String reference;
    private String name;
    private String level;
    private String category;
    private String description;
    private String image;
    /**
     * Starts as an empty list rather than null.
     */
    private RealmList<Routine> routines = new RealmList<>();
    /**
     * May be null; findSmartProgression skips a missing test routine and still checks the routines
     * list.
     */
    private Routine testRoutine;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public RealmList<Routine> getRoutines() {
        return routines;
    }

    public void setRoutines(RealmList<Routine> routines) {
        this.routines = routines;
    }

    public Routine getTestRoutine() {
        return testRoutine;
    }

    public void setTestRoutine(Routine testRoutine) {
        this.testRoutine = testRoutine;
    }
}
