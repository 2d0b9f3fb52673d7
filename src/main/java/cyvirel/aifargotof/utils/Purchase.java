package cyvirel.aifargotof.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the purchase data (JSON) that the store returns.
 */
public class Purchase {
	private final String mSku;
	private final String mToken;

	public Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	String getToken() {
		return mToken;
	}
}
