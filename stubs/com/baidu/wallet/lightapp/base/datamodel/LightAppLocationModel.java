// Stand-in for com.baidu.wallet.lightapp.base.datamodel.LightAppLocationModel, the maker's payment SDK: a position handed to the wallet's web pages.
package com.baidu.wallet.lightapp.base.datamodel;

public class LightAppLocationModel {
    public static class Coords {
        public double latitude;
        public double longitude;
        public double accuracy;
    }

    public int result;
    public Coords coords;
}
