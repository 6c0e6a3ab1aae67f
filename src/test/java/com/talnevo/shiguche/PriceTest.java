/*
 * Checks that the brand button of PriceActivity opens ChoseList with input set to brand. It also
 * checks that picking a row stores that brand's name and value and closes the list.
 */
package com.talnevo.shiguche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PriceTest extends AppTest {
	@Test
	public void brandButtonOpensListAndKeepsThePick() {
		PriceActivity price = Robolectric.buildActivity(PriceActivity.class).setup().get();
		price.findViewById(R.id.brand).performClick();
		Intent next = shadowOf(price).getNextStartedActivity();
		assertEquals(ChoseList.class.getName(), next.getComponent().getClassName());
		assertEquals("brand", next.getStringExtra("input"));

		ChoseList list = Robolectric.buildActivity(ChoseList.class, next).setup().get();
		// Row 3 is the fourth entry, Data.brand_id[3], whose two underscore-separated parts are
		// checked below.
		shadowOf(list.getListView()).performItemClick(3);
		assertEquals("A-奥迪", BstUtil.getShareData("shiguche_data", "search_brand", "", app));
		assertEquals("82", BstUtil.getShareData("shiguche_data", "search_brand_v", "", app));
		assertTrue(list.isFinishing());
	}
}
