// Stand-in for the Facebook SDK Profile (sign-in service, served only as an AAR). The current
// profile is process-wide; each change reaches every tracking ProfileTracker on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Profile {
    static final List<ProfileTracker> TRACKERS = new CopyOnWriteArrayList<>();
    private static volatile Profile current;

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;

    public Profile(String id, String firstName, String middleName, String lastName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        final Profile old = current;
        current = profile;
        // Profile has no equals here, so a new object with the same fields still notifies
        // trackers; the SDK's Profile compares fields.
        if (!Objects.equals(old, profile)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ProfileTracker tracker : TRACKERS) {
                    tracker.onCurrentProfileChanged(old, profile);
                }
            });
        }
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }
}
