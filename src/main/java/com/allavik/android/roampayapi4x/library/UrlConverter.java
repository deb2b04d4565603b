package com.allavik.android.roampayapi4x.library;

import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UrlConverter {
	
	protected static final String urlDelimiter = "&";
	protected static final String urlConnect = "=";
	protected static final String urlMulti = "\\%07";
	protected static final String urlMultiSingle = "\\%08";
	protected static final String urlUnderline = "_";
	
	LinkedHashMap<String, String> urlData = new LinkedHashMap<String, String>();

	/**
	 * Insert the value into url format with respect to its key
	 * 
	 * @param key
	 *            String , put the key to the value
	 * @param value
	 *            String , the value which is want to insert into url format
	 */
	public void hashUrlData(String key, String value) {
		if(value != null){
			urlData.put(key, value);
		}else{
			CommonFunction.log("ERROR", "Key "+ key +" value is null");
		}
	}

	/**
	 * Insert the hashmap into url format
	 * 
	 * @param value
	 *            The hashmap you want to transfer into
	 */
	public void hashUrlData(HashMap<String, String> value) {
		Set<Map.Entry<String, String>> entries = value.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entries.iterator();
		
		while(iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			hashUrlData(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Remove the hash data inside the url format
	 * 
	 * @param key
	 *            String , the key to remove
	 */
	public void removeHashUrlData(String key){
		urlData.remove(key);
	}
	
	/**
	 * Return the String of url representation
	 * 
	 * @return String of url representation
	 */
	
	public String getUrlString(){
		Set<Map.Entry<String, String>> entries = urlData.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entries.iterator();
		String urlString = "";
		while(iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			if(entry.getValue() != null){
				urlString += entry.getKey() + urlConnect + getUrlEncode(entry.getValue()) + urlDelimiter;
			}else{
				CommonFunction.log("ERROR", "Key "+ entry.getKey() +" value is null");
			}
		}
		if(urlString.length() != 0)
			urlString = urlString.substring(0, urlString.length()-1);
		return urlString;
		
	}
	
	/**
	 * Return the String of url representation which insert the index number with respect its key
	 * @param index Int , key index
	 * @return String of url representation Eg.(DF20_1=value)
	 */
	public String getUrlString(int index){
		Set<Map.Entry<String, String>> entries = urlData.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entries.iterator();
		String urlString = "";
		while(iterator.hasNext()){
			Map.Entry<String, String> entry = iterator.next();
			if(entry.getValue() != null){
				urlString += entry.getKey() + urlUnderline +index+  urlConnect + 
						getUrlEncode(entry.getValue()) + urlDelimiter;
			}else{
				CommonFunction.log("ERROR", "Key "+ entry.getKey() +" value is null");
			}
		}
		if(urlString.length() != 0)
			urlString = urlString.substring(0, urlString.length()-1);
		return urlString;
		
	}
	/**
	 * Return a copy of the url hash data
	 * 
	 * @return LinkedHashMap of url hash data
	 */
	protected LinkedHashMap<String, String> getUrlHashData(){
		LinkedHashMap<String, String> returnData = new LinkedHashMap<String, String>();
		returnData.putAll(urlData);
		return returnData;
	}
	
	/**
	 * Return the LinkedHashMap of url hash data parsed from a url string
	 * 
	 * @param inputUrlString String of Url that want to convert into hash data
	 * @return LinkedHashMap of url hash data
	 * @throws ArrayIndexOutOfBoundsException
	 *             Invalid input url string will cause this exception
	 */
	public static LinkedHashMap<String, String> getUrlReturnData(String inputUrlString) 
			throws ArrayIndexOutOfBoundsException, IllegalArgumentException {
		String urlString = inputUrlString;
		String[] tempString = urlString.split(urlDelimiter);

		try {
			LinkedHashMap<String, String> urlData = new LinkedHashMap<String, String>();
			String mapKey;
			String[] mapValue;
			String sMapValue;
			String[] checkMultiSingle;
			
			if(urlString.length() != 0){
				for (int i = 0; i < tempString.length; i++) {
					mapKey = tempString[i].split(urlConnect, 2)[0];
					mapValue = tempString[i].split(urlConnect, 2)[1].split(urlMulti);
					if(mapValue.length!=1){
						sMapValue = "";
						for(int j=0;j<mapValue.length; j++){
							if(j != mapValue.length-1){
								sMapValue = getUrlDecode(mapValue[j]);
							}else{
								sMapValue = getUrlDecode((mapValue[j]+urlMultiSingle).split(urlMultiSingle)[0]);
							}
							urlData.put(mapKey+urlUnderline+j, sMapValue);
						}
					}else{
						
						checkMultiSingle = (mapValue[0]+urlMultiSingle).split(urlMultiSingle);
						
						if(checkMultiSingle.length==1){
							urlData.put(mapKey, getUrlDecode(mapValue[0]));
						}else{
						
							for(int j=0;j<1; j++){
								urlData.put(mapKey+urlUnderline+j, getUrlDecode(checkMultiSingle[0]));
							}
						}
					}
		
				}
			
			}else{
				urlData.put("DF39", RoamPayApiResponseCode.EncryptionError);
			}
			return urlData;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw e;
		}catch (IllegalArgumentException e) {
			throw e;
		}

	}
	protected static String getUrlDecode(String urlData){
		String urlString = "";
		try {
			urlString = URLDecoder.decode(urlData, "UTF-8");
			
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlString;
	}
	protected static String getUrlEncode(String urlData){
		
		String urlString ="";
		try {
			urlString = URLEncoder.encode(urlData, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlString;
	}

}
