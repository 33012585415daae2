package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google+ sharing (play-services-plus), which no registry serves: the Builder makes a
 * plain ACTION_SEND share intent with the type, text, content url and the recipients' ids, and
 * createPerson keeps an id and a name.
 */
public class PlusShare {
    public static final String EXTRA_CONTENT_URL = "contentUrl";
    public static final String EXTRA_RECIPIENT_IDS = "recipientIds";

    public static Person createPerson(String id, String displayName) {
        return new Person(id, displayName);
    }

    public static class Builder {
        /**
         * No package is set, so any app taking ACTION_SEND can answer, whereas the library's
         * builder aimed the share at the Google+ app.
         */
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);

        public Builder(Context context) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Person person : recipients) ids.add(person.getId());
            mIntent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra(EXTRA_CONTENT_URL, uri);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
