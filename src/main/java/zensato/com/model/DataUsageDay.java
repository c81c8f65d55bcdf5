/*
 * Holds one day's WiFi usage, 3G usage and 3G data saved as plain integers, with getters, setters
 * and a readable dump for logging.
 */
package zensato.com.model;

public class DataUsageDay {

	/**
	 * WiFi's usage for this day
	 */
	private int mWiFiData;
	/**
	 * 3G's usage
	 */
	private int m3gDataUsed;
	/**
	 * 3G's data saved
	 */
	private int m3gDataSaved;
	
	public DataUsageDay(){
		
	}
	
	public DataUsageDay(int wifi, int data, int dataSaved){
		this.mWiFiData = wifi;
		this.m3gDataUsed = data;
		this.m3gDataSaved = dataSaved;
	}

	public int getWiFiData() {
		return mWiFiData;
	}

	public void setWiFiData(int wifiData) {
		this.mWiFiData = wifiData;
	}

	public int get3gDataUsed() {
		return m3gDataUsed;
	}

	public void set3gDataUsed(int m3gDataUsed) {
		this.m3gDataUsed = m3gDataUsed;
		// Setting 3G usage also overwrites the saved amount with a third of it, truncated toward
		// zero: 300 gives 100, 10 gives 3. Call set3gDataSaved afterwards to keep a different
		// value.
		this.m3gDataSaved=(int) (m3gDataUsed/3.0f);
	}

	public int get3gDataSaved() {
		return m3gDataSaved;
	}

	public void set3gDataSaved(int m3gDataSaved) {
		this.m3gDataSaved = m3gDataSaved;
	}
	@Override
	public String toString() {
		return "\nWiFi: "+mWiFiData+ " 3G: "+m3gDataUsed+" 3Gsaved: "+ m3gDataSaved;
	}
}
