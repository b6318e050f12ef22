/*
 * Maps a pair of integer codes, stype and rid, to a display label and a display colour. Both
 * methods share one branch layout: stype picks a table (1 and 2 share one, then 5, 8 and 10) and
 * rid picks an entry within it. The same rid can mean different entries under different stype
 * values, so both codes are needed for every lookup.
 */
package app.bus.core;

import android.graphics.Color;

/**
 * 每條路線附帶的資訊. 主要為顏色顯示, 以及長短名稱
 */
public class RouteInfo {
	/**
	 * Returns the long or the short label as chosen by longName. Any pair not listed, including an
	 * unknown stype, yields an empty string rather than null. For stype 10 the rid is ignored, and
	 * one label is returned whether longName is set or not.
	 */
	public static String routeName(int stype, int rid, boolean longName) {
		// Starting from an empty string is what makes unmatched codes return empty.
		String ret = "";
		// stype 1 and 2 reach the same table, so for example (1, 5600) and (2, 5600) give the same
		// label.
		if (stype == 1 || stype == 2) {
			if (rid == 100)
				ret = longName ? "臺北客運" : "北客";
			else if (rid == 200)
				ret = longName ? "首都客運" : "首都";
			else if (rid == 300)
				ret = longName ? "新店客運" : "新店";
			else if (rid == 400)
				ret = longName ? "三重客運" : "三重";
			else if (rid == 700)
				ret = longName ? "欣欣客運" : "欣欣";
			else if (rid == 800)
				ret = longName ? "大都會客運" : "大都會";
			else if (rid == 900)
				ret = longName ? "大有巴士" : "大有";
			else if (rid == 1000)
				ret = longName ? "東南客運" : "東南";
			else if (rid == 1100)
				ret = longName ? "大南客運" : "大南";
			else if (rid == 5100)
				ret = longName ? "指南客運" : "指南";
			else if (rid == 5200)
				ret = longName ? "淡水客運" : "淡水";
			else if (rid == 5300)
				ret = longName ? "光華巴士" : "光華";
			else if (rid == 5400)
				ret = longName ? "新北客運" : "新北";
			else if (rid == 5500)
				ret = longName ? "中興巴士" : "中興";
			else if (rid == 5600)
				ret = longName ? "基隆客運" : "基客";
			else if (rid == 2600)
				ret = longName ? "桃園客運" : "桃客";
			else if (rid == 16123)
				ret = longName ? "皇家客運" : "皇家";
			else if (rid == 6100)
				ret = longName ? "國光客運" : "國光";
		} else if (stype == 5) {
			// rid values in this table are small ordinals; 9, 10, 13 and 17 to 19 have no entry
			// and fall through to the empty string.
			if (rid == 1)
				ret = longName ? "台中客運" : "中客";
			else if (rid == 2)
				ret = longName ? "仁友客運" : "仁友";
			else if (rid == 3)
				ret = longName ? "統聯客運" : "統聯";
			else if (rid == 4)
				ret = longName ? "巨業交通" : "巨業";
			else if (rid == 5)
				ret = longName ? "全航客運" : "全航";
			else if (rid == 6)
				ret = longName ? "豐原客運" : "豐客";
			else if (rid == 7)
				ret = longName ? "彰化客運" : "彰客";
			else if (rid == 8)
				ret = longName ? "和欣客運" : "和欣";
			else if (rid == 11)
				ret = longName ? "東南客運" : "東南";
			else if (rid == 12)
				ret = longName ? "苗栗客運" : "苗客";
			else if (rid == 14)
				ret = longName ? "豐榮客運" : "豐榮";
			else if (rid == 15)
				ret = longName ? "中台灣客運" : "中台灣";
			else if (rid == 16)
				ret = longName ? "南投客運" : "投客";
			else if (rid == 20)
				ret = longName ? "快巴公司" : "快巴";
		} else if (stype == 8) {
			// Only the seven listed rid values match; rid 10300, for example, lies among them but
			// still returns empty.
			if (rid == 10360)
				ret = longName ? "港都客運" : "港都";
			else if (rid == 10250)
				ret = longName ? "東南客運" : "東南";
			else if (rid == 10270)
				ret = longName ? "統聯客運" : "統聯";
			else if (rid == 10310)
				ret = longName ? "南台灣客運" : "南台灣";
			else if (rid == 10320)
				ret = longName ? "高雄客運" : "高客";
			else if (rid == 10350)
				ret = longName ? "漢程客運" : "漢程";
			else if (rid == 10330)
				ret = longName ? "義大客運" : "義大";
		} else if (stype == 10) {
			ret = "公路客運";
		}
		return ret;
	}

