/*
 * Holds one shared location (coordinates, place name, address, map image link and location link)
 * and converts it between three forms: an Android Parcel, the outgoing message XML built by
 * toMessageXml, and a received MsgEngine read by fromMessage. Entities built from a message start
 * empty and are filled through the private setters. Outgoing entities get name and address from
 * the public constructor, and the two URLs from their setters, before toMessageXml is called. The
 * display text is loaded from app resources whenever an instance is created rather than carried in
 * the parcel.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.message.engine.LocationEngine;
import com.baidu.hi.message.engine.LocationItem;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.utils.StringUtil;

import java.util.UUID;

public class LocationEntity implements Parcelable {

	/**
	 * Loaded from HiApplication.context at construction, including in the parcel constructor and
	 * the private one, so that context must already be set before any LocationEntity is created;
	 * writeToParcel never writes it.
	 */
	private final String locationDisplayMsg = HiApplication.context.getString(R.string.location_display_msg);
	private double latitude;
	private double longitude;
	private String name;
	private String address;
	/**
	 * Neither URL is set by the public constructor; if one is left null, toMessageXml writes the
	 * text null into its attribute, because escapeXmlAttribute passes null through and
	 * StringBuilder.append prints a null String as "null".
	 */
	private String imgUrl;
	private String locationUrl;

	/**
	 * Used by fromMessage to start from null text fields and 0.0 coordinates before copying in
	 * whatever the message provides.
	 */
	private LocationEntity(){
	}

	public LocationEntity(double latitude, double longitude,
			String name, String address){
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.address = address;
	}

	String getLocationDisplayMsg() {
		return locationDisplayMsg;
	}

	public double getLatitude(){
		return latitude;
	}

	private void setLatitude(double latitude){
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	private void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	private void setAddress(String address) {
		this.address = address;
	}

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setLocationUrl(String locationUrl) {
        this.locationUrl = locationUrl;
    }

    /**
     * Debug text only; longitude is labelled log, and the display message is left out.
     */
    @Override
	public String toString() {
		return "LocationEntity:" +
				"name--> " + name +
				" addr-->" + address +
				" lat-->" + latitude +
				" log-->" + longitude +
				" img-->" + imgUrl +
				" location-->" + locationUrl;
	}

	/**
	 * Builds an outer text element whose contents hold a location element and two text elements
	 * for name and address. An engine block follows that points back at those three by id, then
	 * fixed trailing elements. Each call makes new ids, so two calls on the same entity give
	 * different XML.
	 */
	public String toMessageXml() {
		StringBuilder builder = new StringBuilder();
		builder.append("<msg>");

		// The c value is fixed and cfn is 8; only the apns attribute depends on the entity,
		// carrying the localized display message.
		builder.append("<text ");
		builder.append("c").append("=").append("\"");
		builder.append("\u4f60\u6536\u5230\u4e00\u6761\u4f4d\u7f6e\u6d88\u606f").append("\"");
		builder.append(" ");
		builder.append("cfn").append("=").append("\"");
		builder.append("8").append("\"");
		builder.append(" ");
		builder.append("apns").append("=").append("\"");
		builder.append(locationDisplayMsg).append("\"");
		builder.append(" ");
		builder.append(">");

		builder.append("<contents>");

        builder.append("<location ");
        builder.append("id").append("=").append("\"");
        // A UUID with its hyphens removed gives a 32-character hex id, e.g.
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000; id0 is
        // written again by the engine's location element below, and the two must match.
        String id0 = UUID.randomUUID().toString().replaceAll("-", "");
        builder.append(id0).append("\"");
        builder.append(" ");
        builder.append("latitude").append("=").append("\"");
        // Doubles are appended through Double.toString, so 39.915 stays 39.915, but a value below
        // 0.001 in magnitude switches to exponent form such as 1.0E-4.
        builder.append(latitude).append("\"");
        builder.append(" ");
        builder.append("longitude").append("=").append("\"");
        builder.append(longitude).append("\"");
        builder.append(" ");
        builder.append("img_url").append("=").append("\"");
        // Escaped so that query separators survive inside the quoted attribute, e.g. a?x=1&y=2 is
        // written as a?x=1&amp;y=2.
        builder.append(escapeXmlAttribute(imgUrl)).append("\"");
        builder.append(" ");
        builder.append("location_url").append("=").append("\"");
        builder.append(escapeXmlAttribute(locationUrl)).append("\"");
        builder.append(" ");
        builder.append("/").append(">");

        builder.append("<text ");
        builder.append("id").append("=").append("\"");
        // id1 links this name text to the engine's title element further down.
        String id1 = UUID.randomUUID().toString().replaceAll("-", "");
        builder.append(id1).append("\"");
        builder.append(" ");
        builder.append("c").append("=").append("\"");
        builder.append(escapeXmlAttribute(name)).append("\"");
        builder.append(" ");
        builder.append("/").append(">");

		builder.append("<text ");
		builder.append("id").append("=").append("\"");
		// id2 links this address text to the engine's addr element further down.
		String id2 = UUID.randomUUID().toString().replaceAll("-", "");
		builder.append(id2).append("\"");
		builder.append(" ");
		builder.append("c").append("=").append("\"");
		builder.append(escapeXmlAttribute(address)).append("\"");
		builder.append(" ");
		builder.append("/").append(">");

        builder.append("</contents>");

		// The engine block carries no values of its own; its title, addr and location elements
		// only name the ids of the content elements, so each id must match the one written above.
		builder.append("<engines>");
		builder.append("<engine ");
		builder.append("t").append("=").append("\"");
		builder.append("location").append("\"");
		builder.append(" ");
		builder.append("v").append("=").append("\"");
		builder.append("1").append("\"");
		builder.append(" ");
		builder.append(">");

		builder.append("<title ");
		builder.append("id").append("=").append("\"");
		builder.append(id1).append("\"");
		builder.append(" ");
		builder.append("/").append(">");

		builder.append("<addr ");
		builder.append("id").append("=").append("\"");
		builder.append(id2).append("\"");
		builder.append(" ");
		builder.append("/").append(">");

        builder.append("<location ");
        builder.append("id").append("=").append("\"");
        builder.append(id0).append("\"");
        builder.append(" ");
        builder.append("/").append(">");

		builder.append("</engine>");
		builder.append("</engines>");

		// Closes the outer text element opened at the start, so both contents and engines sit
		// inside it.
		builder.append("</text>");

		// The remaining elements are fixed text and a fixed link, all with cfn 999, and use no
		// field of the entity.
		builder.append("<text ");
		builder.append("c").append("=").append("\"");
		builder.append("\uff0c\u8bf7").append("\"");
		builder.append(" ");
		builder.append("cfn").append("=").append("\"");
		builder.append("999").append("\"");
		builder.append(" ");
		builder.append("/").append(">");

		builder.append("<url ");
		builder.append("ref").append("=").append("\"");
		builder.append("https://chat.example/upgrade?t=groupmsg").append("\"");
		builder.append(" ");
		builder.append("c").append("=").append("\"");
		builder.append("\u4e0b\u8f7d\u65b0\u7248ExampleIM").append("\"");
		builder.append(" ");
		builder.append("cfn").append("=").append("\"");
		builder.append("999").append("\"");
		builder.append(" ");
		builder.append("t=").append("\"").append("0").append("\"");
		builder.append(" ");
		builder.append("/").append(">");

		builder.append("<text ");
		builder.append("c").append("=").append("\"");
		builder.append("\u67e5\u770b").append("\"");
		builder.append(" ");
		builder.append("cfn").append("=").append("\"");
		builder.append("999").append("\"");
		builder.append(" ");
		builder.append("/").append(">");

		builder.append("</msg>");
		return builder.toString();
	}

	/**
	 * The ampersand must be replaced first. Otherwise the ampersands added by the later entities
	 * get escaped again, and "<" ends up as "&amp;lt;" instead of "&lt;". Returns null for null.
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		// Example: Tom & "Jo" <x> becomes Tom &amp; &quot;Jo&quot; &lt;x&gt;.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel stores no field names, so this order must match the Parcel constructor exactly;
		// a new field has to go into both at the same position.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(name);
		dest.writeString(address);
        dest.writeString(imgUrl);
        dest.writeString(locationUrl);
	}

	/**
	 * Used by Android to rebuild entities, and arrays of them, from a parcel.
	 */
	public static final Creator<LocationEntity> CREATOR = new Creator<LocationEntity>() {
		@Override
		public LocationEntity createFromParcel(Parcel source){
			return new LocationEntity(source);
		}

		@Override
		public LocationEntity[] newArray(int size){
			return new LocationEntity[size];
		}
	};

	/**
	 * Reads in writeToParcel's order; locationDisplayMsg is not read here but reloaded by its
	 * field initializer.
	 */
	LocationEntity(Parcel in){
		latitude = in.readDouble();
		longitude = in.readDouble();
		name = in.readString();
		address = in.readString();
        imgUrl = in.readString();
        locationUrl = in.readString();
	}
	
	/**
	 * Returns an entity with null text and 0.0 coordinates when msgEngine is null or not a
	 * location message, so callers never receive null.
	 */
	public static LocationEntity fromMessage(MsgEngine msgEngine) {
		LocationEntity entity = new LocationEntity();
		if (msgEngine == null || !msgEngine.isLocation()) {
			return entity;
		}

		// The cast succeeds only if an engine reporting isLocation is a LocationEngine; any other
		// type throws ClassCastException here.
		final LocationEngine locationEngine = (LocationEngine) msgEngine;
		// Each item is optional; a missing one leaves its field at the default, so a partial
		// message still yields an entity.
		if (locationEngine.getTitleItem() != null) {
			entity.setName(locationEngine.getTitleItem().getContent());
		}

		if (locationEngine.getAddrItem() !=  null) {
			entity.setAddress(locationEngine.getAddrItem().getContent());
		}

         if (locationEngine.getLocationItem() != null) {
             final LocationItem locationItem = locationEngine.getLocationItem();
             entity.setLatitude(locationItem.getLatitude());
             entity.setLongitude(locationItem.getLongitude());
             final String imgUrl = locationItem.getImgUrl();
             // An image URL that StringUtil.hasNonBlankText rejects leaves imgUrl null, while
             // locationUrl below is copied as given, null or blank included.
             if (StringUtil.hasNonBlankText(imgUrl)) {
                 entity.setImgUrl(imgUrl);
             }
             entity.setLocationUrl(locationItem.getLocationUrl());
         }
		return entity;
	}
}
