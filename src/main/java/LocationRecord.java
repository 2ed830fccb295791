/**
 * Plain holder of one location's names, coordinate text, timezone, offset and daylight-saving
 * values.
 */
public class LocationRecord {
	public long timeZone;
	public String continentName;
	public String countryName;
	public String longitude;
	public String cityName;
	public String latitude;
	public boolean daylightSaving;
	public int utcOffset;
}
