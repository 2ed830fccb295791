/**
 * Holds shared string constants for the application: the version text, a record store name, labels
 * for common commands, the title and message shown when the beta copy has expired, and resource
 * paths of the selector and title images.
 */
public class AppStrings {

	public static final String versionString = "1.1b";
	
	public static final String recordStoreName = "PRTB_record";
	
	// common strings
	public static final String selectLabel = "Select";
	public static final String okLabel = "Ok";
	public static final String yesLabel = "Yes";
	public static final String noLabel = "No";
	public static final String gotoLabel = "Goto";
	public static final String backLabel = "Back";
	public static final String cancelLabel = "Cancel";
	
	// demo expiry strings
	public static final String expiredTitle = "Copy has expired";
	public static final String expiredMessage = "This beta copy has now expired. Please get the latest version for FREE from www.mobileapps.example";
	
	// image resource paths
	public static final String selectorImagePath = "/images/selector.png";
	public static final String titleImagePath = "/images/title.png";
}
