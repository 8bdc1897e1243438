/*
 * Holds four arrays of three keys each, for the first, second and third phone and email values and
 * their types. The arrays share one order, so the same index picks a value key and its matching
 * type key.
 */
package my.com.welrora.smartselangorparking;

public final class ContactFieldNames {

    /**
     * Phone keys.
     */
    public static final String[] phoneKeys = new String[]{"phone" ,
            "secondary_phone", "tertiary_phone"};

    /**
     * Phone type keys.
     */
    public static final String[] phoneTypeKeys = new String[]{"phone_type",
            "secondary_phone_type", "tertiary_phone_type"};

    /**
     * Email keys.
     */
    public static final String[] emailKeys = new String[]{"email",
            "secondary_email", "tertiary_email"};

    /**
     * Email type keys.
     */
    public static final String[] emailTypeKeys = new String[]{"email_type",
            "secondary_email_type", "tertiary_email_type"};

}
