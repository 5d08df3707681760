/*
 * Plain record of one country: a numeric id, a numeric countryCode, two name strings and an ISO
 * 3166 code.
 */
package com.baidu.eap.lib.models;

public class CountryInfo {
	public int id;
	public int countryCode;
	public String countryCh;
	public String countryEn;
	public String iso3166;

	public CountryInfo(int id, int countryCode, String countryCh,
			String countryEn, String iso3166) {
		this.id = id;
		this.countryCode = countryCode;
		this.countryCh = countryCh;
		this.countryEn = countryEn;
		this.iso3166 = iso3166;
	}
}
