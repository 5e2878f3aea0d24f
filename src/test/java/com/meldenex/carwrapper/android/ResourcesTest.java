package com.meldenex.carwrapper.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meldenex.carwrapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void generatedRReadsTheResourcePackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Car Wrapper", context.getString(R.string.app_name));
        assertEquals(R.string.app_name, com.meldenex.common.R.string.app_name);
    }
}
