package com.evletix.mixalbum.adellabaru;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of ScreenJobs on Audio600840. */
@RunWith(RobolectricTestRunner.class)
public class Audio600840Test extends ScreenJobs {

    public Audio600840Test() {
        super(Audio600840.class);
    }
}
