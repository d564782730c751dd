/*
 * Keeps the user's favourite car IDs and subscription IDs in one object that is saved and loaded
 * through PreferenceUtils. Each list is mirrored in a string made by ArrayList.toString, and
 * getFav and getSub rebuild the list from that string. saveFav and saveSub each replace one list
 * from a JSON array while reloading and carrying over the other list, so writing one keeps the
 * other.
 */
package com.vallerio.gongpingjia.data;

import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.utility.PreferenceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UserFavSub {
	/**
	 * Built when the class is first used, from GPJApplication.getInstance(), so the application
	 * must be available by then.
	 */
	private static PreferenceUtils mPreferenceUtils = new PreferenceUtils(GPJApplication.getInstance());
	private ArrayList<String> favList = new ArrayList<String>();// 收藏
	private ArrayList<String> subList = new ArrayList<String>();// 关注
	/**
	 * While these strings stay empty, getFav and getSub leave the lists untouched, so a fresh
	 * instance returns its lists as they are.
	 */
	private String favString = new String();
	private String subString = new String();
	

	public void addFav(String favItem){
		if(favList != null && favItem != null ){
			favList.add(favItem);
		}
		
	}
	
	public void clearFav(){
		if(favList != null)
			favList.clear();
	}
	
	public ArrayList<String> getFav() {
		if(favString.length() > 2){
			// Relies on ArrayList.toString: "[12, 34]" becomes "12, 34", split into "12" and "34".
			// A string saved as "[]" is an empty list.
			String favItems = favString.substring(1,favString.length()-1); 
			String[] array = favItems.split(", ");
			
			// The loaded favList already holds the saved items; it is rebuilt from the string.
			favList.clear();
		    for(int i=0;i<array.length;i++)
		    {
		   favList.add( array[i]);
		    }
		}
		    	
		return favList;
	}
	
	public void addSub(String subItem){
		if(subItem != null && subList != null)
			subList.add(subItem);
	}
	
	public void clearSub(){
		if(subList != null)
			subList.clear();
	}
	public ArrayList<String> getSub() {
		
		if(subString.length() > 2){
			String subItems = subString.substring(1,subString.length()-1); 
			String[] array = subItems.split(", ");
			
			subList.clear();
		    for(int i=0;i<array.length;i++)
		    {
		    	subList.add( array[i]);
		    }
		}
		
		return subList;
	}

	/**
	 * 加载UserFavSub
	 */
	public static ArrayList<String> loadFav() {
		UserFavSub loadOne = loadThis();		
		 // Returns null when loadObject returns null.
		 return loadOne == null ? null : loadOne.getFav();
	}

	public static ArrayList<String> loadSub() {
		UserFavSub loadOne = loadThis();
		return loadOne == null ? null : loadOne.getSub();
	}
	

	private static UserFavSub loadThis() {
		return mPreferenceUtils.loadObject(UserFavSub.class);
	}
	
	public static void saveFav(JSONArray jsonArray) {
		if(jsonArray != null){
			UserFavSub favSub = new UserFavSub();
			// The saved subscriptions are reloaded so this save keeps them, while the favourites
			// come only from jsonArray. Example: with saved favourites [1, 2] and subscriptions
			// [5], a single car_id 7 gives favString "[7]" and subString "[5]".
			ArrayList<String> savedSub = loadSub();
			if(savedSub != null){
				favSub.subList = savedSub;
				favSub.subString = favSub.subList.toString();
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					 // A bad element is skipped and the loop goes on with the rest.
					 favSub.addFav(String.valueOf(jsonArray.getJSONObject(i).getInt("car_id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The string must be set before saving, since a later load rebuilds the list from it.
			favSub.favString = favSub.favList.toString();
			mPreferenceUtils.saveObject(favSub);
		}
	}
	
	public static void saveSub(JSONArray jsonArray) {
		if(jsonArray != null){
			UserFavSub favSub = new UserFavSub();
			ArrayList<String> savedFav = loadFav();
			if(savedFav != null){
				favSub.favList = savedFav;
				favSub.favString = savedFav.toString();
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					favSub.addSub(String.valueOf(jsonArray.getJSONObject(i).getInt("sub_id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			favSub.subString = favSub.subList.toString();
			mPreferenceUtils.saveObject(favSub);
		}
	}

}
