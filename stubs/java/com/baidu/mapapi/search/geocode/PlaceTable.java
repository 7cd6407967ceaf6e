// Part of the Baidu search SDK stand-in (no SDK counterpart): the small place table reverse geocoding answers from.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

public final class PlaceTable {
    // address, latitude, longitude
    private static final Object[][] PLACES = {
            {"北京市东城区东长安街天安门广场", 39.9087, 116.3975},
            {"北京市海淀区中关村大街", 39.9834, 116.3160},
            {"北京市朝阳区建国门外大街国贸", 39.9088, 116.4605},
            {"北京市朝阳区北辰东路国家体育场", 39.9929, 116.3965},
            {"北京市西城区西直门外大街", 39.9427, 116.3398},
            {"天津市和平区滨江道", 39.1200, 117.2000},
            {"上海市黄浦区中山东一路外滩", 31.2400, 121.4900},
            {"上海市浦东新区陆家嘴环路", 31.2397, 121.4998},
            {"上海市徐汇区漕溪北路徐家汇", 31.1950, 121.4370},
            {"广州市天河区花城大道", 23.1200, 113.3240},
            {"广州市越秀区北京路", 23.1255, 113.2690},
            {"深圳市福田区深南大道市民中心", 22.5431, 114.0579},
            {"深圳市南山区科技园", 22.5400, 113.9500},
            {"香港特别行政区中西区皇后大道中", 22.2820, 114.1580},
            {"杭州市西湖区北山街断桥", 30.2590, 120.1500},
            {"南京市玄武区中山路新街口", 32.0415, 118.7840},
            {"成都市锦江区春熙路", 30.6570, 104.0800},
            {"重庆市渝中区解放碑", 29.5570, 106.5770},
            {"武汉市江汉区江汉路", 30.5800, 114.2900},
            {"西安市碑林区钟楼", 34.2610, 108.9420},
            {"沈阳市和平区太原街", 41.7960, 123.4000},
            {"哈尔滨市道里区中央大街", 45.7730, 126.6170},
            {"长沙市天心区五一大道", 28.1960, 112.9770},
            {"郑州市二七区二七广场", 34.7540, 113.6650},
            {"济南市历下区泉城广场", 36.6610, 117.0210},
            {"青岛市市南区栈桥", 36.0630, 120.3170},
            {"厦门市思明区中山路", 24.4550, 118.0800},
            {"昆明市五华区南屏街", 25.0410, 102.7120},
            {"拉萨市城关区北京中路", 29.6550, 91.1170},
            {"乌鲁木齐市天山区人民路", 43.7930, 87.6270},
    };

    private PlaceTable() {
    }

    /** Index of the place nearest to the point. */
    private static int nearestIndex(LatLng point) {
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < PLACES.length; i++) {
            double d = DistanceUtil.getDistance(point, new LatLng((Double) PLACES[i][1], (Double) PLACES[i][2]));
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** The address of the place nearest to the point. */
    public static String nearestAddress(LatLng point) {
        return (String) PLACES[nearestIndex(point)][0];
    }

    /** Metres from the point to the nearest place. */
    public static double distanceToNearest(LatLng point) {
        Object[] p = PLACES[nearestIndex(point)];
        return DistanceUtil.getDistance(point, new LatLng((Double) p[1], (Double) p[2]));
    }
}
