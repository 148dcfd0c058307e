/*
 * Checks ResourceIdHelper's name-based lookups against the generated R values: ids found by
 * resource type and name, -1 for an unknown name, an unknown type or an empty name, and string
 * values read by name, with null for a name that has none.
 */
package com.tellatra.policelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdHelperTest {
    /**
     * Robolectric's application context, which resolves this package's resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void findsIdsByClassAndFieldName() {
        assertEquals(R.drawable.sound_on, ResourceIdHelper.getResourceId(context, "drawable", "sound_on"));
        assertEquals(R.raw.police, ResourceIdHelper.getResourceId(context, "raw", "police"));
    }

    @Test
    public void missingOrEmptyNamesGiveMinusOne() {
        assertEquals(-1, ResourceIdHelper.getResourceId(context, "drawable", "no_such_icon"));
        assertEquals(-1, ResourceIdHelper.getResourceId(context, "no_such_class", "police"));
        // An empty name gives -1 as well, like a name that does not exist.
        assertEquals(-1, ResourceIdHelper.getResourceId(context, "raw", ""));
    }

    @Test
    public void readsStringsByName() {
        assertEquals("PoliceLight", ResourceIdHelper.getCustomVarInStringResource(context, "app_name"));
        assertNull(ResourceIdHelper.getCustomVarInStringResource(context, "no_such_string"));
    }
}
