/*
 * Realm persists this class's fields; a managed instance is read and written through Realm, and
 * its setters need an open write transaction. The accessors only get and set fields. days starts
 * as an empty list, so an unmanaged challenge can take days before it is copied into Realm.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import java.util.Date;

/** A challenge: a run of days unlocked one a day from its start date. */
public class Challenge extends RealmObject {
    /**
     * Primary key: Realm keeps at most one Challenge per value, and MainActivity puts it into each
     * challenge's details intent.
     */
    @PrimaryKey
    private String reference;
    private String name;
    private String description;
    private String imageUrl;
    private Date startDate;
    private RealmList<ChallengeDay> days = new RealmList<>();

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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public RealmList<ChallengeDay> getDays() {
        return days;
    }

    public void setDays(RealmList<ChallengeDay> days) {
        this.days = days;
    }
}
