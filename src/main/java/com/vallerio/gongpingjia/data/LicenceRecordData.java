/*
 * Parses a violation response for one plate into totals and a list of records, each record a map
 * of six string fields. A positive "count" makes it read data.forfeit and data.record_list,
 * counting records marked "未处理" and summing their points. A JSONException is only printed, which
 * leaves the fields at whatever was parsed up to that point.
 */
package com.vallerio.gongpingjia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenceRecordData implements Serializable {

	private static final long serialVersionUID = 1502595512199166524L;

	private String plateNumber;

	private int count; // 违章次数

	private int forfeit; // 罚款总数

	private int fen = 0; // 罚分总数

	private int unDealt;
	
	private List<Map<String, String>> recordList;

	public LicenceRecordData(String plateNumber, JSONObject licenceRecordJson) {
		try {
			this.plateNumber = plateNumber;
			this.count = licenceRecordJson.getInt("count");
			// With no violations "data" is not read, so forfeit and fen stay 0 and the list is
			// empty; if "count" itself is missing, the list stays null.
			if (count <= 0) {
				recordList = new ArrayList<Map<String, String>>();
			} else {
				JSONObject data = licenceRecordJson.getJSONObject("data");
				this.forfeit = data.getInt("forfeit");
				JSONArray records = data.getJSONArray("record_list");
				recordList = new ArrayList<Map<String,String>>();
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = records.getJSONObject(i);
					Map<String, String> recordMap = new HashMap<String, String>();
					String chuli = record.getString("chuli");
					if (chuli.equals("未处理")) {
						unDealt++;
					}
					recordMap.put("chuli", chuli);
					recordMap.put("area", record.getString("area"));
					recordMap.put("fen", record.getString("fen"));
					recordMap.put("money", record.getString("money"));
					recordMap.put("act", record.getString("act"));
					recordMap.put("date", record.getString("date"));
					// The fen value is stored as text in the map and added as an int, so records
					// with "3" and "6" give 9. A non-numeric value throws here, after the map is
					// filled but before it is added, so that record and every later one are lost.
					fen += record.getInt("fen");
					recordList.add(recordMap);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPlateNumber() {
		return plateNumber;
	}

	public int getCount() {
		return count;
	}

	public int getForfeit() {
		return forfeit;
	}

	public int getFen() {
		return fen;
	}

	public List<Map<String, String>> getRecordList() {
		return recordList;
	}

	public int getUnDealt() {
		return unDealt;
	}
}
