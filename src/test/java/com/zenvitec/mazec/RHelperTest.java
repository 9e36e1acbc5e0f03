/*
 * Checks that RHelper.getResource turns a "type.name" key into the id from the aapt-built
 * resources, so app_name reads "mazec", while an unknown name gives 0.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RHelperTest {
	@Test
	public void readsAStringFromTheAaptMadeResources() {
		Context context = RuntimeEnvironment.getApplication();
		int id = RHelper.getResource("string.app_name");
		assertNotEquals(0, id);
		assertEquals("mazec", context.getString(id));
		assertEquals(0, RHelper.getResource("string.no_such_key"));
	}
}
