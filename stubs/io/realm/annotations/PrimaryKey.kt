// Stand-in for Realm's @PrimaryKey (the served Realm AAR holds only native libraries): marks the
// field that copyToRealmOrUpdate matches on.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
