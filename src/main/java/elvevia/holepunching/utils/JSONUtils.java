package elvevia.holepunching.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JSONUtils {

	/**
	 * turns each element of the given array into a String, in order
	 * 
	 * @param array
	 * @return <code>List</code> of the elements as Strings
	 */
	public static List<String> generateStringList(JSONArray array) {
		// An empty array gives an empty list, never null.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}
}
