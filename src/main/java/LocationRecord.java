/**
 * Plain data holder. Fields are assigned directly with no checks.
 */
public class LocationRecord {
	public long timestamp;
	public String continentName;
	public String countryName;
	public String cityName;
	public String regionName;
	public String zoneName;
	public boolean daylightSaving;
	public int utcOffset;
}
