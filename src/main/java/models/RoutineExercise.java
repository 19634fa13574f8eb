package models;

import io.realm.RealmObject;

/** One entry of a routine: an exercise reference (a superset joins several with commas), its sets, and per exercise the value (reps) and unit. */
public class RoutineExercise extends RealmObject {
    private String reference;
    private String sets;
    private String reps;
    private String units;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getSets() {
        return sets;
    }

    public void setSets(String sets) {
        this.sets = sets;
    }

    public String getReps() {
        return reps;
    }

    public void setReps(String reps) {
        this.reps = reps;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
