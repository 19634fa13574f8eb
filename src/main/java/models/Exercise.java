/*
 * Realm persists these fields, and setters on a managed instance need a write transaction. The
 * adapters look exercises up by reference to show their names, falling back to the reference text
 * when no match exists, and SessionAdapter loads the image field appended to the exercise image
 * base URL.
 */
package models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** An exercise of the catalogue. */
public class Exercise extends RealmObject {
    /**
     * Primary key, and the value that routine entries list in their comma-joined references.
     */
    @PrimaryKey
    private String reference;
    private String name;
    private String level;
    private String category;
    private String muscleGroups;
    private String image;
    private String flags;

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

    public String getMuscleGroups() {
        return muscleGroups;
    }

    public void setMuscleGroups(String muscleGroups) {
        this.muscleGroups = muscleGroups;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }
}
