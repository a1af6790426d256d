// Stand-in for the J2ME JSON library (org.json.me), which no registry serves: the members the app
// calls, handed on to Android's own org.json.JSONArray.
package org.json.me;

public class JSONArray {
	final org.json.JSONArray mArray;

	JSONArray(org.json.JSONArray array) {
		mArray = array;
	}

	public int length() {
		return mArray.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(mArray.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String toString() {
		return mArray.toString();
	}
}
