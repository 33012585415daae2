package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google+'s Person (play-services-plus), which no registry serves: a share
 * recipient made by PlusShare.createPerson, keeping its id and name.
 */
public class Person {
    private final String mId;
    private final String mDisplayName;

    public Person(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
