/*
 * Configures the shared JsonUtil parser to read products only from the "dupItems" list.
 */
package com.melletec.util;

import java.util.ArrayList;
import java.util.List;

public class JsonUtilForDupItem extends JsonUtil {

	public JsonUtilForDupItem(String jsonCnt) {
		super(jsonCnt);
	}

	@Override
	protected List<String> whichProductLists() {
		List<String> productList = new ArrayList<String>(2);
		productList.add("dupItems");
		return productList;
	}

}
