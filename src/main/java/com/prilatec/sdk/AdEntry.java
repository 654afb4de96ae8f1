package com.prilatec.sdk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One ad request (the app's zone, advertising id and CUID) or one row of the ad server's answer
 * (network adtype, unit id, price, order, weight, size). Strings default to "" so callers can test
 * them with isEmpty() and switch on them.
 */
public class AdEntry {
    String zoneid = "", adid = "", cuid = "", obhversion = "", uuid = "", adtype = "", adcode = "";
    String width = "", height = "", pubid = "", advidx = "", areaidx = "", price = "", realzoneid = "";
    String passback = "", bSize = "", publishercode = "", mediacode = "", sectioncode = "", region = "";
    String gender = "", keyword = "";
    /** Not sent by the server or set by the app here; a non-empty value pins one network order. */
    String directNo = "";
    int age = 0, order = 0, weight = 0;
    /** Index of this entry in the processed ad list (processNewAdList, AdWeight.applyWeight). */
    int weightorder = 0;
    boolean crossCall = false;

    public AdEntry(String zoneid) {
        this.zoneid = nz(zoneid);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public String getZoneid() { return zoneid; }
    public void setZoneid(String zoneid) { this.zoneid = nz(zoneid); }
    public String getAdid() { return adid; }
    public void setAdid(String adid) { this.adid = nz(adid); }
    public String getCuid() { return cuid; }
    public void setCuid(String cuid) { this.cuid = nz(cuid); }
    public String getObhversion() { return obhversion; }
    public void setObhversion(String obhversion) { this.obhversion = nz(obhversion); }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = nz(uuid); }
    public String getAdtype() { return adtype; }
    public void setAdtype(String adtype) { this.adtype = nz(adtype); }
    public String getAdcode() { return adcode; }
    public void setAdcode(String adcode) { this.adcode = nz(adcode); }
    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = nz(width); }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = nz(height); }

    public void setPubid(String pubid) { this.pubid = nz(pubid); }
    public void setAdvidx(String advidx) { this.advidx = nz(advidx); }
    public void setAreaidx(String areaidx) { this.areaidx = nz(areaidx); }
    public void setPrice(String price) { this.price = nz(price); }
    public void setRealzoneid(String realzoneid) { this.realzoneid = nz(realzoneid); }
    public void setPassback(String passback) { this.passback = nz(passback); }
    public void setbSize(String bSize) { this.bSize = nz(bSize); }
    public void setPublishercode(String publishercode) { this.publishercode = nz(publishercode); }
    public void setMediacode(String mediacode) { this.mediacode = nz(mediacode); }
    public void setSectioncode(String sectioncode) { this.sectioncode = nz(sectioncode); }
    public void setRegion(String region) { this.region = nz(region); }
    public void setAge(int age) { this.age = age; }
    public void setGender(String gender) { this.gender = nz(gender); }
    public void setKeyword(String keyword) { this.keyword = nz(keyword); }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
    public int getWeightorder() { return weightorder; }
    public boolean isCrossCall() { return crossCall; }
    public void setCrossCall(boolean crossCall) { this.crossCall = crossCall; }
    public String getDirectNo() { return directNo; }

    /** The price as a number; a missing or malformed price counts as 0. */
    double priceValue() {
        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "AdEntry{zoneid=" + zoneid + ", realzoneid=" + realzoneid + ", adtype=" + adtype + ", adcode=" + adcode
                + ", order=" + order + ", weight=" + weight + ", weightorder=" + weightorder + ", price=" + price
                + ", size=" + bSize + ", areaidx=" + areaidx + ", advidx=" + advidx + ", uuid=" + uuid
                + ", cuid=" + cuid + ", crossCall=" + crossCall + "}";
    }

    /** Floor price descending: the highest adv_price first, equal prices by order ascending. */
    public static class CompareFPDesc implements Comparator<AdEntry> {
        @Override
        public int compare(AdEntry a, AdEntry b) {
            int byPrice = Double.compare(b.priceValue(), a.priceValue());
            return byPrice != 0 ? byPrice : Integer.compare(a.order, b.order);
        }
    }

    /**
     * Takes the sorted list and numbers it: each entry's weightorder becomes its index, which the
     * waterfall uses to go on from a weighted pick to the entries after it.
     */
    public static List<AdEntry> processNewAdList(List<AdEntry> list) {
        List<AdEntry> result = new ArrayList<>(list);
        for (int i = 0; i < result.size(); i++) {
            result.get(i).weightorder = i;
        }
        return result;
    }
}
