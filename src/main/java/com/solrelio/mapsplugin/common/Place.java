/*
 * Mutable place record holding name, address, category, phone and geographic location, serialized
 * by Gson under the short keys in the annotations. It is also the payload wrapped by
 * NavPosition_Place, which reads its name and location.
 */
package com.solrelio.mapsplugin.common;

import com.google.gson.annotations.SerializedName;

public class Place {
    @SerializedName("name")
    private String m_name;

    @SerializedName("address")
    private String m_address;

    @SerializedName("category")
    private String m_category;

    @SerializedName("phone")
    private String m_phone;

    @SerializedName("geolocation")
    private GeoLocation m_location;

    public String getPhone() {
        return m_phone;
    }

    public void setPhone(String phone) {
        this.m_phone = phone;
    }

    public Place(GeoLocation location, String address, String name, String category, String phone) {
        m_location = location;
        m_address = address;
        m_name = name;
        m_category = category;
        m_phone = phone;
    }

    /**
     * Leaves every field null; callers fill them through the setters afterwards.
     */
    public Place(){

    }

    public String getName() {
        return m_name;
    }



    public void setName(String name) {
        m_name = name;
    }



    public String getAddress() {
        return m_address;
    }



    public void setAddress(String address) {
        m_address = address;
    }

    public String getCategory() {
        return m_category;
    }

    public void setCategory(String category) {
        m_category = category;
    }

    public GeoLocation getLocation() {
        return m_location;
    }

    public void setLocation(GeoLocation location) {
        m_location = location;
    }
}
