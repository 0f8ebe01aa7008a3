package com.brivitra.librarychart;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherStarts()
    {
        PreLoginMainActivity activity = Robolectric.buildActivity(PreLoginMainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.prelogin_username));
    }
}
