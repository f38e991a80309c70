/*
 * Looks up ad positions from the s_sdk_common_base_adv_info table by advId. Position 1005 resolves
 * to a top banner in group g4, while an unknown id such as 9999 gives a null type but an empty
 * group id.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad positions table (config s_sdk_common_base_adv_info) as the ad modules look it up. */
@RunWith(RobolectricTestRunner.class)
public class ULModuleBaseAdvTest {
    @Test
    public void adInfoIsLookedUpByAdvId() {
        assertEquals("banner", ULModuleBaseAdv.getBaseAdvInfoTypeById("1005"));
        assertEquals("g4", ULModuleBaseAdv.getBaseAdvInfoGroupIdById("1005"));
        assertEquals("top", ULModuleBaseAdv.getBaseAdvInfoObjById("1005").getString("gravity", ""));
        assertNull(ULModuleBaseAdv.getBaseAdvInfoTypeById("9999"));
        assertEquals("", ULModuleBaseAdv.getBaseAdvInfoGroupIdById("9999"));
    }
}
