package com.evletix.mixalbum.adellabaru;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of ScreenJobs on Audio600841. */
@RunWith(RobolectricTestRunner.class)
public class Audio600841Test extends ScreenJobs {

    public Audio600841Test() {
        // Every test comes from ScreenJobs; only the screen class given here differs.
        super(Audio600841.class);
    }
}
