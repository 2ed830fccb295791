/**
 * Holds the application's shared string constants: the version and record store name, softkey
 * command labels, the title and text shown when the beta copy expires, and the resource paths of
 * the selector and title images. All are compile-time constants.
 */
public class AppConstants
{
    public static final String VERSION="1.0b";
    public static final String RECORD_STORE_NAME="PRTB_record";

    public static final String SELECT_LABEL = "Select";
    public static final String OK_LABEL = "Ok";
    public static final String YES_LABEL = "Yes";
    public static final String NO_LABEL = "No";
    public static final String GOTO_LABEL = "Goto";
    public static final String BACK_LABEL = "Back";
    public static final String CANCEL_LABEL = "Cancel";
    
    public static final String EXPIRED_TITLE="Copy has expired";
    public static final String EXPIRED_MESSAGE="This beta copy has now expired. Please get the latest version for FREE from www.prayer-apps.example";

    public static final String SELECTOR_IMAGE_PATH="/images/selector.png";
    public static final String TITLE_IMAGE_PATH="/images/title.png";
}