	/**
	 * Returns a colour for the same code pairs as routeName, as an ARGB int. Several entries share
	 * a colour, so a colour alone does not identify the rid.
	 */
	public static int routeColor(int stype, int rid) {
		// Black is the fallback. stype 10 has no branch here, so those routes are black even
		// though routeName still gives them a label.
		int color = Color.BLACK; // default

		if (stype == 1 || stype == 2) {
			// Color.rgb builds an opaque ARGB int; for example, rgb(255, 103, 0) gives 0xFFFF6700.
			// rid 100 and 200 share this value.
			if (rid == 100) color = Color.rgb(255, 103, 0);
			else if (rid == 200) color = Color.rgb(255, 103, 0);
			else if (rid == 300) color = Color.rgb(73, 97, 131);
			else if (rid == 400) color = Color.rgb(27, 86, 20);
			else if (rid == 700) color = Color.rgb(219, 151, 162);
			else if (rid == 800) color = Color.rgb(75, 136, 32);
			else if (rid == 900) color = Color.rgb(255, 140, 0);
			else if (rid == 1000) color = Color.rgb(255, 102, 153);
			else if (rid == 1100) color = Color.rgb(225, 225, 0);
			else if (rid == 5100) color = Color.rgb(0, 102, 204);
			else if (rid == 5200) color = Color.rgb(0, 102, 204);
			else if (rid == 5300) color = Color.rgb(0, 102, 204);
			else if (rid == 5400) color = Color.rgb(0, 102, 204);
			else if (rid == 5500) color = Color.rgb(0, 102, 204);
			else if (rid == 5600) color = Color.rgb(0, 102, 204);
			else if (rid == 2600) color = Color.RED;
			else if (rid == 16123) color = Color.RED;
			else if (rid == 6100) color = Color.rgb(73, 97, 131);
		} else if (stype == 5) {
			// Here rid 1 reuses the colour of rid 100 above, and rid 4 and 7 share one value; rid
			// 9, 10, 13 and 17 to 19 stay black.
			if (rid == 1) color = Color.rgb(255, 103, 0);
			else if (rid == 2) color = Color.RED;
			else if (rid == 3) color = Color.rgb(75, 136, 32);
			else if (rid == 4) color = Color.rgb(237, 159, 0);
			else if (rid == 5) color = Color.rgb(225, 225, 0);
			else if (rid == 6) color = Color.rgb(238, 194, 63);
			else if (rid == 7) color = Color.rgb(237, 159, 0);
			else if (rid == 8) color = Color.RED;
			else if (rid == 11) color = Color.rgb(255, 102, 153);
			else if (rid == 12) color = Color.rgb(73, 97, 131);
			else if (rid == 14) color = Color.rgb(87, 123, 175);
			else if (rid == 15) color = Color.rgb(75, 136, 32);
			else if (rid == 16) color = Color.rgb(38, 107, 102);
			else if (rid == 20) color = Color.rgb(49, 141, 188);
		} else if (stype == 8) {
			if (rid == 10360) color = Color.rgb(236, 88, 0);
			else if (rid == 10250) color = Color.rgb(255, 102, 153);
			else if (rid == 10270) color = Color.rgb(75, 136, 32);
			else if (rid == 10310) color = Color.rgb(255, 165, 0);
			else if (rid == 10320) color = Color.rgb(60, 88, 159);
			else if (rid == 10350) color = Color.RED;
			else if (rid == 10330) color = Color.rgb(128, 0, 128);
		}
		return color;
	}
}
