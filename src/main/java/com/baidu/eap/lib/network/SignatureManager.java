/*
 * Produces the sig value for signed requests. Parameters are sorted by their URL-encoded names and
 * values, blank values are dropped, and the rest are joined as name=value& pairs followed by
 * sign_key and the app's sign key. The whole string is hashed with MD5 into lowercase hex.
 * Encoding only decides the order; the joined text keeps the raw names and values.
 */
package com.baidu.eap.lib.network;

import android.util.Log;

import com.baidu.eap.lib.EapConfig;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SignatureManager {
	final EapConfig appContext;

	public SignatureManager(EapConfig context) {
		appContext = context;
	}

	public String buildSignature(Map<String, List<String>> parameters) {
		// A null map signs just "sign_key=" plus the key.
		if (parameters == null) {
			parameters = Collections.emptyMap();
		}

		List<Map.Entry<String, List<String>>> list = new ArrayList<Map.Entry<String, List<String>>>(parameters.entrySet());
		Collections.sort(list, entryComparator);
		StringBuilder sb = new StringBuilder();
		for (int i = 0, n = list.size(); i < n; i++) {
			Map.Entry<String, List<String>> e = list.get(i);
			String name = e.getKey();

			List<String> values = new LinkedList<String>();
			if (e.getValue() != null) {
				values.addAll(e.getValue());
			}

			// A key whose values are all blank adds nothing. Example: {b:["2"], a:["1"," "]}
			// builds "a=1&b=2&" before the sign key is added.
			if (!values.isEmpty()) {
				Collections.sort(values, paramNameComparator);
				for (String value : values) {
					if (isNotBlank(value)) {
						sb.append(name).append('=').append(value).append('&');
					}
				}
			}
		}

		String signStr = appContext.getSignKey();
		// the sign key itself is kept out of the log
		String unsignedQuery = sb.toString();
		sb.append("sign_key=").append(signStr);

		Log.d("SignatureManager", "need encryption queryString [" + unsignedQuery + "sign_key=***]");
		return md5(sb.toString());
	}

	private boolean isNotBlank(String param) {
		if (param == null) {
			param = "";
		}
		String str = param.trim();
		return !("").equals(str);
	}

	/**
	 * Hashes the platform-default bytes of str and writes each of the 16 digest bytes as two hex
	 * digits, giving 32 characters. On failure it logs the error and returns the initial value of
	 * passStr, so it never returns null.
	 */
	String md5(String str) {
		String passStr = "";
		try {
			// Create MD5 Hash  
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(str.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String  
			StringBuffer hexString = new StringBuffer("");
			for (int i = 0; i < messageDigest.length; i++) {
				int bt = messageDigest[i];
				// Java bytes are signed; adding 256 maps -1 to 255, so toHexString gives "ff"
				// instead of "ffffffff".
				if (bt < 0) {
					bt = 256 + bt;
				}
				// Values below 16 get a leading zero, e.g. 10 becomes "0a", which keeps two digits
				// per byte.
				if (bt < 16) {
					hexString.append("0");
				}
				hexString.append(Integer.toHexString(bt));
			}
			passStr = hexString.toString();
		} catch (Exception ex) {
			Log.e("SignatureManager", "encryption queryString failed", ex);
		}
		return passStr;
	}

	static Pattern signaturePattern = Pattern.compile("(&?)sig=(\\w+)(&?)");

	/**
	 * Null sorts before any string. Strings are compared after UTF-8 URL encoding, which can
	 * change the order: "é" encodes to "%C3%A9", and since '%' is below 'z' it sorts before "z",
	 * although the raw 'é' is above 'z'. If encoding fails, the raw string is used.
	 */
	static int compareEncoded(final String a, final String b) {
		if (a == null && b == null) {
			return 0;
		}

		if (a == null) {
			return -1;
		}

		if (b == null) {
			return 1;
		}

		String encodedA = a;
		try {
			encodedA = URLEncoder.encode(a, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String encodedB = b;
		try {
			encodedB = URLEncoder.encode(b, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encodedA.compareTo(encodedB);
	}

	/**
	 * Orders the values within one key in buildSignature through compareEncoded.
	 */
	private static final Comparator<String> paramNameComparator = new Comparator<String>() {
		@Override
		public int compare(final String lhs, final String rhs) {
			return compareEncoded(lhs, rhs);
		}

	};

	/**
	 * A raw Comparator is cast to the entry type; it orders entries by key only, through
	 * compareEncoded.
	 */
	@SuppressWarnings("unchecked")
    private static final Comparator<Map.Entry<String, List<String>>> entryComparator = new Comparator() {
		@Override
		public int compare(Object _lhs, Object _rhs) {
			final Map.Entry<String, List<String>> lhs = (Map.Entry<String, List<String>>) _lhs;
			final Map.Entry<String, List<String>> rhs = (Map.Entry<String, List<String>>) _rhs;
			return compareEntries(lhs, rhs);
		}

		public int compareEntries(final Map.Entry<String, List<String>> lhs, final Map.Entry<String, List<String>> rhs) {
			return compareEncoded(lhs.getKey(), rhs.getKey());
		}
	};

}
