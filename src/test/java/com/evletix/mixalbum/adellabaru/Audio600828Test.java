package com.evletix.mixalbum.adellabaru;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of ScreenJobs on Audio600828. */
@RunWith(RobolectricTestRunner.class)
public class Audio600828Test extends ScreenJobs {

    public Audio600828Test() {
        // Every test comes from ScreenJobs; only the screen class given here differs.
        super(Audio600828.class);
    }
}
