/*
 * Maps a fixed set of 32-character lower-case hex keys to bundled drawable resource ids through
 * one static map, filled once when the class loads. containsHeaderHash tests whether a key is
 * known, and getHeaderDrawable returns its id. Both lower-case their input before the lookup, so a
 * key matches in any letter case. Callers are expected to check containsHeaderHash first.
 * getHeaderDrawable has no guard of its own, so it returns null for an unknown key and throws on a
 * null one.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.baidu.hi.R;

import java.util.HashMap;

/**
 * Declared abstract and holds only static members, so it is used through the class itself and
 * never instantiated.
 */
public abstract class HeaderDrawableLookup {
	/**
	 * Filled only by the static block below and never changed afterwards. All reads go through the
	 * two lookup methods, which pass lower-cased keys.
	 */
	private static final HashMap<String, Integer> headerDrawables = new HashMap<String, Integer>();
	static {
		// Each key is written in lower case and equals the suffix after header_ in its drawable's
		// resource name. A new entry needs both the key here and a matching drawable resource, and
		// it must stay lower case, or the lower-cased lookups will never find it. There are 41
		// entries, with no duplicate keys.
		headerDrawables.put("0d139d3992a4deb61c5a3833a32bfef3", R.drawable.header_0d139d3992a4deb61c5a3833a32bfef3);
		headerDrawables.put("2a88fcf8c64ad43a97dc417b41e524cc", R.drawable.header_2a88fcf8c64ad43a97dc417b41e524cc);
		headerDrawables.put("3a0f29c6a956894d01d5db733b290d7a", R.drawable.header_3a0f29c6a956894d01d5db733b290d7a);
		headerDrawables.put("3c5308161dae354185a3a244d969612f", R.drawable.header_3c5308161dae354185a3a244d969612f);
		headerDrawables.put("4dacbfb3c1789fa18d4a7e7ff9c93ac1", R.drawable.header_4dacbfb3c1789fa18d4a7e7ff9c93ac1);
		headerDrawables.put("5f585536e3e7909e19f413452847fe0e", R.drawable.header_5f585536e3e7909e19f413452847fe0e);
		headerDrawables.put("6bd038f40d79bffab19a1b7af3560b54", R.drawable.header_6bd038f40d79bffab19a1b7af3560b54);
		headerDrawables.put("8c016ca79acc1b8d26edccd76a80dcdc", R.drawable.header_8c016ca79acc1b8d26edccd76a80dcdc);
		headerDrawables.put("9b0d5021af9dfce9b2844f55a0f64dad", R.drawable.header_9b0d5021af9dfce9b2844f55a0f64dad);
		headerDrawables.put("27ebe5a7644cc905dd9450a1e3ed0c4f", R.drawable.header_27ebe5a7644cc905dd9450a1e3ed0c4f);
		headerDrawables.put("31c3dcb6d19ba021cb091440cae8e7d6", R.drawable.header_31c3dcb6d19ba021cb091440cae8e7d6);
		headerDrawables.put("42e45a9d65a9d5ea5a44e16e921c9265", R.drawable.header_42e45a9d65a9d5ea5a44e16e921c9265);
		headerDrawables.put("59f85ca1772f3a0b4764bd726790b035", R.drawable.header_59f85ca1772f3a0b4764bd726790b035);
		headerDrawables.put("0153d97510a45b6a8264e1a5b9a29ab7", R.drawable.header_0153d97510a45b6a8264e1a5b9a29ab7);
		headerDrawables.put("224cd47ee9ad062edaa8f4c1f14d5cb8", R.drawable.header_224cd47ee9ad062edaa8f4c1f14d5cb8);
		headerDrawables.put("287e05adcc1689935fa03802ebbf3509", R.drawable.header_287e05adcc1689935fa03802ebbf3509);
		headerDrawables.put("487d0ab10e334a0e39c39792502a8cad", R.drawable.header_487d0ab10e334a0e39c39792502a8cad);
		headerDrawables.put("527c67573cc0264b3dc1bc90cd0eeada", R.drawable.header_527c67573cc0264b3dc1bc90cd0eeada);
		headerDrawables.put("941c74ce4d31b078828322d349a492be", R.drawable.header_941c74ce4d31b078828322d349a492be);
		headerDrawables.put("02187b7baf5c4fa270fdd856f80d9a10", R.drawable.header_02187b7baf5c4fa270fdd856f80d9a10);
		headerDrawables.put("13270f8e5924aacaff499b48b40d1cd2", R.drawable.header_13270f8e5924aacaff499b48b40d1cd2);
		headerDrawables.put("95451a262c20249f305f947179019947", R.drawable.header_95451a262c20249f305f947179019947);
		headerDrawables.put("260284208a905b499d98d69622a4c7e8", R.drawable.header_260284208a905b499d98d69622a4c7e8);
		headerDrawables.put("602585340584d83640db75ecb4410583", R.drawable.header_602585340584d83640db75ecb4410583);
		headerDrawables.put("adc4bfd8a414ab86fa9fe1b75bfd4c45", R.drawable.header_adc4bfd8a414ab86fa9fe1b75bfd4c45);
		headerDrawables.put("b51b80d886cb6798e1ad430541f79627", R.drawable.header_b51b80d886cb6798e1ad430541f79627);
		headerDrawables.put("b1077659f995ced09e4e718ee90f18b8", R.drawable.header_b1077659f995ced09e4e718ee90f18b8);
		headerDrawables.put("b74308347beb601946094291730ef6fa", R.drawable.header_b74308347beb601946094291730ef6fa);
		headerDrawables.put("bcf192334f5ea5d2ac8603b3096c2eed", R.drawable.header_bcf192334f5ea5d2ac8603b3096c2eed);
		headerDrawables.put("c5c741cc88922747632a8dfb3709f098", R.drawable.header_c5c741cc88922747632a8dfb3709f098);
		headerDrawables.put("cbe73a02a0795d8996ba4f6f9aad0655", R.drawable.header_cbe73a02a0795d8996ba4f6f9aad0655);
		headerDrawables.put("cf5432e824bc9a61db9e146c9e0a8a56", R.drawable.header_cf5432e824bc9a61db9e146c9e0a8a56);
		headerDrawables.put("d1c3bed8a9230c7d2fcfc5abd4ecfb9c", R.drawable.header_d1c3bed8a9230c7d2fcfc5abd4ecfb9c);
		headerDrawables.put("d04a1e251a7ad93dd8ab66e4fcdef171", R.drawable.header_d04a1e251a7ad93dd8ab66e4fcdef171);
		headerDrawables.put("d71fd2ca2d401dd7fa0d9b8724489cf6", R.drawable.header_d71fd2ca2d401dd7fa0d9b8724489cf6);
		headerDrawables.put("e32384e5abde7e85241b7e1b2586b6fd", R.drawable.header_e32384e5abde7e85241b7e1b2586b6fd);
		headerDrawables.put("ec90f826ce138b57a92ee65d9f77ae97", R.drawable.header_ec90f826ce138b57a92ee65d9f77ae97);
		headerDrawables.put("f0f25aad949b756bccd6bb0a08b934c6", R.drawable.header_f0f25aad949b756bccd6bb0a08b934c6);
		headerDrawables.put("f8744a829b8bc7e0077411cdc1bd33e2", R.drawable.header_f8744a829b8bc7e0077411cdc1bd33e2);
        headerDrawables.put("f63392857a70f75459390aa58633a083", R.drawable.header_f63392857a70f75459390aa58633a083);
        headerDrawables.put("fb144a9c835412b3e3c853b036ddc36d", R.drawable.header_fb144a9c835412b3e3c853b036ddc36d);
	}

	/**
	 * Returns false for a null or empty string before lower-casing, so this check never throws.
	 * Any other input is lower-cased, so an upper-case form of a known key also returns true.
	 */
	public static boolean containsHeaderHash(String hash) {
	    return !TextUtils.isEmpty(hash) && headerDrawables.containsKey(hash.toLowerCase());
	}

	/**
	 * Lower-cases the key and returns the mapped id, or null when the key is unknown. Unlike
	 * containsHeaderHash, it calls toLowerCase without a null check, so a null hash throws a
	 * NullPointerException.
	 */
	public static Integer getHeaderDrawable(String hash) {
		return headerDrawables.get(hash.toLowerCase());
	}
}
